/*
 * Checks that the worker was started by the installed application. The process that launched the
 * worker must still be running, and its executable must lie in the worker's installation folder:
 * the folder holding the worker's jar, or the folder above it. Paths are compared after resolving
 * links, so a link placed in the folder does not lend its place to an outside program. There is no
 * key, setting or switch; every call checks anew, and any failure to find out refuses.
 */
package de.bririnor.worker;

import java.nio.file.Path;

final class CallerAuthenticator {
  private CallerAuthenticator() {}

  static void verifyLaunch() {
    boolean accepted;
    try {
      var parent = ProcessHandle.current().parent();
      accepted = parent.isPresent() && isTrustedLaunch(parent.get().isAlive(),
          parent.get().info().command().map(Path::of).orElse(null),
          Path.of(CallerAuthenticator.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    } catch (Exception error) {
      accepted = false;
    }
    if (!accepted) {
      throw new IllegalArgumentException(
          "Der PDF-Worker wurde nicht von der installierten Anwendung gestartet.");
    }
  }

  /**
   * The decision alone: workerLocation is the worker's jar (or its classes folder), whose parent
   * is the installation folder. Missing facts and unreadable paths refuse.
   */
  static boolean isTrustedLaunch(boolean parentAlive, Path executable, Path workerLocation) {
    if (!parentAlive || executable == null || workerLocation == null) return false;
    try {
      var program = executable.toRealPath();
      var installation = workerLocation.toRealPath().getParent();
      if (installation == null) return false;
      var above = installation.getParent();
      return program.startsWith(installation) || (above != null && program.startsWith(above));
    } catch (Exception error) {
      return false;
    }
  }
}
