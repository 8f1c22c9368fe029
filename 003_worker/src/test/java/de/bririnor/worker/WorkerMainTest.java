package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The protocol as a caller sees it; the test runner is not the installed application. */
class WorkerMainTest {
  private static final String APPROVAL = "Der PDF-Worker benötigt eine gültige Freigabe für diesen Vorgang.";
  private static final String LAUNCH = "Der PDF-Worker wurde nicht von der installierten Anwendung gestartet.";

  static List<String> run(String... lines) {
    var in = System.in;
    var out = System.out;
    var buffer = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
      System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
      WorkerMain.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return buffer.toString(StandardCharsets.UTF_8).lines().toList();
  }

  private static String error(String message) {
    return "{\"ok\":false,\"version\":\"1\",\"errorCode\":\"WRK-EINV-001\",\"message\":\"" + message + "\"}";
  }

  @Test
  void pingAnswersOkAndBlankLinesGetNoAnswer() {
    assertEquals(List.of("{\"ok\":true,\"version\":\"1\"}"), run("", "{\"version\":\"1\",\"action\":\"ping\"}", " "));
  }

  @Test
  void authorizeCallerRefusesACallerOutsideTheInstallation() {
    assertEquals(List.of(error(LAUNCH)), run("{\"version\":\"1\",\"action\":\"authorize-caller\"}"));
  }

  @Test
  void exportChallengeRefusesACallerOutsideTheInstallation() {
    assertEquals(List.of(error(LAUNCH)), run("{\"version\":\"1\",\"action\":\"export-challenge\"}"));
  }

  @Test
  void exportPermitWithoutChallengeIsRefused() {
    assertEquals(List.of(error(APPROVAL)),
        run("{\"version\":\"1\",\"action\":\"export-permit\",\"permit\":{\"payload\":\"e30=\",\"signature\":\"AA==\"}}"));
  }

  @Test
  void generateWithoutPermitIsRefused() {
    assertEquals(List.of(error(APPROVAL), error(APPROVAL)),
        run("{\"version\":\"1\",\"action\":\"generate-zugferd\",\"inputPdf\":\"in.pdf\",\"outputPdf\":\"out.pdf\","
            + "\"inputSha256\":\"" + "0".repeat(64) + "\"}",
            "{\"version\":\"1\",\"action\":\"generate-payment-statement\",\"outputPdf\":\"x.pdf\"}"));
  }

  @Test
  void unknownActionWrongVersionAndBadJsonGetTheErrorLine() {
    assertEquals(List.of(error("Unsupported worker action."), error("Unsupported worker protocol version."),
        error("Unsupported worker protocol version."), error("Die E-Rechnung konnte im lokalen Worker nicht erzeugt werden.")),
        run("{\"version\":\"1\",\"action\":\"print\"}", "{\"version\":\"2\",\"action\":\"ping\"}",
            "{\"action\":\"ping\"}", "{\"version\":"));
  }
}
