/*
 * Holds the immutable records that a payment statement request is read into: a request wraps one
 * statement, the statement lists its receipts, and each receipt lists its allocations. Amounts,
 * rates and dates are kept as strings. Parsing and checking them falls to the code that consumes
 * these records.
 */
package de.bririnor.worker;

import java.util.List;

/** Protocol models for payment statement PDFs. */
public final class PaymentStatementModels {
  private PaymentStatementModels() {}

  public record Request(String version, String action, String outputPdf, Statement statement) {}

  public record Statement(String version, String invoiceNumber, String invoiceDate, String currency,
      String sellerName, String buyerName, String netAmount, String taxAmount, String grossAmount,
      String prepaidAmount, String roundingAmount, String payableAmount, List<Receipt> payments) {}

  public record Receipt(String id, String invoiceNumber, String invoiceDate, String paymentDate,
      String receiptReference, List<Allocation> allocations, String paymentMonth) {
    /**
     * Serves callers that pass only the first six components; paymentMonth stays null.
     */
    public Receipt(String id, String invoiceNumber, String invoiceDate, String paymentDate,
        String receiptReference, List<Allocation> allocations) {
      this(id, invoiceNumber, invoiceDate, paymentDate, receiptReference, allocations, null);
    }
  }

  public record Allocation(String id, String vatCategory, String vatRate, String netAmount,
      String taxAmount, String grossAmount, String exemptionReason, String exemptionReasonCode) {}
}
