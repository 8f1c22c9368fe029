/*
 * Checks ValidationResultReader's verdict and failure message against hand-built reports. It then
 * runs validate-input through the worker for a PDF holding no invoice XML and for a file that does
 * not exist.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationResultReaderTest {
  private static final String FIXED = "Die erzeugte E-Rechnung hat die Prüfung nicht bestanden.";

  /**
   * Builds a report in the validator's shape, with xmlChecked always true. Messages are joined
   * text placed inside the array. Nothing is escaped, so arguments must not contain quotes.
   */
  private static String report(boolean valid, String kind, boolean pdfChecked, String messages) {
    return "{\"valid\":" + valid + ",\"kind\":\"" + kind + "\",\"pdfChecked\":" + pdfChecked
        + ",\"xmlChecked\":true,\"profile\":null,\"messages\":[" + messages + "]}";
  }

  private static String message(String severity, String rule, String text) {
    return "{\"severity\":\"" + severity + "\",\"rule\":\"" + rule + "\",\"text\":\"" + text + "\"}";
  }

  @Test
  void acceptsOnlyACompletelyCheckedReportWithoutErrors() {
    var warning = message("warning", "XSD", "w");
    assertTrue(ValidationResultReader.isValidReport(report(true, "pdf", true, warning)));
    assertTrue(ValidationResultReader.isValidReport(report(true, "xml", false, "")));
    assertFalse(ValidationResultReader.isValidReport(report(false, "xml", false, "")));
    assertFalse(ValidationResultReader.isValidReport(report(true, "pdf", false, "")));
    // Only xmlChecked is turned off, by editing the JSON text, since the builder always writes it
    // as true.
    assertFalse(ValidationResultReader.isValidReport(report(true, "xml", false, "").replace("\"xmlChecked\":true", "\"xmlChecked\":false")));
    assertFalse(ValidationResultReader.isValidReport(report(true, "xml", false, message("fatal", "XML", "x"))));
    assertFalse(ValidationResultReader.isValidReport(report(true, "txt", false, "")));
    // Each of these is either no text, text that is not a JSON object, or a report whose valid is
    // the string "true" rather than a boolean.
    for (var garbage : new String[] {null, "", "{", "[]", "true", "{\"valid\":\"true\"}"}) {
      assertFalse(ValidationResultReader.isValidReport(garbage), String.valueOf(garbage));
    }
  }

  @Test
  void failureMessageNamesTheFirstErrorsAndNeverThrows() {
    var many = String.join(",", message("warning", "XSD", "w"), message("error", "BR-CO-15", "a"),
        message("error", "BR-CO-16", "b"), message("fatal", "PDF", "c"), message("error", "BR-CO-10", "d"));
    // The warning is skipped, and only the first three of the four error or fatal findings are
    // named. BR-CO-10 is dropped, and a period closes the text.
    assertEquals("Die erzeugte E-Rechnung hat die Prüfung nicht bestanden: BR-CO-15: a; BR-CO-16: b; PDF: c.",
        ValidationResultReader.buildFailureMessage(report(false, "pdf", true, many)));
    var longText = ValidationResultReader.buildFailureMessage(
        report(false, "xml", false, message("error", "XSD", "x".repeat(2000))));
    // A 2000-character finding exceeds the limit, so the text is cut and ends with the ellipsis
    // instead of a period.
    assertTrue(longText.length() < 500 && longText.endsWith("…"), longText);
    // A report without findings gives the fixed sentence, just as text that is no report does.
    for (var garbage : new String[] {null, "", "{", "[1]", report(false, "xml", false, "")}) {
      assertEquals(FIXED, ValidationResultReader.buildFailureMessage(garbage));
    }
  }

  /** validate-input through the worker: a PDF without invoice XML, and a path that is no file. */
  @Test
  void validateInputAnswersTheReportOrTheFileError(@TempDir Path dir) throws Exception {
    var pdf = dir.resolve("plain.pdf");
    try (var document = new PDDocument()) {
      document.addPage(new PDPage());
      document.save(pdf.toFile());
    }
    var request = "{\"version\":\"1\",\"action\":\"validate-input\",\"inputPath\":%s}";
    var mapper = new ObjectMapper();
    var lines = WorkerMainTest.run(request.formatted(mapper.writeValueAsString(pdf.toString())),
        request.formatted(mapper.writeValueAsString(dir.resolve("missing.pdf").toString())));
    // One answer line comes back per request, in order. The first is ok with valid false; the
    // second is the file error.
    var answer = mapper.readTree(lines.get(0));
    assertTrue(answer.get("ok").asBoolean());
    assertFalse(answer.get("valid").asBoolean());
    // The report arrives as a JSON string inside the answer, so it is parsed a second time.
    var report = mapper.readTree(answer.get("report").asText());
    assertEquals("PDF", report.at("/messages/0/rule").asText());
    assertEquals("{\"ok\":false,\"version\":\"1\",\"errorCode\":\"WRK-EINV-001\",\"message\":\"Invalid input file or size.\"}",
        lines.get(1));
  }
}
