/*
 * Defines the records a generate-zugferd line is bound to. The request carries an invoice with
 * parties, payment data, lines, totals, adjustments and attachments, plus an optional document
 * kind, final settlement and received-advance statement. Shorter constructors fill the later
 * components with defaults. Two InvoiceDto constructors derive the totals from the lines through
 * fixtureTotals instead of taking them from the caller. Amounts here are BigDecimal, unlike the
 * string amounts in the payment statement records.
 */
package de.bririnor.worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;

public final class WorkerModels {
  private WorkerModels() {}

  /**
   * Sums the line nets, groups them by category and rate, and computes tax once per group, rounded
   * HALF_UP to two decimals. Example: two S lines at rate 19 with nets 10.00 and 5.05 form group
   * "S/19" with base 15.05. The tax is 15.05 × 19 / 100 = 2.8595, which rounds to 2.86. This gives
   * a tax-inclusive total and payable amount of 17.91.
   */
  private static WorkerModels.TotalsDto fixtureTotals(List<LineDto> lines) {
    var netTotal = BigDecimal.ZERO;
    var vatBases = new HashMap<String, BigDecimal>();
    for (var line : lines) {
      netTotal = netTotal.add(line.netAmount());
      // stripTrailingZeros lets rates 19.00 and 19 share the key "S/19". A null rate is keyed as
      // "0" and so adds no tax.
      var key = line.vatCategory() + "/"
          + (line.vatRate() == null ? "0" : line.vatRate().stripTrailingZeros().toPlainString());
      vatBases.merge(key, line.netAmount(), BigDecimal::add);
    }
    var taxTotal = BigDecimal.ZERO;
    // Rounding happens per group before summing, so the HashMap's iteration order does not change
    // the result.
    for (var entry : vatBases.entrySet()) {
      taxTotal = taxTotal.add(entry.getValue()
          .multiply(new BigDecimal(entry.getKey().split("/")[1]))
          .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
    }
    var taxInclusiveAmount = netTotal.add(taxTotal);
    // Allowance, charge, prepaid and rounding are null, the tax-exclusive amount equals the line
    // net total, and the payable amount equals the tax-inclusive amount.
    return new WorkerModels.TotalsDto(
        netTotal, null, null, netTotal, taxTotal, taxInclusiveAmount,
        null, null, taxInclusiveAmount);
  }

  public record WorkerRequest(String version, String action, String inputPdf, String outputPdf,
      InvoiceDto invoice, String documentKind, FinalSettlementDto finalSettlement,
      PaymentStatementModels.Statement receivedAdvance) {
    /**
     * This and the next two constructors pass null for every component they omit, so a request
     * built through them has no document kind, settlement or received-advance statement unless one
     * is given.
     */
    public WorkerRequest(String version, String action, String inputPdf, String outputPdf,
        InvoiceDto invoice) { this(version, action, inputPdf, outputPdf, invoice, null, null, null); }
    public WorkerRequest(String version, String action, String inputPdf, String outputPdf,
        InvoiceDto invoice, String documentKind) {
      this(version, action, inputPdf, outputPdf, invoice, documentKind, null, null);
    }
    public WorkerRequest(String version, String action, String inputPdf, String outputPdf,
        InvoiceDto invoice, String documentKind, FinalSettlementDto finalSettlement) {
      this(version, action, inputPdf, outputPdf, invoice, documentKind, finalSettlement, null);
    }
  }

  /**
   * documentReference has to equal the reference of exactly one supporting document on the
   * invoice, or FinalSettlementVerifier rejects the request.
   */
  public record FinalSettlementDto(PaymentStatementModels.Statement statement,
      String documentReference) {}

  /**
   * The verifiers match note either in full or as its last line after a newline, so extra note
   * text may only come before those required lines.
   */
  public record InvoiceDto(String invoiceNumber, String invoiceDate, String deliveryDate,
      String dueDate, String currency, String buyerReference, String paymentReference,
      String paymentTerms, PartyDto seller, PartyDto buyer,
      PaymentDto payment, List<LineDto> lines, String purchaseOrder,
      String project, String projectName, String servicePeriodStart, String servicePeriodEnd,
      String deliveryCountryCode, String deliveryStreet, String deliveryPostalCode,
      String deliveryCity, String documentCode, String note, String contract,
      List<PrecedingInvoiceDto> precedingInvoices, TotalsDto totals,
      List<AdjustmentDto> adjustments, List<SupportingDocumentDto> supportingDocuments) {
    /**
     * Totals are taken exactly as passed, and may be null. Only supportingDocuments defaults, to
     * an empty list.
     */
    public InvoiceDto(String invoiceNumber, String invoiceDate, String deliveryDate,
        String dueDate, String currency, String buyerReference, String paymentReference,
        String paymentTerms, PartyDto seller, PartyDto buyer,
        PaymentDto payment, List<LineDto> lines, String purchaseOrder,
        String project, String projectName, String servicePeriodStart, String servicePeriodEnd,
        String deliveryCountryCode, String deliveryStreet, String deliveryPostalCode,
        String deliveryCity, String documentCode, String note, String contract,
        List<PrecedingInvoiceDto> precedingInvoices, TotalsDto totals,
        List<AdjustmentDto> adjustments) {
      this(invoiceNumber, invoiceDate, deliveryDate, dueDate, currency, buyerReference,
          paymentReference, paymentTerms, seller, buyer, payment, lines, purchaseOrder,
          project, projectName, servicePeriodStart, servicePeriodEnd, deliveryCountryCode,
          deliveryStreet, deliveryPostalCode, deliveryCity, documentCode, note, contract,
          precedingInvoices, totals, adjustments, List.of());
    }
    /**
     * The totals are derived from the lines through fixtureTotals, and there are no adjustments or
     * supporting documents.
     */
    public InvoiceDto(String invoiceNumber, String invoiceDate, String deliveryDate,
        String dueDate, String currency, String buyerReference, String paymentReference,
        String paymentTerms, PartyDto seller, PartyDto buyer,
        PaymentDto payment, List<LineDto> lines, String purchaseOrder,
        String project, String projectName, String servicePeriodStart, String servicePeriodEnd,
        String deliveryCountryCode, String deliveryStreet, String deliveryPostalCode,
        String deliveryCity, String documentCode, String note, String contract,
        List<PrecedingInvoiceDto> precedingInvoices) {
      this(invoiceNumber, invoiceDate, deliveryDate, dueDate, currency, buyerReference,
          paymentReference, paymentTerms, seller, buyer, payment, lines, purchaseOrder,
          project, projectName, servicePeriodStart, servicePeriodEnd, deliveryCountryCode,
          deliveryStreet, deliveryPostalCode, deliveryCity, documentCode, note, contract,
          precedingInvoices, fixtureTotals(lines), List.of());
    }
    public InvoiceDto(String invoiceNumber, String invoiceDate, String deliveryDate,
        String dueDate, String currency, String buyerReference, String paymentReference,
        String paymentTerms,
        PartyDto seller, PartyDto buyer,
        PaymentDto payment, List<LineDto> lines, String purchaseOrder,
        String project, String projectName, String servicePeriodStart, String servicePeriodEnd,
        String deliveryCountryCode, String deliveryStreet, String deliveryPostalCode,
        String deliveryCity) {
      // The document code defaults to "380", the same code UnpaidAdvanceVerifier demands. Note and
      // contract are null, there are no preceding invoices, and the totals come from the lines.
      this(invoiceNumber, invoiceDate, deliveryDate, dueDate, currency, buyerReference,
          paymentReference, paymentTerms, seller, buyer, payment, lines, purchaseOrder,
          project, projectName, servicePeriodStart, servicePeriodEnd, deliveryCountryCode,
          deliveryStreet, deliveryPostalCode, deliveryCity, "380", null, null,
          List.of(), fixtureTotals(lines), List.of());
    }
  }

  /**
   * Verifiers treat nulls differently. FinalSettlementVerifier rejects a null amount it compares,
   * except rounding, which counts as zero. UnpaidAdvanceVerifier allows a null prepaidAmount but
   * requires the tax-exclusive, tax-inclusive and payable amounts.
   */
  public record TotalsDto(BigDecimal lineNetAmount, BigDecimal allowanceTotal,
      BigDecimal chargeTotal, BigDecimal taxExclusiveAmount, BigDecimal taxAmount,
      BigDecimal taxInclusiveAmount, BigDecimal prepaidAmount,
      BigDecimal roundingAmount, BigDecimal payableAmount) {}

  public record AdjustmentDto(boolean isCharge, BigDecimal amount, String reason,
      String reasonCode, String vatCategory, BigDecimal vatRate, BigDecimal baseAmount,
      BigDecimal percentage, String taxExemptionReason, String taxExemptionReasonCode) {}

  /**
   * As a record component, the byte array takes part in equals and hashCode only by reference, not
   * by its contents. FinalSettlementVerifier parses these bytes as a PDF.
   */
  public record SupportingDocumentDto(String reference, String description,
      String fileName, String mimeType, byte[] content) {}

  public record PrecedingInvoiceDto(String number, String issueDate) {}

  public record PartyDto(String name, String street, String postalCode, String city,
      String countryCode, String vatId, String taxNumber, String identifier,
      String legalRegistrationIdentifier, String electronicAddress,
      String electronicAddressScheme, String contactName, String email, String phone,
      boolean largeCustomerAddressConfirmed) {
    /**
     * The large-customer address confirmation defaults to false.
     */
    public PartyDto(String name, String street, String postalCode, String city,
        String countryCode, String vatId, String taxNumber, String identifier,
        String legalRegistrationIdentifier, String electronicAddress,
        String electronicAddressScheme, String contactName, String email,
        String phone) {
      this(name, street, postalCode, city, countryCode, vatId, taxNumber, identifier,
          legalRegistrationIdentifier, electronicAddress, electronicAddressScheme,
          contactName, email, phone, false);
    }
  }

  public record PaymentDto(String iban, String bic, String accountName,
      String meansCode, String mandateReference, String creditorIdentifier,
      String debtorIban) {
    /**
     * meansCode becomes "58" only when an IBAN is present and not blank; otherwise it stays null.
     * Mandate, creditor and debtor fields are null.
     */
    public PaymentDto(String iban, String bic, String accountName) {
      this(iban, bic, accountName, iban == null || iban.isBlank() ? null : "58", null, null, null);
    }
  }

  public record LineDto(String id, String description, BigDecimal quantity,
      String unitCode, BigDecimal unitPrice, BigDecimal discount, BigDecimal charge,
      BigDecimal netAmount, BigDecimal vatRate, String vatCategory,
      String taxExemptionReason, String taxExemptionReasonCode, BigDecimal priceBaseQuantity,
      String discountReason, String chargeReason) {
    /**
     * priceBaseQuantity stays null, which LineItems treats as 1. A reason is filled only for a
     * strictly positive discount ("Rabatt") or charge ("Zuschlag"); zero, negative or null values
     * leave the reason null.
     */
    public LineDto(String id, String description, BigDecimal quantity,
        String unitCode, BigDecimal unitPrice, BigDecimal discount, BigDecimal charge,
        BigDecimal netAmount, BigDecimal vatRate, String vatCategory,
        String taxExemptionReason, String taxExemptionReasonCode) {
      this(id, description, quantity, unitCode, unitPrice, discount, charge, netAmount,
          vatRate, vatCategory, taxExemptionReason, taxExemptionReasonCode, null,
          discount != null && discount.signum() > 0 ? "Rabatt" : null,
          charge != null && charge.signum() > 0 ? "Zuschlag" : null);
    }
  }

}
