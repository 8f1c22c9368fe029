/*
 * Reads the JSON report of the ZUGFeRD validator. A report counts as valid only when it parses as
 * the validator's object, says valid, lists no error or fatal finding, and shows that the invoice
 * XML (and for a PDF the PDF itself) was checked. The failure message is shown to the user and is
 * built inside the worker's error handling, so it never throws.
 */
package de.bririnor.worker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/** Gives a second opinion on a validator report and turns a failed one into a German sentence. */
final class ValidationResultReader {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String FAILED = "Die erzeugte E-Rechnung hat die Prüfung nicht bestanden";
  /** At most this many findings are named in a failure message. */
  private static final int MAX_FINDINGS = 3;
  private static final int MAX_LENGTH = 500;

  private ValidationResultReader() {}

  static boolean isValidReport(String report) {
    try {
      JsonNode root = read(report);
      if (root == null || !root.path("valid").isBoolean() || !root.path("valid").booleanValue()
          || !root.path("xmlChecked").booleanValue() || !root.path("messages").isArray()) {
        return false;
      }
      var kind = root.path("kind").asText();
      if ("pdf".equals(kind)) {
        if (!root.path("pdfChecked").booleanValue()) return false;
      } else if (!"xml".equals(kind)) {
        return false;
      }
      return errors(root).isEmpty();
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Null or unreadable text, or a report without error findings, gives the fixed sentence; otherwise
   * the first findings (rule and text) follow it, cut to a length fit for a message box.
   */
  static String buildFailureMessage(String report) {
    try {
      JsonNode root = read(report);
      if (root == null) return FAILED + ".";
      List<String> findings = new ArrayList<>();
      for (JsonNode message : errors(root)) {
        if (findings.size() == MAX_FINDINGS) break;
        findings.add(message.path("rule").asText() + ": " + message.path("text").asText());
      }
      if (findings.isEmpty()) return FAILED + ".";
      var text = FAILED + ": " + String.join("; ", findings);
      if (text.length() > MAX_LENGTH - 1) text = text.substring(0, MAX_LENGTH - 2) + "…";
      return text.endsWith(".") || text.endsWith("…") ? text : text + ".";
    } catch (Exception error) {
      return FAILED + ".";
    }
  }

  /** The report as an object, or null when it is none. */
  private static JsonNode read(String report) throws Exception {
    if (report == null) return null;
    JsonNode root = MAPPER.readTree(report);
    return root != null && root.isObject() ? root : null;
  }

  /** The error and fatal findings; warnings do not count. */
  private static List<JsonNode> errors(JsonNode root) {
    List<JsonNode> errors = new ArrayList<>();
    for (JsonNode message : root.path("messages")) {
      var severity = message.path("severity").asText();
      if ("error".equals(severity) || "fatal".equals(severity)) errors.add(message);
    }
    return errors;
  }
}
