/*
 * Renders a payment statement to PDF with PaymentStatementPdf and checks the page size, the text
 * and the output folder. Statements whose figures disagree, and the generate entry without
 * approval, are refused before anything appears under the temporary folder.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaymentStatementPdfTest {
  @TempDir
  Path folder;

  /**
   * Both receipts allocate 250.00 net + 47.50 tax = 297.50, so together they hold 595.00 gross.
   * The statement totals 1000.00 + 190.00 = 1190.00 and gives 595.00 as the amount to pay. Only
   * the prepaid amount changes between tests.
   */
  static PaymentStatementModels.Statement statement(String prepaid) {
    var first = new PaymentStatementModels.Receipt("P1", "A-1", "2024-03-01", "2024-03-10", "KA-1",
        List.of(new PaymentStatementModels.Allocation("V1", "S", "19", "250.00", "47.50", "297.50", null, null)));
    var second = new PaymentStatementModels.Receipt("P2", null, null, "2024-05-10", "KA-2",
        List.of(new PaymentStatementModels.Allocation("V1", "S", "19", "250.00", "47.50", "297.50", null, null)));
    return new PaymentStatementModels.Statement("2", "R-2024-100", "2024-06-30", "EUR", "Müller GmbH",
        "Käufer AG", "1000.00", "190.00", "1190.00", prepaid, null, "595.00", List.of(first, second));
  }

  private PaymentStatementModels.Request request(String prepaid) {
    return new PaymentStatementModels.Request("1", "generate-payment-statement",
        folder.resolve("out/statement.pdf").toString(), statement(prepaid));
  }

  @Test
  void twoPaymentStatementRendersAsReadableA4Pdf() throws Exception {
    new PaymentStatementPdf().writeStatement(request("595.00"));

    // The out folder did not exist before writeStatement. Listing it shows the PDF as its only
    // entry, so no other file is left beside it.
    var output = folder.resolve("out/statement.pdf");
    try (var files = Files.list(output.getParent())) {
      assertEquals(List.of(output), files.toList());
    }
    try (var document = Loader.loadPDF(output.toFile())) {
      assertEquals(1, document.getNumberOfPages());
      assertEquals(PDRectangle.A4.getWidth(), document.getPage(0).getMediaBox().getWidth(), 0.01);
      assertEquals(PDRectangle.A4.getHeight(), document.getPage(0).getMediaBox().getHeight(), 0.01);
      var text = new PDFTextStripper().getText(document);
      // Amounts appear with German decimal commas. -500,00 is the net of the two receipts (2 ×
      // 250.00), and 595,00 is 1190.00 minus the prepaid 595.00.
      for (var line : List.of("Rechnungsempfänger: Käufer AG", "Zahlung 2", "Zahlungsbeleg: KA-2",
          "Abzug vereinnahmter Teilentgelte (netto): -500,00 EUR", "Zahlbetrag: 595,00 EUR", "BRIRINOR · Seite 1")) {
        assertTrue(text.contains(line), line);
      }
    }
  }

  @Test
  void statementWhosePaymentsMissThePrepaidAmountIsRefusedWithoutOutput() {
    // A prepaid 594.00 disagrees with the receipts' 595.00, so the exact message is expected and
    // the out folder must not exist.
    var error = assertThrows(IllegalArgumentException.class,
        () -> new PaymentStatementPdf().writeStatement(request("594.00")));
    assertEquals("Gesamtleistung, Zahlungsabzug und Zahlbetrag sind widersprüchlich.", error.getMessage());
    assertTrue(Files.notExists(folder.resolve("out")));
  }

  @Test
  void checkedEntryRefusesWithoutApproval() {
    // The same consistent request that writeStatement accepts is refused by generate, and again
    // nothing is written.
    assertThrows(IllegalArgumentException.class, () -> new PaymentStatementPdf().generate(request("595.00")));
    assertTrue(Files.notExists(folder.resolve("out")));
  }
}
