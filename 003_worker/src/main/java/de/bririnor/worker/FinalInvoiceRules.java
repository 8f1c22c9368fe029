/*
 * Validates the document kind of a worker request and, for general final invoices, their code,
 * prepayment, note and service dates. validateFinalRequest always runs AdvanceReceiptValidator
 * first, then either hands off to the advance, unpaid-advance or partial rules or applies its own
 * final-invoice checks. Every failed rule throws IllegalArgumentException.
 */
package de.bririnor.worker;

import java.time.LocalDate;

final class FinalInvoiceRules {

    static final String FINAL_KIND = "general-final-no-prepayments";
    static final String FINAL_NOTE = "Schlussrechnung ohne vereinnahmte Teilzahlungen.";

    private FinalInvoiceRules() {}

    /**
     * Returns early for the advance and partial kinds, so the final-invoice checks below apply
     * only to the two final kinds.
     */
    static void validateFinalRequest(WorkerModels.WorkerRequest request) {
        // Runs before the kind is inspected, so it applies to every request, including partial and
        // null kinds.
        AdvanceReceiptValidator.validateAdvance(request);
        if (AdvanceReceiptValidator.ADVANCE_KIND.equals(request.documentKind())) {
            return;
        }
        if (UnpaidAdvanceVerifier.UNPAID_ADVANCE_KIND.equals(request.documentKind())) {
            UnpaidAdvanceVerifier.verifyUnpaidAdvance(request);
            return;
        }
        if (PartialInvoiceRules.PARTIAL_KIND.equals(request.documentKind())) {
            PartialInvoiceRules.validatePartialRequest(request);
            return;
        }
        // A request with no kind passes unchecked unless its code is 326, which needs the explicit
        // partial qualification.
        if (request.documentKind() == null) {
            if ("326".equals(request.invoice().documentCode())) {
                throw new IllegalArgumentException("Partial invoice requires its explicit qualification");
            }
            return;
        }
        if (!FINAL_KIND.equals(request.documentKind())
                && !FinalSettlementVerifier.FINAL_PREPAYMENT_KIND.equals(request.documentKind())) {
            throw new IllegalArgumentException("Unsupported document kind");
        }

        WorkerModels.InvoiceDto invoice = request.invoice();
        if (!"380".equals(invoice.documentCode())) {
            throw new IllegalArgumentException("General final invoice requires document code 380");
        }
        WorkerModels.TotalsDto totals = invoice.totals();
        // A missing totals object fails both final kinds. A nonzero prepaid amount fails only
        // FINAL_KIND, because the with-prepayments kind may carry one.
        if (totals == null || (FINAL_KIND.equals(request.documentKind())
                && totals.prepaidAmount() != null && totals.prepaidAmount().signum() != 0)) {
            throw new IllegalArgumentException("General final invoice must have no received prepayments");
        }
        // As with the partial note, FINAL_NOTE must be the whole note or its last line after a
        // newline.
        if (FINAL_KIND.equals(request.documentKind())
                && (invoice.note() == null
                || !(invoice.note().equals(FINAL_NOTE) || invoice.note().endsWith("\n" + FINAL_NOTE)))) {
            throw new IllegalArgumentException("General final invoice requires its explicit scope note");
        }

        LocalDate invoiceDate = LocalDate.parse(invoice.invoiceDate());
        LocalDate delivery = parseOptionalDate(invoice.deliveryDate());
        LocalDate servicePeriodStart = parseOptionalDate(invoice.servicePeriodStart());
        LocalDate servicePeriodEnd = parseOptionalDate(invoice.servicePeriodEnd());
        // Start and end must both be present or both absent, and start may equal end. Start
        // without end gives true != false and throws.
        if ((servicePeriodStart == null) != (servicePeriodEnd == null)
                || servicePeriodStart != null && servicePeriodStart.isAfter(servicePeriodEnd)) {
            throw new IllegalArgumentException("General final invoice requires a complete ordered service period");
        }
        // A delivery date or a service period is enough for this check.
        if (delivery == null && servicePeriodEnd == null) {
            throw new IllegalArgumentException("General final invoice requires a completed service date or period");
        }
        // Strict isAfter lets completion on the invoice date itself pass.
        if (delivery != null && delivery.isAfter(invoiceDate)
                || servicePeriodEnd != null && servicePeriodEnd.isAfter(invoiceDate)) {
            throw new IllegalArgumentException("General final invoice service is not yet completed at the invoice date");
        }
    }

    /**
     * Null means absent, and any other text must be an ISO date or LocalDate.parse throws.
     */
    private static LocalDate parseOptionalDate(String value) {
        return value == null ? null : LocalDate.parse(value);
    }
}
