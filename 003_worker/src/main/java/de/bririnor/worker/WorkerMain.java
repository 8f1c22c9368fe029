/*
 * Runs a JSON protocol over standard input and output, one request per line. Every non-blank line
 * gets exactly one JSON response line, except export-permit, which gets none when it succeeds. The
 * version field is checked before anything else, and then the action picks a branch. Ping,
 * authorize-caller and validate-input answer directly. The two generate actions go through the
 * shared ExportApproval session, which export-challenge and export-permit feed on earlier lines.
 * Any exception inside a branch replaces the partial response with a fixed error shape whose
 * message errorMessage chooses, and the loop then reads the next line.
 */
package de.bririnor.worker;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.ixletia.validator.ZUGFeRDValidator;

public final class WorkerMain {
  /**
   * Every request must carry exactly this value, and every response echoes it, error responses
   * included.
   */
  public static final String PROTOCOL_VERSION = "1";

  private WorkerMain() {}

  @SneakyThrows
  public static void main(String[] args) {
    var mapper = createMapper();
    var generator = new InvoicePdfGenerator();
    // This session is created once and shared by all lines of the loop, so whatever challenge and
    // permit state it keeps carries over to later generate requests.
    var exportSession = new ExportApproval.ExportSession();
    // The writer has autoflush on, so each println reaches the caller at once instead of waiting
    // in a buffer.
    try (var reader = new BufferedReader(
            new InputStreamReader(System.in, StandardCharsets.UTF_8));
        var writer = new PrintWriter(System.out, true, StandardCharsets.UTF_8)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines are skipped without any response, so they do not count as requests.
        if (line.isBlank()) continue;
        // Insertion order is kept, so the keys are serialized in the order they are put, with ok
        // and version first.
        Map<String, Object> response = new LinkedHashMap<>();
        try {
          JsonNode requestTree = mapper.readTree(line);
          // path().asText() yields an empty string for a missing field, so a request without a
          // version fails the same way as one with a wrong version.
          if (!PROTOCOL_VERSION.equals(requestTree.path("version").asText())) {
            throw new IllegalArgumentException("Unsupported worker protocol version.");
          }
          var action = requestTree.path("action").asText();
          if ("export-challenge".equals(action)) {
            CallerAuthenticator.verifyLaunch();
            response.put("ok", true);
            response.put("version", PROTOCOL_VERSION);
            response.put("challenge", exportSession.newChallenge());
          } else {
            if ("export-permit".equals(action)) {
              // The continue skips the println, so an accepted permit is not answered. If
              // attachApproval throws, the catch still produces an error line.
              exportSession.attachApproval(requestTree.path("permit"));
              continue;
            }
            if ("ping".equals(action)) {
              response.put("ok", true);
              response.put("version", PROTOCOL_VERSION);
            } else if ("authorize-caller".equals(requestTree.path("action").asText())) {
              CallerAuthenticator.verifyLaunch();
              response.put("ok", true);
              response.put("version", PROTOCOL_VERSION);
            } else if ("validate-input".equals(requestTree.path("action").asText())) {
                var inputFile = Path.of(requestTree.path("inputPath").asText());
                if (!Files.isRegularFile(inputFile)) {
                  throw new IllegalArgumentException("Invalid input file or size.");
                }
                // The limit is 50 × 1024 × 1024 = 52,428,800 bytes; a larger file is rejected
                // before the validator reads it.
                if (Files.size(inputFile) > 50L * 1024 * 1024) {
                  throw new IllegalArgumentException("Invalid input file or size.");
                }
                var validator = new ZUGFeRDValidator();
                var reportJson = validator.validate(inputFile.toString());
                response.put("ok", true);
                response.put("version", PROTOCOL_VERSION);
                // A file counts as valid only when the validator and ValidationResultReader both
                // accept it. The full report is returned either way.
                response.put("valid",
                    validator.wasCompletelyValid() && ValidationResultReader.isValidReport(reportJson));
                response.put("report", reportJson);
            } else if ("generate-zugferd".equals(action)) {
                // The session receives the action and the raw line and returns the parsed request
                // together with its approval. Generation starts only if this call returns
                // normally.
                var approved = exportSession.execute(
                    action, line, WorkerModels.WorkerRequest.class);
                var request = approved.value();
                generator.generate(request, approved.approval());
                response.put("ok", true);
                response.put("version", PROTOCOL_VERSION);
                response.put("outputPdf", request.outputPdf());
            } else if ("generate-payment-statement".equals(action)) {
                var approved = exportSession.execute(
                    action, line,
                    de.bririnor.worker.PaymentStatementModels.Request.class);
                var request = approved.value();
                new de.bririnor.worker.PaymentStatementPdf()
                    .generateTracked(request, approved.approval());
                response.put("ok", true);
                response.put("version", PROTOCOL_VERSION);
                response.put("outputPdf", request.outputPdf());
            } else {
              throw new IllegalArgumentException("Unsupported worker action.");
            }
          }
        } catch (Exception error) {
          // Clearing drops any keys put before the failure, so an error response never mixes
          // success fields with the error code.
          response.clear();
          response.put("ok", false);
          response.put("version", PROTOCOL_VERSION);
          response.put("errorCode", "WRK-EINV-001");
          response.put("message", errorMessage(error));
        }
        // This line is outside the try, so a serialization failure is rethrown by @SneakyThrows
        // and ends main.
        writer.println(mapper.writeValueAsString(response));
      }
    }
  }

  /**
   * USE_BIG_DECIMAL_FOR_FLOATS makes Jackson read JSON decimals as BigDecimal rather than double
   * when it reads into untyped nodes, so an amount like 19.99 keeps its exact digits.
   */
  static ObjectMapper createMapper() {
    return new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
  }

  /**
   * The checks run in order: a generation failure gets a built failure message, a denied file
   * access gets a fixed hint, and an IllegalArgumentException (NumberFormatException included)
   * passes its own message through. Every other exception gets one generic text.
   */
  private static String errorMessage(Exception error) {
    if (error instanceof InvoicePdfGenerator.GenerationException generationError) {
      return ValidationResultReader.buildFailureMessage(generationError.message);
    }
    if (error instanceof AccessDeniedException) {
      return "Der Export konnte eine Datei nicht öffnen oder schreiben. Bitte Zugriffsrechte und Speicherort prüfen.";
    }
    if (error instanceof IllegalArgumentException) {
      return error.getMessage();
    }
    return "Die E-Rechnung konnte im lokalen Worker nicht erzeugt werden.";
  }
}
