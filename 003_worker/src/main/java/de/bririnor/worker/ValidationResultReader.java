package de.bririnor.worker;

/** Reads the JSON report of the ZUGFeRD validator. */
final class ValidationResultReader {
  private ValidationResultReader() {}

  static boolean isValidReport(String report) {
    return false;
  }

  static String buildFailureMessage(String report) {
    return "Die erzeugte E-Rechnung hat die Prüfung nicht bestanden.";
  }
}
