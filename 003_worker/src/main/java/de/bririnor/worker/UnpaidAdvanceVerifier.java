/*
 * Checks unpaid advance invoices twice: once on the request before generation, and once on the XML
 * embedded afterwards. verifyUnpaidAdvance requires code 380, no settlement, the fixed scope note
 * as the whole note or its last line, no delivery or service dates, no received prepayment and
 * nonnegative totals. verifyEmbeddedAdvance reads the type code and note contents back from the
 * XML document and checks them against the confirmed invoice.
 */
package de.bririnor.worker;

import java.math.BigDecimal;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

final class UnpaidAdvanceVerifier {
  static final String UNPAID_ADVANCE_KIND = "general-advance-unpaid";
  /**
   * This exact text must end the invoice note, and through that note it must also appear in the
   * embedded XML.
   */
  static final String UNPAID_ADVANCE_NOTE =
      "Anzahlungsrechnung für eine noch nicht erbrachte Leistung. "
          + "Zum Rechnungsdatum wurde noch keine Zahlung vereinnahmt. "
          + "Keine kumulierte Baurechnung.";

  private UnpaidAdvanceVerifier() {}

  static void verifyUnpaidAdvance(WorkerModels.WorkerRequest request) {
    var invoice = request.invoice();
    if (!"380".equals(invoice.documentCode())) {
      throw new IllegalArgumentException(
          "Qualified unpaid advance uses code 380 with its scope note");
    }
    // Any final settlement object fails here, even an empty one.
    if (request.finalSettlement() != null) {
      throw new IllegalArgumentException(
          "Unpaid advance cannot carry received-payment settlement evidence");
    }
    if (invoice.note() == null || !(invoice.note().equals(UNPAID_ADVANCE_NOTE)
        || invoice.note().endsWith("\n" + UNPAID_ADVANCE_NOTE))) {
      throw new IllegalArgumentException(
          "Unpaid advance requires its explicit original scope");
    }
    if (invoice.deliveryDate() != null || invoice.servicePeriodStart() != null
        || invoice.servicePeriodEnd() != null) {
      throw new IllegalArgumentException(
          "Unpaid advance must not fabricate or discard actual service information");
    }
    var totals = invoice.totals();
    // Null totals are rejected. A prepaid amount may be null or zero, but nothing else.
    if (totals == null || (totals.prepaidAmount() != null
        && totals.prepaidAmount().signum() != 0)) {
      throw new IllegalArgumentException(
          "Unpaid advance cannot have received-payment deductions");
    }
    // Each of the three totals must be non-null and not negative; zero passes.
    for (var amount : new BigDecimal[] {
        totals.taxExclusiveAmount(), totals.taxInclusiveAmount(), totals.payableAmount() }) {
      if (amount == null || amount.signum() < 0) {
        throw new IllegalArgumentException(
            "Unpaid advance requires nonnegative original totals");
      }
    }
  }

  // Checks the embedded XML's type code and that it still carries the invoice's scope note.
  @SneakyThrows
  static void verifyEmbeddedAdvance(Document document, WorkerModels.InvoiceDto invoice,
      XPath xpath) {
    // local-name() ignores namespace prefixes. evaluate returns an empty string when no node
    // matches, so a missing TypeCode fails like a wrong one.
    if (!"380".equals(xpath.evaluate(
        "//*[local-name()='ExchangedDocument']/*[local-name()='TypeCode']", document))) {
      throw new IllegalArgumentException(
          "Embedded unpaid advance type differs from confirmed original");
    }
    var notes = (NodeList) xpath.evaluate(
        "//*[local-name()='ExchangedDocument']/*[local-name()='IncludedNote']/*[local-name()='Content']",
        document, XPathConstants.NODESET);
    var containsScope = false;
    for (var i = 0; i < notes.getLength(); i++) {
      // The whole invoice note, including any lines before the scope text, must equal one Content
      // node exactly. The note is non-null whenever verifyUnpaidAdvance passed for the same
      // invoice.
      if (invoice.note().equals(notes.item(i).getTextContent())) {
        containsScope = true;
      }
    }
    if (!containsScope) {
      throw new IllegalArgumentException(
          "Embedded unpaid advance scope changed");
    }
  }
}
