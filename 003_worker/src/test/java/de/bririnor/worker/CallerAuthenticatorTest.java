/*
 * Checks which launcher paths CallerAuthenticator.isTrustedLaunch accepts for a jar at
 * app/lib/worker.jar. With the flag set, a file beside the jar or in the folder above passes. A
 * file in another folder fails, and so do a link, a null path and a file that does not exist. A
 * false flag makes even the launcher beside the jar fail.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallerAuthenticatorTest {
  @TempDir
  Path root;

  @Test
  void launcherMustRunFromTheJarFolderOrTheFolderAbove() throws Exception {
    var app = Files.createDirectories(root.resolve("app"));
    var jar = Files.createFile(Files.createDirectories(app.resolve("lib")).resolve("worker.jar"));
    var beside = Files.createFile(app.resolve("lib/launcher"));
    var above = Files.createFile(app.resolve("launcher"));
    var outside = Files.createFile(Files.createDirectories(root.resolve("other")).resolve("shell"));
    // The link itself lies in the app folder, yet the test expects it to fail because its target
    // lies outside.
    var link = Files.createSymbolicLink(app.resolve("shell"), outside);

    assertTrue(CallerAuthenticator.isTrustedLaunch(true, beside, jar));
    assertTrue(CallerAuthenticator.isTrustedLaunch(true, above, jar));
    assertFalse(CallerAuthenticator.isTrustedLaunch(true, outside, jar));
    assertFalse(CallerAuthenticator.isTrustedLaunch(true, link, jar));
    assertFalse(CallerAuthenticator.isTrustedLaunch(false, beside, jar));
    assertFalse(CallerAuthenticator.isTrustedLaunch(true, null, jar));
    assertFalse(CallerAuthenticator.isTrustedLaunch(true, app.resolve("lib/gone"), jar));
  }
}
