/*
 * Runs InvoicePdfGenerator.generateVerified end to end on one-page PDFs that the test draws
 * itself, with the output written into a temporary folder. Each accepted case reads the embedded
 * factur-x.xml back and compares XPath values. It then needs both the ZUGFeRD validator and
 * ValidationResultReader to pass the file. Each refused case checks the exception and its message
 * and makes sure that no output file is left behind. The builder helpers fix the parties, the
 * payment and most dates, so a test varies only lines, totals, kind, note, preceding invoices and
 * attachments.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.xmpbox.xml.DomXmpParser;
import org.ixletia.validator.ZUGFeRDValidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** The generate-zugferd job behind its gate, on PDFs built here. */
class InvoicePdfGeneratorTest {
  @TempDir
  Path folder;

  /**
   * Draws the text in 12 pt Helvetica, 72 points from the left and 700 from the bottom. It returns
   * the saved bytes, which serve both as the input PDF and as attachment content.
   */
  static byte[] onePagePdf(String text) throws Exception {
    try (var document = new PDDocument(); var bytes = new ByteArrayOutputStream()) {
      var page = new PDPage();
      document.addPage(page);
      try (var content = new PDPageContentStream(document, page)) {
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
        content.newLineAtOffset(72, 700);
        content.showText(text);
        content.endText();
      }
      document.save(bytes);
      return bytes.toByteArray();
    }
  }

  /**
   * Every party gets the same address and tax number, and only the name differs. Any part of a
   * test that depends on a party therefore depends on the name.
   */
  static WorkerModels.PartyDto party(String name) {
    return new WorkerModels.PartyDto(name, "Hauptstraße 1", "10115", "Berlin", "DE", "DE123456789",
        null, null, null, null, null, null, null, null);
  }

  /**
   * The net amount is passed in rather than computed as quantity times price, so a test can build
   * lines that disagree with their totals. The VAT category is always "S".
   */
  static WorkerModels.LineDto line(String id, String quantity, String price, String net, String rate) {
    return new WorkerModels.LineDto(id, "Leistung " + id, new BigDecimal(quantity), "C62",
        new BigDecimal(price), null, null, new BigDecimal(net), new BigDecimal(rate), "S", null, null);
  }

  /**
   * The net value fills both the line-total and the tax-basis slots, and the allowance and charge
   * sums stay null. A null prepaid string leaves the prepaid amount null rather than zero.
   */
  static WorkerModels.TotalsDto totals(String net, String tax, String gross, String prepaid, String payable) {
    return new WorkerModels.TotalsDto(new BigDecimal(net), null, null, new BigDecimal(net),
        new BigDecimal(tax), new BigDecimal(gross), prepaid == null ? null : new BigDecimal(prepaid),
        null, new BigDecimal(payable));
  }

  /**
   * The invoice number is passed in two positions, and the payee name on the payment is the
   * seller's name.
   */
  static WorkerModels.InvoiceDto invoice(String number, String date, String deliveryDate, String code,
      String note, List<WorkerModels.LineDto> lines, WorkerModels.TotalsDto totals,
      List<WorkerModels.PrecedingInvoiceDto> preceding, List<WorkerModels.SupportingDocumentDto> documents,
      String seller, String buyer) {
    return new WorkerModels.InvoiceDto(number, date, deliveryDate, "2024-07-31", "EUR", "04011000-1234", number,
        "30 Tage netto", party(seller), party(buyer),
        new WorkerModels.PaymentDto("DE02120300000000202051", "BYLADEM1001", seller), lines, "PO-7",
        null, null, null, null, null, null, null, null, code, note, null, preceding, totals, List.of(), documents);
  }

