/*
 * Validates an invoice that claims to be an advance received for a service not yet performed, by
 * checking it against a structured payment statement. A request of any other kind must not carry a
 * statement at all. For an advance, the statement's identity fields and totals must equal the
 * invoice's. Every VAT group in the receipts must fit inside the matching group of the invoice
 * lines and adjustments. The invoice note must end with the exact text that describeStatement
 * generates, so the embedded description cannot drift from the structured data.
 */
package de.bririnor.worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

final class AdvanceReceiptValidator {
  static final String ADVANCE_KIND = "general-advance-received";
  /**
   * Always the first line of the generated description, so it is part of the note text that the
   * invoice must contain.
   */
  static final String NOTICE_TEXT =
      "Anzahlungsrechnung f\u00fcr eine noch nicht erbrachte Leistung. Zum Rechnungsdatum bereits "
      + "erhaltene Zahlungen sind nachstehend ausgewiesen. Nur der verbleibende Zahlbetrag ist "
      + "offen. Keine kumulierte Baurechnung.";

  /**
   * The statement's own checks run before any invoice comparison, so a malformed statement fails
   * first.
   */
  static void validateAdvance(WorkerModels.WorkerRequest request) {
    var statement = request.receivedAdvance();
    if (!ADVANCE_KIND.equals(request.documentKind())) {
      if (statement != null) throw new IllegalArgumentException("Received advance evidence requires its qualified kind");
      return;
    }
    PaymentStatementPdf.validateStatement(statement);
    var invoice = request.invoice(); var totals = invoice.totals();
    // An advance must use document code 380, must not be a final settlement, and must provide
    // totals.
    if (!"380".equals(invoice.documentCode()) || request.finalSettlement() != null || totals == null)
      throw new IllegalArgumentException("Received advance requires code 380 and distinct receipt evidence");
    if (invoice.deliveryDate() != null || invoice.servicePeriodStart() != null
        || invoice.servicePeriodEnd() != null)
      throw new IllegalArgumentException("Received advance cannot carry actual performance dates");
    // Objects.equals treats two nulls as equal, so a field that is absent on both sides passes.
    if (!Objects.equals(statement.invoiceNumber(), invoice.invoiceNumber())
        || !Objects.equals(statement.invoiceDate(), invoice.invoiceDate())
        || !Objects.equals(statement.currency(), invoice.currency())
        || !Objects.equals(statement.sellerName(), invoice.seller().name())
        || !Objects.equals(statement.buyerName(), invoice.buyer().name()))
      throw new IllegalArgumentException("Advance receipts belong to different invoice or parties");
    requireAmountsMatch(statement.netAmount(), totals.taxExclusiveAmount());
    requireAmountsMatch(statement.taxAmount(), totals.taxAmount());
    requireAmountsMatch(statement.grossAmount(), totals.taxInclusiveAmount());
    requireAmountsMatch(statement.prepaidAmount(), totals.prepaidAmount());
    requireAmountsMatch(statement.payableAmount(), totals.payableAmount());
    // A missing rounding amount on either side counts as zero; compareTo ignores scale, so "0.00"
    // matches BigDecimal.ZERO.
    requireAmountsMatch(statement.roundingAmount() == null ? "0.00" : statement.roundingAmount(),
        totals.roundingAmount() == null ? BigDecimal.ZERO : totals.roundingAmount());
    // This runs after the amount checks, which already throw when a total is null, so signum is
    // never called on null here.
    if (totals.prepaidAmount().signum() <= 0 || totals.payableAmount().signum() < 0
        || totals.taxExclusiveAmount().signum() < 0 || totals.taxAmount().signum() < 0
        || totals.taxInclusiveAmount().signum() < 0)
      throw new IllegalArgumentException("Received advance requires positive receipts and nonnegative invoice amounts");
    for (var receipt : statement.payments())
      if (receipt.paymentMonth() == null
          && (receipt.paymentDate() == null || LocalDate.parse(receipt.paymentDate()).getYear() < 1))
        throw new IllegalArgumentException("Actual payment receipt day or month missing");
    // Each receipt VAT group must fit into the matching original line/adjustment VAT group.
    var originalNet = new HashMap<String, BigDecimal>(); var originalRate = new HashMap<String, BigDecimal>();
    for (var line : invoice.lines()) {
      var key = vatGroupKey(line.vatCategory(), line.vatRate());
      originalNet.merge(key, line.netAmount(), BigDecimal::add);
      originalRate.put(key, line.vatRate() == null ? BigDecimal.ZERO : line.vatRate());
    }
    if (invoice.adjustments() != null) for (var adjustment : invoice.adjustments()) {
      var key = vatGroupKey(adjustment.vatCategory(), adjustment.vatRate());
      // Charges add to the group's net and allowances subtract from it; for example, a 100.00 line
      // with a 10.00 allowance at the same rate leaves 90.00.
      originalNet.merge(key, adjustment.isCharge() ? adjustment.amount() : adjustment.amount().negate(), BigDecimal::add);
      originalRate.put(key, adjustment.vatRate() == null ? BigDecimal.ZERO : adjustment.vatRate());
    }
    var receiptNet = new HashMap<String, BigDecimal>(); var receiptTax = new HashMap<String, BigDecimal>();
    for (var receipt : statement.payments()) for (var allocation : receipt.allocations()) {
      var key = vatGroupKey(allocation.vatCategory(),
          allocation.vatRate() == null ? null : new BigDecimal(allocation.vatRate()));
      receiptNet.merge(key, new BigDecimal(allocation.netAmount()), BigDecimal::add);
      receiptTax.merge(key, new BigDecimal(allocation.taxAmount()), BigDecimal::add);
    }
    // Expected tax is the original group net times its rate divided by 100, rounded HALF_UP to 2
    // places. For example, 100.00 at rate 19 allows up to 19.00 tax and 100.00 net, so 19.01
    // fails. A receipt group that is missing from the invoice fails outright.
    for (var key : receiptNet.keySet()) {
      var expectedTax = originalNet.containsKey(key)
          ? originalNet.get(key).multiply(originalRate.get(key)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP)
          : null;
      if (!originalNet.containsKey(key)
          || receiptNet.get(key).compareTo(originalNet.get(key)) > 0
          || receiptTax.get(key).compareTo(expectedTax) > 0)
        throw new IllegalArgumentException("Advance receipts exceed or differ from original VAT groups");
    }
    String description = describeStatement(statement);
    // The note must be exactly the description, or end with it after a newline, so free text may
    // only come before it. Descriptions longer than 32,000 characters are rejected.
    if (description.length() > 32_000 || invoice.note() == null || (!invoice.note().equals(description)
        && !invoice.note().endsWith("\n" + description)))
      throw new IllegalArgumentException("Structured advance receipt details absent or changed");
  }

