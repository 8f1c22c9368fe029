/*
 * Validates requests and embedded XML for qualified partial invoices, which must use document code
 * 326, carry a fixed scope note, have no prepayment deduction and bill only service completed by
 * the invoice date. FinalInvoiceRules calls validatePartialRequest when the document kind equals
 * PARTIAL_KIND. checkEmbeddedPartialXml checks the same code and note against a parsed XML
 * document. Every failed rule throws IllegalArgumentException.
 */
package de.bririnor.worker;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

final class PartialInvoiceRules {

    /**
     * The documentKind value that FinalInvoiceRules routes to validatePartialRequest.
     */
    static final String PARTIAL_KIND = "general-partial-completed";
    /**
     * Both validatePartialRequest and checkEmbeddedPartialXml compare against this exact text, so
     * any change to it changes which invoices pass.
     */
    static final String PARTIAL_NOTE = "Teilrechnung über eine abgeschlossene, gesondert vereinbarte Teilleistung; nicht kumuliert, keine Baurechnung und keine Anzahlung. Keine erhaltenen Teilzahlungen werden abgezogen.";

    private PartialInvoiceRules() { }

    /**
     * Checks in order: document code, absent final settlement, note, prepayment, totals, then
     * dates, and throws at the first rule broken.
     */
    static void validatePartialRequest(WorkerModels.WorkerRequest request) {
        WorkerModels.InvoiceDto invoice = request.invoice();
        if (!"326".equals(invoice.documentCode())) {
            throw new IllegalArgumentException("Qualified partial invoice requires code 326");
        }
        if (request.finalSettlement() != null) {
            throw new IllegalArgumentException("Partial invoice cannot carry a final-payment statement projection");
        }
        // The note must be exactly the scope text or end with it on its own last line, so
        // "Intro\n" + PARTIAL_NOTE passes but "Intro " + PARTIAL_NOTE fails.
        if (invoice.note() == null || !(invoice.note().equals(PARTIAL_NOTE)
                || invoice.note().endsWith("\n" + PARTIAL_NOTE))) {
            throw new IllegalArgumentException("Partial invoice requires its explicit scope note");
        }
        WorkerModels.TotalsDto totals = invoice.totals();
        // Since && binds tighter than ||, this rejects missing totals or a nonzero prepaid amount,
        // while a null or zero prepaid amount passes.
        if (totals == null
                || totals.prepaidAmount() != null && totals.prepaidAmount().signum() != 0) {
            throw new IllegalArgumentException("Qualified partial invoice does not support received prepayment deductions");
        }
        // Each of the three totals must be present, and zero is accepted.
        for (BigDecimal amount : new BigDecimal[] {
                totals.taxExclusiveAmount(), totals.taxInclusiveAmount(), totals.payableAmount() }) {
            if (amount == null || amount.signum() < 0) {
                throw new IllegalArgumentException("Partial invoice requires nonnegative original totals");
            }
        }
        // Expects ISO yyyy-MM-dd text, otherwise LocalDate.parse throws DateTimeParseException.
        LocalDate invoiceDate = LocalDate.parse(invoice.invoiceDate());
        // isAfter is strict, so a delivery or period end on the invoice date itself still passes.
        if (invoice.deliveryDate() != null
                && LocalDate.parse(invoice.deliveryDate()).isAfter(invoiceDate)
                || invoice.servicePeriodEnd() != null
                && LocalDate.parse(invoice.servicePeriodEnd()).isAfter(invoiceDate)) {
            throw new IllegalArgumentException("Billed partial service is not completed at the invoice date");
        }
    }

    /**
     * Uses local-name() paths so the match ignores XML namespaces. The whole invoice note,
     * including any lines before the scope text, must equal one IncludedNote Content.
     */
    static void checkEmbeddedPartialXml(Document document, WorkerModels.InvoiceDto invoice, XPath xpath) {
        try {
            String type = xpath.evaluate(
                    "//*[local-name()='ExchangedDocument']/*[local-name()='TypeCode']", document);
            if (!"326".equals(type)) {
                throw new IllegalArgumentException("Embedded partial invoice type differs from confirmed original");
            }
            NodeList notes = (NodeList) xpath.evaluate(
                    "//*[local-name()='ExchangedDocument']/*[local-name()='IncludedNote']/*[local-name()='Content']",
                    document, XPathConstants.NODESET);
            boolean present = false;
            // Any matching entry is enough, and extra notes are allowed.
            for (int i = 0; i < notes.getLength(); i++) {
                if (invoice.note().equals(notes.item(i).getTextContent())) {
                    present = true;
                }
            }
            if (!present) {
                throw new IllegalArgumentException("Embedded partial invoice note differs from original scope");
            }
        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, including checked XPath exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