  /**
   * Short form with one line of 2 × 50.00 = 100.00 at 19 % and no attachments. It suits tests that
   * change only the kind, note, totals or preceding invoices.
   */
  static WorkerModels.InvoiceDto invoice(String deliveryDate, String code, String note,
      WorkerModels.TotalsDto totals, List<WorkerModels.PrecedingInvoiceDto> preceding) {
    return invoice("R-1", "2024-06-30", deliveryDate, code, note,
        List.of(line("1", "2", "50.00", "100.00", "19")), totals, preceding, List.of(), "Verkäufer GmbH", "Käufer AG");
  }

  /**
   * The input name is only a label, because generateVerified receives the PDF bytes separately.
   * Only the output path under folder/out decides where the file goes.
   */
  WorkerModels.WorkerRequest request(String kind, WorkerModels.InvoiceDto invoice,
      WorkerModels.FinalSettlementDto settlement) {
    return new WorkerModels.WorkerRequest("1", "generate-zugferd", "in.pdf",
        folder.resolve("out/invoice.pdf").toString(), invoice, kind, settlement);
  }

  /**
   * Listing out/ afterwards and expecting exactly the output file proves that generation leaves no
   * extra files next to the result.
   */
  Path generate(WorkerModels.WorkerRequest request) throws Exception {
    new InvoicePdfGenerator().generateVerified(request, onePagePdf("Rechnung"));
    var output = folder.resolve("out/invoice.pdf");
    try (var files = Files.list(output.getParent())) {
      assertEquals(List.of(output), files.toList());
    }
    return output;
  }

