/*
 * Checks incoming requests: the two named advance kinds go to their own validators, and every
 * other kind gets service-date checks on its invoice. Every failure is an
 * IllegalArgumentException.
 */
package de.bririnor.worker;

import java.time.DateTimeException;
import java.time.LocalDate;

final class InvoiceValidator2 {

    static void routeRequest(WorkerModels.WorkerRequest request) {
        if (AdvanceReceiptValidator.ADVANCE_KIND.equals(request.documentKind())) {
            AdvanceReceiptValidator.validateAdvance(request);
            return;
        }
        if (UnpaidAdvanceVerifier.UNPAID_ADVANCE_KIND.equals(request.documentKind())) {
            UnpaidAdvanceVerifier.verifyUnpaidAdvance(request);
            return;
        }
        validateInvoice(request.invoice());
    }

    static void validateInvoice(WorkerModels.InvoiceDto invoice) {
        LocalDate deliveryDate = parseServiceDate(invoice.deliveryDate());
        LocalDate servicePeriodStart = parseServiceDate(invoice.servicePeriodStart());
        LocalDate servicePeriodEnd = parseServiceDate(invoice.servicePeriodEnd());
        // Start and end must be both present or both absent, and start may not follow end; equal
        // dates pass.
        if ((servicePeriodStart == null) != (servicePeriodEnd == null)
                || (servicePeriodStart != null && servicePeriodStart.isAfter(servicePeriodEnd))) {
            throw new IllegalArgumentException("Service period must be complete and ordered");
        }
        // An invoice needs a delivery date or a complete service period.
        if (deliveryDate == null && servicePeriodStart == null) {
            throw new IllegalArgumentException("Service date or complete period is required");
        }
    }

    private static LocalDate parseServiceDate(String value) {
        if (value == null) {
            return null;
        }
        // Demands a four-digit year and two-digit month and day, so signed or longer years never
        // reach the parser.
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("Service date must be an exact ISO date");
        }
        try {
            LocalDate date = LocalDate.parse(value);
            // With four digits, 0000 is the only year this rejects.
            if (date.getYear() < 1) {
                throw new IllegalArgumentException("Service year must be positive");
            }
            return date;
        } catch (DateTimeException exception) {
            throw new IllegalArgumentException("Invalid service date", exception);
        }
    }
}
