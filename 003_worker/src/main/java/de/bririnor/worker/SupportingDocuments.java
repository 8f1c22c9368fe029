/*
 * Checks the documents attached to an invoice (BT-122 to BT-125) before they are used or written
 * into the invoice XML. A missing list means no attachments. Every attachment needs a unique
 * reference, a plain file name, a MIME type EN 16931 allows for attachments, and content.
 */
package de.bririnor.worker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SupportingDocuments {
  private static final Set<String> mimeTypes = Set.of("application/pdf", "image/png", "image/jpeg",
      "text/csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "application/vnd.oasis.opendocument.spreadsheet");

  private SupportingDocuments() {}

  static List<WorkerModels.SupportingDocumentDto> validateSupportingDocuments(
      List<WorkerModels.SupportingDocumentDto> documents) {
    if (documents == null) return List.of();
    Set<String> references = new HashSet<>();
    for (var document : documents) {
      if (document == null) throw new IllegalArgumentException("Anlage fehlt.");
      if (document.reference() == null || document.reference().isBlank()
          || !references.add(document.reference())) {
        throw new IllegalArgumentException("Anlage ohne eindeutige Kennung.");
      }
      var fileName = document.fileName();
      if (fileName == null || fileName.isBlank() || fileName.contains("/")
          || fileName.contains("\\") || fileName.contains("..")) {
        throw new IllegalArgumentException("Ungültiger Dateiname einer Anlage.");
      }
      if (document.mimeType() == null || !mimeTypes.contains(document.mimeType())) {
        throw new IllegalArgumentException("Dateityp der Anlage ist nicht zulässig.");
      }
      if (document.content() == null || document.content().length == 0) {
        throw new IllegalArgumentException("Anlage ohne Inhalt.");
      }
    }
    return documents;
  }
}