  private static String vatGroupKey(String category, BigDecimal rate) {
    // stripTrailingZeros makes rates such as 19.00 and 19 share the key "S:19"; a null rate maps
    // to "0", so it joins the zero-rate group.
    return category + ':' + (rate == null ? "0" : rate.stripTrailingZeros().toPlainString());
  }

  private static void requireAmountsMatch(String value, BigDecimal expected) {
    // The comparison ignores scale; a null expected total always fails.
    if (expected == null || new BigDecimal(value).compareTo(expected) != 0)
      throw new IllegalArgumentException("Advance receipt and invoice totals differ");
  }

  /**
   * Receipts are numbered from 1 in list order. A receipt with a month is described by that month,
   * and the text says the exact day is not given. A receipt without a month is described by its
   * date. Lines are joined with "\n" and carry no trailing newline, which the note check above
   * depends on.
   */
  static String describeStatement(PaymentStatementModels.Statement statement) {
    var text = new ArrayList<String>(); text.add(NOTICE_TEXT);
    for (int i = 0; i < statement.payments().size(); i++) {
      var receipt = statement.payments().get(i);
      text.add(receipt.paymentMonth() == null
          ? "Zahlung " + (i + 1) + ": Vereinnahmung am " + receipt.paymentDate() + "."
          : "Zahlung " + (i + 1) + ": Vereinnahmung im Kalendermonat " + receipt.paymentMonth()
              + "; genauer Tag im Original nicht angegeben.");
      if (receipt.invoiceNumber() != null) text.add("Vorrechnung: " + receipt.invoiceNumber()
          + (receipt.invoiceDate() == null ? "" : " vom " + receipt.invoiceDate()));
      if (receipt.receiptReference() != null) text.add("Zahlungsbeleg: " + receipt.receiptReference());
      for (var allocation : receipt.allocations()) {
        text.add("Steueranteil: " + allocation.vatCategory()
            + (allocation.vatRate() == null ? "" : " / " + allocation.vatRate() + " %")
            + "; Netto " + allocation.netAmount() + ' ' + statement.currency()
            + "; Umsatzsteuer " + allocation.taxAmount() + ' ' + statement.currency()
            + "; Brutto " + allocation.grossAmount() + ' ' + statement.currency() + ".");
        if (allocation.exemptionReason() != null) text.add("Steuerhinweis: " + allocation.exemptionReason());
        if (allocation.exemptionReasonCode() != null) text.add("Befreiungscode: " + allocation.exemptionReasonCode());
      }
    }
    text.add("Bereits vereinnahmt (brutto): " + statement.prepaidAmount()
        + ' ' + statement.currency() + ". Noch offen: "
        + statement.payableAmount() + ' ' + statement.currency() + '.');
    return String.join("\n", text);
  }
}
