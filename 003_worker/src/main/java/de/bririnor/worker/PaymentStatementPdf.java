/*
 * Validates a payment statement request and renders it as a paginated A4 PDF with an embedded
 * font. The generate entry point runs the launch and approval checks, then validateStatement
 * checks every field, amount relation, date and tax allocation. Next, buildStatementLines turns
 * the statement into whitespace-normalised German text lines. PageWriter lays those lines out with
 * headers, footers, wrapping and page breaks. The document is saved to a temporary file beside the
 * target and then moved over it, so the target path only ever receives a fully written file.
 */
package de.bririnor.worker;

import java.awt.Color;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * headerColor fills each page's top band and colours headings, tolerance is the one-cent slack
 * allowed for standard-rated tax, and vatCategories lists the only category codes an allocation
 * may carry.
 */
public final class PaymentStatementPdf { private static final Color headerColor = new Color(23,48,79); private static final BigDecimal tolerance = new BigDecimal("0.01"); private static final Set<String> vatCategories = Set.of("S","Z","E","AE","K","G","O");
    /**
     * Delegates with a null approval, so the result of the approval check is whatever
     * ExportApproval.consume decides for null.
     */
    public void generate(PaymentStatementModels.Request request) { generateTracked(request, null); }
    /**
     * The launch and approval checks run before the request is even null-checked. Every line is
     * encoded with the font before any page is drawn, so an unsupported character fails with a
     * clear message instead of partway through layout. The temporary file is created in the output
     * directory so the final move stays within one directory. The finally block removes it if
     * saving or moving failed; after a successful move it no longer exists and deleteIfExists does
     * nothing.
     */
    @SneakyThrows
    void generateTracked(PaymentStatementModels.Request request, ExportApproval approval) { CallerAuthenticator.verifyLaunch(); ExportApproval.consume(approval, "generate-payment-statement", request); writeStatement(request); }
    /**
     * The work after the launch and approval checks; only generateTracked and tests call it.
     */
    @SneakyThrows
    void writeStatement(PaymentStatementModels.Request request) { if (request == null || !WorkerMain.PROTOCOL_VERSION.equals(request.version()) || !"generate-payment-statement".equals(request.action()) || request.outputPdf() == null) throw new IllegalArgumentException("Ungültiger Auftrag für die Zahlungsaufstellung."); validateStatement(request.statement()); Path output = Path.of(request.outputPdf()).toAbsolutePath(); Files.createDirectories(output.getParent()); Path temporary = Files.createTempFile(output.getParent(), ".payment-statement-", ".pdf"); try (PDDocument document = new PDDocument(); InputStream fontStream = PaymentStatementPdf.class.getResourceAsStream("/fonts/NotoSans-Regular.ttf")) { if (fontStream == null) throw new IllegalStateException("Payment statement font missing."); PDType0Font font = PDType0Font.load(document, fontStream, true); List<String> lines = buildStatementLines(request.statement()); try { for (String line : lines) font.encode(line); } catch (IllegalArgumentException e) { throw new IllegalArgumentException("Die Zahlungsaufstellung enthält Schriftzeichen, die derzeit nicht dargestellt werden können.", e); } try (PageWriter writer = new PageWriter(document, font)) { for (String line : lines) writer.writeLine(line); } document.getDocumentInformation().setTitle("Zahlungsaufstellung zur Rechnung " + normalizeWhitespace(request.statement().invoiceNumber())); document.getDocumentInformation().setCreator("BRIRINOR"); document.save(temporary.toFile()); Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING); } finally { Files.deleteIfExists(temporary); } }
        /**
         * Enforces net + tax = gross and gross − prepaid + rounding = payable exactly. For
         * example, 100.00 + 19.00 = 119.00 and 119.00 − 59.50 + 0.00 = 59.50. A missing rounding
         * counts as zero. Version "3" is required exactly when at least one payment has a month,
         * and a payment may give a day or a month but not both. Receipt references are compared
         * after trimming, so "R1" and " R1 " count as duplicates. Allocations are capped at 1024
         * across all payments. Per payment, amounts are grouped by category and normalised rate,
         * so "19.00" and "19" share the key "S:19". For that key, a net of 50.00 expects tax 9.50.
         * Finally, the sum of all allocation gross amounts must equal prepaid.
         */
        static void validateStatement(PaymentStatementModels.Statement s) { if (s == null || (!"2".equals(s.version()) && !"3".equals(s.version()))) throw new IllegalArgumentException("Ungültige Zahlungsdaten."); validateText(s.invoiceNumber(), true); validateText(s.sellerName(), true); validateText(s.buyerName(), true); if (s.currency() == null || !s.currency().matches("[A-Z]{3}")) throw new IllegalArgumentException("Ungültige Währung."); var issueDate = parseDate(s.invoiceDate()); var net = parseAmount(s.netAmount()); var tax = parseAmount(s.taxAmount()); var gross = parseAmount(s.grossAmount()); var prepaid = parseAmount(s.prepaidAmount()); var payable = parseAmount(s.payableAmount()); var rounding = s.roundingAmount() == null ? BigDecimal.ZERO : parseAmount(s.roundingAmount()); if (net.add(tax).compareTo(gross) != 0 || gross.subtract(prepaid).add(rounding).compareTo(payable) != 0) throw new IllegalArgumentException("Gesamtleistung, Zahlungsabzug und Zahlbetrag sind widersprüchlich."); if (s.payments() == null || s.payments().isEmpty() || s.payments().size() > 128) throw new IllegalArgumentException("Zahlungsaufstellung benötigt 1 bis 128 Zahlungen."); if (s.payments().stream().anyMatch(payment -> payment != null && payment.paymentMonth() != null) != "3".equals(s.version())) throw new IllegalArgumentException("Zahlungsmonat benötigt die passende Datenversion."); BigDecimal total = BigDecimal.ZERO; Set<String> paymentIds = new HashSet<>(), receipts = new HashSet<>(); int allocations = 0; for (var payment : s.payments()) { if (payment == null) throw new IllegalArgumentException("Zahlungszeile fehlt."); validateText(payment.id(), true); if (!paymentIds.add(payment.id())) throw new IllegalArgumentException("Doppelte Zahlungszeile."); validateText(payment.invoiceNumber(), false); validateText(payment.receiptReference(), false); if (payment.invoiceDate() != null && (payment.invoiceNumber() == null || parseDate(payment.invoiceDate()).isAfter(issueDate))) throw new IllegalArgumentException("Datum der Vorrechnung ist widersprüchlich."); if (payment.paymentDate() != null && parseDate(payment.paymentDate()).isAfter(issueDate)) throw new IllegalArgumentException("Zahlungsdatum liegt nach dem Rechnungsdatum."); if (payment.paymentMonth() != null) { if (payment.paymentDate() != null) throw new IllegalArgumentException("Zahlung enthält gleichzeitig Tag und Monat."); if (parseYearMonth(payment.paymentMonth()).isAfter(YearMonth.from(issueDate))) throw new IllegalArgumentException("Zahlungsmonat liegt nach dem Rechnungsdatum."); } if (payment.receiptReference() != null && !receipts.add(payment.receiptReference().trim())) throw new IllegalArgumentException("Doppelter Zahlungsbeleg."); if (payment.allocations() == null || payment.allocations().isEmpty()) throw new IllegalArgumentException("Steueranteile fehlen."); allocations += payment.allocations().size(); if (allocations > 1024) throw new IllegalArgumentException("Zu viele Steueranteile."); Set<String> allocationIds = new HashSet<>(); Map<String,BigDecimal> originalTax = new HashMap<>(),originalNet = new HashMap<>(),rates = new HashMap<>(); for (var allocation : payment.allocations()) { if (allocation == null) throw new IllegalArgumentException("Steueranteil fehlt."); validateText(allocation.id(), true); if (!allocationIds.add(allocation.id())) throw new IllegalArgumentException("Doppelter Steueranteil."); validateText(allocation.exemptionReason(), false); validateText(allocation.exemptionReasonCode(), false); BigDecimal rate; if (!vatCategories.contains(allocation.vatCategory() == null ? "" : allocation.vatCategory())) throw new IllegalArgumentException("Unbekannte Steuerkategorie."); if ("O".equals(allocation.vatCategory())) { if (allocation.vatRate() != null) throw new IllegalArgumentException("O darf keinen Steuersatz enthalten."); rate = BigDecimal.ZERO; } else { if (allocation.vatRate() == null || !allocation.vatRate().matches("[0-9]{1,29}(\\.[0-9]{1,28})?")) throw new IllegalArgumentException("Ungültiger Steuersatz."); rate = new BigDecimal(allocation.vatRate()); if ("S".equals(allocation.vatCategory()) ? rate.signum() <= 0 : rate.signum() != 0) throw new IllegalArgumentException("Steuersatz passt nicht zur Kategorie."); } if (Set.of("S","Z").contains(allocation.vatCategory()) ? allocation.exemptionReason() != null || allocation.exemptionReasonCode() != null : allocation.exemptionReason() == null && allocation.exemptionReasonCode() == null) throw new IllegalArgumentException("Steuerhinweis passt nicht zur Kategorie."); BigDecimal lineNet = parseAmount(allocation.netAmount()), lineTax = parseAmount(allocation.taxAmount()), lineGross = parseAmount(allocation.grossAmount()); if (lineNet.signum() < 0 || lineTax.signum() < 0 || lineGross.signum() <= 0 || lineNet.add(lineTax).compareTo(lineGross) != 0) throw new IllegalArgumentException("Netto-, Steuer- und Brutto-Zahlungsanteil sind widersprüchlich."); String key = allocation.vatCategory() + ":" + rate.stripTrailingZeros().toPlainString(); originalNet.merge(key, lineNet, BigDecimal::add); originalTax.merge(key, lineTax, BigDecimal::add); rates.put(key, rate); total = total.add(lineGross); } /* standard-rated tax must match net * rate within one cent; all other categories carry no tax */ for (String key : originalNet.keySet()) { BigDecimal actual = originalTax.get(key); BigDecimal expected = originalNet.get(key).multiply(rates.get(key)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP); if (key.startsWith("S:") ? actual.subtract(expected).abs().compareTo(tolerance) > 0 : actual.signum() != 0) throw new IllegalArgumentException("Ursprünglicher Steueranteil ist widersprüchlich."); } } if (total.compareTo(prepaid) != 0) throw new IllegalArgumentException("Zahlungssumme passt nicht zu bereits gezahlt."); }
        /**
         * Requires exactly two decimals with an optional minus sign, so "5", "5.0" and "5.000" are
         * rejected. Every parsed amount therefore has scale 2, which keeps later sums and
         * toPlainString output at two decimals.
         */
        private static BigDecimal parseAmount(String v) { if (v == null || !v.matches("-?[0-9]{1,29}\\.[0-9]{2}")) throw new IllegalArgumentException("Ungültiger Geldbetrag."); return new BigDecimal(v); }
        /**
         * Null passes only when the value is optional. Otherwise the value must not be blank and
         * must be at most 4000 UTF-16 chars. Control characters other than tab, line feed and
         * carriage return are rejected, as is DEL.
         */
        private static void validateText(String v, boolean required) { if (v == null) { if (required) throw new IllegalArgumentException("Pflichtangabe fehlt."); return; } if (v.isBlank() || v.length() > 4000 || v.codePoints().anyMatch(c -> (c < 32 && c != 9 && c != 10 && c != 13) || c == 127)) throw new IllegalArgumentException("Ungültige oder zu lange Textangabe."); }
        /**
         * The regex fixes the shape to yyyy-MM-dd, and LocalDate.parse then rejects impossible
         * dates such as 2024-02-30. Both failures surface as IllegalArgumentException.
         */
        private static LocalDate parseDate(String value) { if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("Ungültiges Datum."); try { return LocalDate.parse(value); } catch (DateTimeException e) { throw new IllegalArgumentException("Ungültiges Datum.", e); } }
        /**
         * Accepts only yyyy-MM and additionally rejects year 0000. It is also reused by
         * buildStatementLines for formatting, where the input has already been validated.
         */
        static YearMonth parseYearMonth(String value) { if (value == null || !value.matches("[0-9]{4}-[0-9]{2}") || value.startsWith("0000")) throw new IllegalArgumentException("Ungültiger Zahlungsmonat."); try { return YearMonth.parse(value); } catch (DateTimeException e) { throw new IllegalArgumentException("Ungültiger Zahlungsmonat.", e); } }
        static String normalizeWhitespace(String value) { StringBuilder result = new StringBuilder(); boolean pending = false; for (int character : value.codePoints().toArray()) { if (Character.isWhitespace(character) || Character.isSpaceChar(character) || character == 0x0085) { pending = result.length() > 0; continue; } if (pending) result.append(' '); result.appendCodePoint(character); pending = false; } return result.toString(); }
        /**
         * Assumes a statement that already passed validateStatement. It uses new BigDecimal and
         * list access without null or format checks.
         */
        static List<String> buildStatementLines(PaymentStatementModels.Statement s) {
                                List<String> result = new ArrayList<>();
                                // The header lines come first. The exact strings "Gesamtleistung",
                                // "Tatsächlich erhaltene Zahlungen", "Abrechnung" and "Zahlung N"
                                // are what PageWriter.writeLine recognises as headings, so
                                // renaming them here changes the layout.
                                result.add("Zur Rechnung: "+s.invoiceNumber()); result.add("Rechnungsdatum: "+formatDate(s.invoiceDate())); result.add("Rechnungssteller: "+s.sellerName()); result.add("Rechnungsempfänger: "+s.buyerName());
                                result.add("Gesamtleistung"); result.add("Netto: "+formatAmount(s.netAmount(),s)); result.add("Umsatzsteuer: "+formatAmount(s.taxAmount(),s)); result.add("Brutto: "+formatAmount(s.grossAmount(),s));
                                result.add("Tatsächlich erhaltene Zahlungen");
                                // Payments and allocations are numbered from 1 in list order. A
                                // month such as "2024-03" is shown as "03.2024" with a note that
                                // no exact day was given. A rate "19.5" is shown as "19,5 %", and
                                // category O has no rate suffix.
                                for (int i=0;i<s.payments().size();i++) { var payment=s.payments().get(i); result.add("Zahlung "+(i+1)); if (payment.invoiceNumber()!=null) result.add("Vorrechnung: "+payment.invoiceNumber()); if (payment.invoiceDate()!=null) result.add("Datum der Vorrechnung: "+formatDate(payment.invoiceDate())); if (payment.paymentDate()!=null) result.add("Zahlungseingang: "+formatDate(payment.paymentDate())); if (payment.paymentMonth()!=null) result.add("Zahlungseingang (Kalendermonat): "+parseYearMonth(payment.paymentMonth()).format(DateTimeFormatter.ofPattern("MM.uuuu"))+" – genauer Tag im Original nicht angegeben."); if (payment.receiptReference()!=null) result.add("Zahlungsbeleg: "+payment.receiptReference()); for (int a=0;a<payment.allocations().size();a++) { var al=payment.allocations().get(a); result.add("Steueranteil "+(a+1)+": "+al.vatCategory()+(al.vatRate()==null?"":" / "+al.vatRate().replace('.',',')+" %")); result.add("Netto: "+formatAmount(al.netAmount(),s)+" | Steuer: "+formatAmount(al.taxAmount(),s)+" | Brutto: "+formatAmount(al.grossAmount(),s)); if (al.exemptionReason()!=null) result.add("Steuerhinweis: "+al.exemptionReason()); if (al.exemptionReasonCode()!=null) result.add("Befreiungscode: "+al.exemptionReasonCode()); } }
                                result.add("Abrechnung"); result.add("Erhaltene Zahlungen (brutto): "+formatAmount(s.prepaidAmount(),s));
                                // Sums net and tax over every allocation of every payment. Since
                                // all amounts have scale 2, the totals also print with two
                                // decimals.
                                BigDecimal originalNet=BigDecimal.ZERO,originalTax=BigDecimal.ZERO; for (var payment : s.payments()) for (var allocation : payment.allocations()) { originalNet=originalNet.add(new BigDecimal(allocation.netAmount())); originalTax=originalTax.add(new BigDecimal(allocation.taxAmount())); }
                                // Deductions are shown negated. A net total of 50.00 prints as
                                // "-50,00", and a zero total prints as "0,00".
                                result.add("Abzug vereinnahmter Teilentgelte (netto): "+formatAmount(originalNet.negate().toPlainString(),s)); result.add("Abzug Umsatzsteuer auf Teilentgelte: "+formatAmount(originalTax.negate().toPlainString(),s));
                                // Remaining net and tax are the statement totals minus the
                                // allocation sums, e.g. 100.00 − 50.00 = 50.00 net. Normalising at
                                // the end also flattens any line breaks inside user text, so each
                                // entry becomes one logical line.
                                BigDecimal remainingNet=new BigDecimal(s.netAmount()).subtract(originalNet),remainingTax=new BigDecimal(s.taxAmount()).subtract(originalTax); result.add("Verbleibendes Entgelt (netto): "+formatAmount(remainingNet.toPlainString(),s)); result.add("Verbleibende Umsatzsteuer: "+formatAmount(remainingTax.toPlainString(),s)); if (s.roundingAmount()!=null) result.add("Zahlungsrundung: "+formatAmount(s.roundingAmount(),s)); result.add("Zahlbetrag: "+formatAmount(s.payableAmount(),s)); result.add("Die Aufstellung enthält bestätigte Zahlungsanteile. Fehlende Zahlungsdaten wurden nicht ergänzt."); return result.stream().map(PaymentStatementPdf::normalizeWhitespace).toList();
        }
        /**
         * Reparses the ISO date and reformats it day-first, e.g. 2024-03-07 becomes 07.03.2024.
         */
        private static String formatDate(String value) { return parseDate(value).format(DateTimeFormatter.ofPattern("dd.MM.uuuu")); }
        /**
         * Only swaps the decimal point for a comma and appends the currency code. No thousands
         * separators are added, so 1234.50 in EUR shows as "1234,50 EUR".
         */
        private static String formatAmount(String value,PaymentStatementModels.Statement s) { return value.replace('.',',')+" "+s.currency(); }
        /**
         * Keeps one open content stream and a vertical cursor in PDF points measured from the
         * bottom. startPage closes the previous stream before opening the next, and close ends the
         * last one. Each page gets a band from y 796 to 842, a footer with the page count, which
         * is 1 on the first page since it is read after addPage, and a rule at y 44 from x 44 to
         * 551. Writing starts at y 773. writeLine moves a heading to a new page when the cursor is
         * below 104, so it does not sit alone at the bottom, and adds a 10-point gap. Each wrapped
         * row needs the cursor at 58 or more and consumes 14 points, with 3 more after each
         * logical line. For example, a heading at 773 draws at 763 and leaves the cursor at 746.
         * wrapText measures glyph widths as units × size / 1000 against 507 points, the width
         * between the margins. It breaks at the last space, carrying the remainder to the next
         * row, or breaks mid-word when no space exists, and spaces at the start of a row are
         * skipped.
         */
        private static final class PageWriter implements AutoCloseable { private final PDDocument document; private final PDType0Font font; private PDPageContentStream contentStream; private float cursorY; PageWriter(PDDocument document,PDType0Font font){this.document=document;this.font=font;startPage();} @SneakyThrows private void startPage(){ if(contentStream!=null) contentStream.close(); PDPage page=new PDPage(PDRectangle.A4); document.addPage(page); contentStream=new PDPageContentStream(document,page); contentStream.setNonStrokingColor(headerColor); contentStream.addRect(0,796,PDRectangle.A4.getWidth(),46); contentStream.fill(); drawText("Zahlungsaufstellung",44,812,15,Color.WHITE); drawText("BRIRINOR · Seite "+document.getNumberOfPages(),44,24,8,Color.GRAY); contentStream.setStrokingColor(Color.LIGHT_GRAY); contentStream.moveTo(44,44); contentStream.lineTo(551,44); contentStream.stroke(); cursorY=773; } @SneakyThrows private void drawText(String value,float x,float y,float size,Color color){contentStream.setNonStrokingColor(color);contentStream.beginText();contentStream.setFont(font,size);contentStream.newLineAtOffset(x,y);contentStream.showText(value);contentStream.endText();} void writeLine(String value){ boolean heading=Set.of("Gesamtleistung","Tatsächlich erhaltene Zahlungen","Abrechnung").contains(value) || value.matches("Zahlung [0-9]+"); float size=heading?11:10; if(heading){ if(cursorY<104) startPage(); cursorY-=10; } for(String line:wrapText(value,size)){ if(cursorY<58) startPage(); drawText(line,44,cursorY,size,heading?headerColor:Color.DARK_GRAY); cursorY-=14; } cursorY-=3; } @SneakyThrows private List<String> wrapText(String value,float size){ List<String> lines=new ArrayList<>(); StringBuilder line=new StringBuilder(); float width=0; int lastSpace=-1; for(int codePoint:value.codePoints().toArray()){ String token=new String(Character.toChars(codePoint)); float tokenWidth=font.getStringWidth(token)*size/1000f; while(width+tokenWidth>507 && line.length()>0){ if(lastSpace>=0){ lines.add(line.substring(0,lastSpace)); String rest=line.substring(lastSpace+1); line=new StringBuilder(rest); width=font.getStringWidth(rest)*size/1000f; } else { lines.add(line.toString()); line.setLength(0); width=0; } lastSpace=-1; } if(codePoint==' ' && line.length()==0) continue; if(codePoint==' ') lastSpace=line.length(); line.appendCodePoint(codePoint); width+=tokenWidth; } if(!line.isEmpty()) lines.add(line.toString()); return lines; } @SneakyThrows @Override public void close() { if(contentStream!=null) contentStream.close(); } } }
