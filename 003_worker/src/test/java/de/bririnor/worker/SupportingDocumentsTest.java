/*
 * Checks that validateSupportingDocuments turns a missing list into an empty one, returns valid
 * attachments unchanged, and refuses each kind of bad attachment.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SupportingDocumentsTest {
  private static WorkerModels.SupportingDocumentDto document(String reference, String fileName, String mimeType,
      byte[] content) {
    // The second field is always "Anlage"; the cases vary only the reference, file name, MIME type
    // and content.
    return new WorkerModels.SupportingDocumentDto(reference, "Anlage", fileName, mimeType, content);
  }

  @Test
  void missingListMeansNoDocumentsAndValidOnesPass() {
    assertEquals(List.of(), SupportingDocuments.validateSupportingDocuments(null));
    var documents = List.of(document("A1", "a.pdf", "application/pdf", new byte[] {1}),
        document("A2", "b.csv", "text/csv", new byte[] {2}));
    assertEquals(documents, SupportingDocuments.validateSupportingDocuments(documents));
  }

  @Test
  void badDocumentsAreRefused() {
    var good = document("A1", "a.pdf", "application/pdf", new byte[] {1});
    // Each list breaks exactly one rule: a null entry, a repeated reference, a blank reference, a
    // parent path, a backslash, a disallowed MIME type, no MIME type, or empty content.
    // Arrays.asList is needed because List.of refuses null elements.
    for (var documents : List.of(
        Arrays.asList(good, null),
        List.of(good, document("A1", "b.pdf", "application/pdf", new byte[] {1})),
        List.of(document(" ", "a.pdf", "application/pdf", new byte[] {1})),
        List.of(document("A1", "../a.pdf", "application/pdf", new byte[] {1})),
        List.of(document("A1", "dir\\a.pdf", "application/pdf", new byte[] {1})),
        List.of(document("A1", "a.exe", "application/octet-stream", new byte[] {1})),
        List.of(document("A1", "a.pdf", null, new byte[] {1})),
        List.of(document("A1", "a.pdf", "application/pdf", new byte[0])))) {
      assertThrows(IllegalArgumentException.class,
          () -> SupportingDocuments.validateSupportingDocuments(documents), documents.toString());
    }
  }
}