  /**
   * The XMP metadata must declare PDF/A part 3, and the embedded file must be named factur-x.xml
   * with relationship Alternative. The XML is parsed namespace-aware so that value() can match by
   * local name.
   */
  static Document embeddedXml(Path pdf) throws Exception {
    try (var document = Loader.loadPDF(pdf.toFile())) {
      var metadata = new DomXmpParser().parse(document.getDocumentCatalog().getMetadata().toByteArray());
      assertEquals(3, metadata.getPDFAIdentificationSchema().getPart());
      var file = document.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("factur-x.xml");
      assertEquals("Alternative", file.getCOSObject().getNameAsString("AFRelationship"));
      var factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(file.getEmbeddedFile().toByteArray()));
    }
  }

  static String value(Document xml, String path) throws Exception {
    // Each word after a slash becomes *[local-name()='word'], so "//ExchangedDocument/ID" matches
    // whatever namespace CII uses. "@filename" starts with @, not a word character, so the
    // attribute step is left as it is.
    return XPathFactory.newInstance().newXPath().evaluate(path.replaceAll("(?<=/)(\\w+)", "*[local-name()='$1']"), xml);
  }

  /**
   * Requires the validator's own verdict and ValidationResultReader's reading of the report to
   * agree. The report is shown as the failure text.
   */
  static void assertValid(Path pdf) {
    var validator = new ZUGFeRDValidator();
    var report = validator.validate(pdf.toString());
    assertTrue(validator.wasCompletelyValid() && ValidationResultReader.isValidReport(report), report);
  }

  @Test
  void twoLinesTwoRatesAndAnAttachmentBecomeAValidFacturXPdf() throws Exception {
    var attachment = onePagePdf("Leistungsnachweis");
    var invoice = invoice("R-2024-1", "2024-05-02", "2024-04-30", "380", null,
        List.of(line("1", "2", "50.00", "100.00", "19"), line("2", "1", "10.00", "10.00", "7")),
        totals("110.00", "19.70", "129.70", null, "129.70"), List.of(),
        List.of(new WorkerModels.SupportingDocumentDto("A-1", "Leistungsnachweis", "nachweis.pdf",
            "application/pdf", attachment)), "Verkäufer GmbH", "Käufer AG");

    var output = generate(request(null, invoice, null));

    assertValid(output);
    var xml = embeddedXml(output);
    assertEquals("R-2024-1", value(xml, "//ExchangedDocument/ID"));
    assertEquals("2", value(xml, "count(//IncludedSupplyChainTradeLineItem)"));
    assertEquals("10.00", value(xml, "//IncludedSupplyChainTradeLineItem[2]//LineTotalAmount"));
    assertEquals("7", value(xml, "//IncludedSupplyChainTradeLineItem[2]//RateApplicablePercent"));
    // Two lines at two rates give two tax groups: 100.00 × 19 % = 19.00 and 10.00 × 7 % = 0.70.
    // Together that is the 19.70 tax, on a net of 110.00 and a gross of 129.70.
    assertEquals("19.00 0.70", value(xml, "//ApplicableHeaderTradeSettlement/ApplicableTradeTax[1]/CalculatedAmount")
        + " " + value(xml, "//ApplicableHeaderTradeSettlement/ApplicableTradeTax[2]/CalculatedAmount"));
    assertEquals("110.00", value(xml, "//SpecifiedTradeSettlementHeaderMonetarySummation/TaxBasisTotalAmount"));
    assertEquals("129.70", value(xml, "//SpecifiedTradeSettlementHeaderMonetarySummation/DuePayableAmount"));
    assertEquals("nachweis.pdf", value(xml, "//AdditionalReferencedDocument/AttachmentBinaryObject/@filename"));
    // The attachment travels Base64-encoded inside the XML, and decoding it must give back exactly
    // the original PDF bytes.
    assertArrayEquals(attachment,
        Base64.getDecoder().decode(value(xml, "//AdditionalReferencedDocument/AttachmentBinaryObject")));
  }

  @Test
  void partialInvoiceAndUnpaidAdvancePassTheirEmbeddedChecks() throws Exception {
    // The CR LF line break in the note must come back unchanged from the embedded XML.
    var partialNote = "Bauabschnitt 1\r\n" + PartialInvoiceRules.PARTIAL_NOTE;
    var partial = generate(request(PartialInvoiceRules.PARTIAL_KIND,
        invoice("2024-06-01", "326", partialNote, totals("100.00", "19.00", "119.00", null, "119.00"), List.of()), null));
    var xml = embeddedXml(partial);
    assertEquals("326", value(xml, "//ExchangedDocument/TypeCode"));
    assertEquals(partialNote, value(xml, "//ExchangedDocument/IncludedNote/Content"));
    assertValid(partial);

    // The unpaid advance has no delivery date and an explicit prepaid amount of 0.00, so the
    // payable amount equals the gross of 119.00.
    var advance = generate(request(UnpaidAdvanceVerifier.UNPAID_ADVANCE_KIND,
        invoice(null, "380", UnpaidAdvanceVerifier.UNPAID_ADVANCE_NOTE,
            totals("100.00", "19.00", "119.00", "0.00", "119.00"), List.of()), null));
    assertEquals(UnpaidAdvanceVerifier.UNPAID_ADVANCE_NOTE,
        value(embeddedXml(advance), "//ExchangedDocument/IncludedNote/Content"));
    assertValid(advance);
  }

  @Test
  void finalInvoiceWithPrepaymentsCarriesItsStatement() throws Exception {
    // The statement PDF is first written by PaymentStatementPdf and then read back as the
    // attachment. The final settlement is referenced by its attachment ID "ZA-1".
    var statement = PaymentStatementPdfTest.statement("595.00");
    var statementRequest = new PaymentStatementModels.Request("1", "generate-payment-statement",
        folder.resolve("statement.pdf").toString(), statement);
    new PaymentStatementPdf().writeStatement(statementRequest);
    var document = new WorkerModels.SupportingDocumentDto("ZA-1", "Zahlungsaufstellung", "statement.pdf",
        "application/pdf", Files.readAllBytes(folder.resolve("statement.pdf")));
    Files.delete(folder.resolve("statement.pdf"));
    var invoice = invoice("R-2024-100", "2024-06-30", "2024-06-28", "380",
        FinalSettlementVerifier.settlementReferenceText(document),
        List.of(line("1", "1", "1000.00", "1000.00", "19")), totals("1000.00", "190.00", "1190.00", "595.00", "595.00"),
        List.of(new WorkerModels.PrecedingInvoiceDto("A-1", "2024-03-01")), List.of(document), "Müller GmbH", "Käufer AG");

    var xml = embeddedXml(generate(request(FinalSettlementVerifier.FINAL_PREPAYMENT_KIND, invoice,
        new WorkerModels.FinalSettlementDto(statement, "ZA-1"))));
    // 1000.00 net plus 190.00 tax gives 1190.00 gross. Subtracting the 595.00 prepaid leaves
    // 595.00 payable.
    assertEquals("595.00 595.00", value(xml, "//TotalPrepaidAmount") + " " + value(xml, "//DuePayableAmount"));
    // The preceding invoice's ISO date is expected in the compact digits-only form.
    assertEquals("20240301", value(xml, "//InvoiceReferencedDocument/FormattedIssueDateTime/DateTimeString"));
    assertEquals("ZA-1", value(xml, "//AdditionalReferencedDocument/IssuerAssignedID"));
  }

  @Test
  void totalsThatDisagreeWithTheLinesAreRefusedWithoutOutput() {
    var error = assertThrows(IllegalArgumentException.class, () -> new InvoicePdfGenerator().generateVerified(
        request(null, invoice("2024-06-01", "380", null, totals("100.00", "19.01", "119.01", null, "119.01"), List.of()), null),
        onePagePdf("Rechnung")));
    assertEquals("Die bestätigten Rechnungssummen stimmen nicht mit den Positionen, Zu- und Abschlägen und der Umsatzsteuer überein.",
        error.getMessage());
    assertFalse(Files.exists(folder.resolve("out")));
  }

  @Test
  void linesWithoutVatCategoryOrWithAThirdDecimalAreRefusedAsRequests() {
    var noCategory = new WorkerModels.LineDto("1", "x", BigDecimal.ONE, "C62", BigDecimal.TEN, null, null,
        BigDecimal.TEN, BigDecimal.ZERO, null, null, null);
    var threeDecimals = new WorkerModels.LineDto("1", "x", BigDecimal.ONE, "C62", new BigDecimal("10.005"),
        new BigDecimal("0.005"), null, BigDecimal.TEN, new BigDecimal("19"), "S", null, null);
    for (var line : List.of(noCategory, threeDecimals)) {
      var invoice = invoice("R-1", "2024-06-30", "2024-06-01", "380", null, List.of(line), null, List.of(), List.of(),
          "Verkäufer GmbH", "Käufer AG");
      var error = assertThrows(IllegalArgumentException.class,
          () -> new InvoicePdfGenerator().generateVerified(request(null, invoice, null), new byte[0]));
      assertTrue(error.getMessage().startsWith(line == noCategory ? "Ungültiger Auftrag" : "Beträge"), error.getMessage());
    }
  }

  @Test
  void aFileTheValidatorRejectsIsThrownWithItsReportAndNotWritten() throws Exception {
    // CII D16B allows one preceding invoice reference, so two make the schema check fail.
    var twoPreceding = List.of(new WorkerModels.PrecedingInvoiceDto("A-1", "2024-03-01"),
        new WorkerModels.PrecedingInvoiceDto("A-2", "2024-04-01"));
    // The thrown GenerationException keeps the validator report in its message field, and
    // ValidationResultReader must judge that report invalid.
    var error = assertThrows(InvoicePdfGenerator.GenerationException.class, () -> generate(request(null,
        invoice("2024-06-01", "380", null, totals("100.00", "19.00", "119.00", null, "119.00"), twoPreceding), null)));
    assertFalse(ValidationResultReader.isValidReport(error.message));
    // Here the out folder may exist but must be empty, so a file the validator rejects is not left
    // on disk.
    try (var files = Files.list(folder.resolve("out"))) {
      assertEquals(0, files.count());
    }
  }
}
