package de.bririnor.worker;

/** Placeholder until the e-invoice generator is written; it refuses every request. */
final class InvoicePdfGenerator {
  InvoicePdfGenerator() {}

  void generate(WorkerModels.WorkerRequest request, ExportApproval approval) throws Exception {
    throw new IllegalArgumentException("Die E-Rechnung kann derzeit nicht erzeugt werden.");
  }

  static final class GenerationException extends Exception {
    final String message;

    GenerationException(String report) {
      super(report);
      this.message = report;
    }
  }
}
