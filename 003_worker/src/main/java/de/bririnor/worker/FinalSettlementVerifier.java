/*
 * Checks that a request marked as a final invoice with prepayments carries a payment statement
 * consistent with that invoice, and that any other kind carries none. verifyFinalSettlement
 * validates the statement and matches its identity fields and totals to the invoice. It then finds
 * the single attached supporting document the settlement names and requires the invoice note to
 * end with the text settlementReferenceText builds for it. Last, it parses that attachment as a
 * PDF and compares its text with the lines PaymentStatementPdf builds for the same statement.
 * Every failed check throws IllegalArgumentException, whose message WorkerMain passes back
 * unchanged.
 */
package de.bririnor.worker;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

final class FinalSettlementVerifier {
  static final String FINAL_PREPAYMENT_KIND = "general-final-with-prepayments";

  private FinalSettlementVerifier() {}

  /**
   * The note must contain this exact text, so any change here changes which notes
   * verifyFinalSettlement accepts.
   */
  static String settlementReferenceText(WorkerModels.SupportingDocumentDto statement) {
    return "Schlussrechnung: Absetzung der vereinnahmten Teilentgelte und der darauf entfallenden Umsatzsteuerbeträge siehe Anlage „"
        + statement.reference() + "“ (Datei „" + statement.fileName() + "“).";
  }

  @SneakyThrows
  static void verifyFinalSettlement(WorkerModels.WorkerRequest request) {
    var settlement = request.finalSettlement();
    // Other kinds pass only when there is no settlement; nothing else is checked for them.
    if (!FINAL_PREPAYMENT_KIND.equals(request.documentKind())) {
      if (settlement != null) {
        throw new IllegalArgumentException(
            "Payment settlement requires its explicit final invoice kind");
      }
      return;
    }
    if (settlement == null) {
      throw new IllegalArgumentException(
          "Final payment settlement missing");
    }
    var statement = settlement.statement();
    PaymentStatementPdf.validateStatement(statement);
    var invoice = request.invoice();
    // Objects.equals treats two nulls as equal. The invoice's seller and buyer must be non-null,
    // because their names are read directly.
    if (!Objects.equals(statement.invoiceNumber(), invoice.invoiceNumber())
        || !Objects.equals(statement.invoiceDate(), invoice.invoiceDate())
        || !Objects.equals(statement.currency(), invoice.currency())
        || !Objects.equals(statement.sellerName(), invoice.seller().name())
        || !Objects.equals(statement.buyerName(), invoice.buyer().name())) {
      throw new IllegalArgumentException("Payment statement belongs to different invoice or parties");
    }
    var totals = invoice.totals();
    if (totals == null) {
      throw new IllegalArgumentException("Final invoice totals missing");
    }
    // Comparison uses compareTo, so "100.0" matches 100.00. A null invoice total always fails,
    // which means the prepaid and payable totals must be present.
    checkTotal(statement.netAmount(), totals.taxExclusiveAmount());
    checkTotal(statement.taxAmount(), totals.taxAmount());
    checkTotal(statement.grossAmount(), totals.taxInclusiveAmount());
    checkTotal(statement.prepaidAmount(), totals.prepaidAmount());
    checkTotal(statement.payableAmount(), totals.payableAmount());
    // Rounding defaults to zero on both sides, so a rounding amount missing from both still
    // matches.
    checkTotal(statement.roundingAmount() == null ? "0.00" : statement.roundingAmount(),
        totals.roundingAmount() == null ? BigDecimal.ZERO : totals.roundingAmount());
    // The filter keeps only documents whose reference equals the settlement's reference. Zero
    // matches and duplicates are rejected alike.
    var supportingStatements = SupportingDocuments.validateSupportingDocuments(
        invoice.supportingDocuments()).stream()
        .filter(document -> Objects.equals(document.reference(), settlement.documentReference()))
        .toList();
    if (supportingStatements.size() != 1) {
      throw new IllegalArgumentException(
          "Referenced payment statement is missing or ambiguous");
    }
    var attached = supportingStatements.get(0);
    var reference = settlementReferenceText(attached);
    // The reference text must be the whole note or its last line. "Text\n" + reference passes, but
    // a reference followed by more text fails.
    if (invoice.note() == null || !(invoice.note().equals(reference)
        || invoice.note().endsWith("\n" + reference))) {
      throw new IllegalArgumentException(
          "Structured reference does not identify the current payment statement");
    }
    // Bytes that are not a PDF make loadPDF throw an IOException. @SneakyThrows rethrows it, and
    // WorkerMain answers with its generic message.
    try (var document = Loader.loadPDF(attached.content())) {
      if (document.isEncrypted() || document.getNumberOfPages() == 0) {
        throw new IllegalArgumentException("Payment statement is unreadable");
      }
      var extractor = new TextExtractor();
      extractor.getText(document);
      // Both sides are joined without separators and stripped of whitespace, so only the order of
      // visible characters has to match, not the line breaks or spacing.
      var expectedText = String.join("",
          PaymentStatementPdf.buildStatementLines(statement));
      var actualText = extractor.text.toString();
      // Compare the texts with all whitespace removed.
      if (!stripWhitespace(expectedText).equals(stripWhitespace(actualText))) {
        throw new IllegalArgumentException(
            "Attached payment statement differs from confirmed original payment allocations");
      }
    }
  }

  /**
   * A non-numeric actual string throws NumberFormatException, which is an
   * IllegalArgumentException, so its own message reaches the caller.
   */
  private static void checkTotal(String actual, BigDecimal expected) {
    if (expected == null || new BigDecimal(actual).compareTo(expected) != 0) {
      throw new IllegalArgumentException("Payment statement and final invoice totals differ");
    }
  }

  private static String stripWhitespace(String text) {
    var result = new StringBuilder();
    for (var i = 0; i < text.length(); i++) {
      var character = text.charAt(i);
      // isSpaceChar also removes no-break spaces such as U+00A0, which isWhitespace does not
      // count.
      if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
        result.append(character);
      }
    }
    return result.toString();
  }

  private static final class TextExtractor extends PDFTextStripper {
    final StringBuilder text = new StringBuilder();

    TextExtractor() {
      // Without sorting, characters arrive in content-stream order rather than page position
      // order.
      setSortByPosition(false);
    }

    @Override
    protected void processTextPosition(TextPosition textPosition) {
      // Only glyphs whose adjusted y lies between 46 and 802 inclusive enter the compared text.
      // The superclass call keeps the stripper's normal processing for every glyph.
      var y = textPosition.getYDirAdj();
      if (y >= 46F && y <= 802F) {
        text.append(textPosition.getUnicode());
      }
      super.processTextPosition(textPosition);
    }
  }
}
