/*
 * Runs the bootstrap main class in a child JVM against an install that the script lays out in a
 * temporary folder, then checks the jars copied into the user lib directory and the text the
 * process printed. Each test goes through launch, which passes the platform, user lib and original
 * Java directories as system properties, puts the stubs directory first on PATH, and captures all
 * output in bootstrap.out. StandInClient takes its exit status from the exit-code file in the
 * working directory, so writeExitCode must run before the start it is meant to affect.
 */
package com.meltalor.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the bootstrap as the installed app does, on a stand-in install laid out by stubs/install.sh. */
public class LaunchUsingConfigJarTest {

  /**
   * The JRE running the tests is both the java that starts the bootstrap and orig.java.dir, which
   * is why it appears as the fallback executable.
   */
  private static final String JAVA_HOME = System.getProperty("java.home");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;
  private File origLib;
  private File userLib;

  @Before
  public void install() throws Exception {
    dir = tmp.getRoot();
    // The script path is relative, so tests must run from the project root; a non-zero script exit
    // fails setup before any test body runs.
    assertEquals(0, new ProcessBuilder("bash", "stubs/install.sh", dir.getPath()).inheritIO().start().waitFor());
    origLib = new File(dir, "NetClient.app/Contents/Resources/Java/lib");
    userLib = new File(dir, "user/lib");
  }

  @Test
  public void firstStartCopiesLibsAndRunsClientWithFallbackJre() throws Exception {
    String out = start("macosx");

    assertTrue(new File(userLib, "netclient.jar").isFile());
    assertTrue(new File(userLib, "swt-cocoa.jar").isFile());
    assertTrue(new File(userLib, "NetClientConfig.jar").isFile());
    assertFalse(new File(userLib, "bootstrap").exists());
    assertTrue(out, out.contains("Unable to locate java executable in user library JRE directory: "
        + new File(userLib, "jre-macosx")));
    assertTrue(out, out.contains("Using JRE executable at " + new File(JAVA_HOME, "bin/java")));
    assertTrue(out, out.contains("-Xmx128m, -Dapple.awt.application.name=NetClient, -Djre.name=jre-macosx"));
    // The expected classpath ends with a path separator right after swt-cocoa.jar, and the SWT
    // native path is the native directory next to the original lib.
    assertTrue(out, out.contains("StandInClient classpath=" + new File(userLib, "netclient.jar") + File.pathSeparator
        + new File(userLib, "swt-cocoa.jar") + File.pathSeparator + " jre.name=jre-macosx platform=macosx"
        + " swt.library.path=" + new File(origLib.getParentFile(), "native")));
    assertTrue(out, out.contains("App exited with result: 0"));
  }

  @Test
  public void laterStartCopiesOnlyAfterAppChangesAndPrefersUserJre() throws Exception {
    start("macosx");
    File userLibJar = new File(userLib, "swt-cocoa.jar");
    // Removing a copied jar shows whether a later start copies the libraries again.
    assertTrue(userLibJar.delete());

    assertFalse(start("macosx").contains("Copying config jar"));
    assertFalse(userLibJar.exists());

    File userJava = new File(userLib, "jre-macosx/bin/java");
    assertTrue(userJava.getParentFile().mkdirs());
    // A symlink to the real java gives the user JRE directory an executable to find.
    Files.createSymbolicLink(userJava.toPath(), Paths.get(JAVA_HOME, "bin", "java"));
    Path appDir = new File(dir, "NetClient.app").toPath();
    // Re-applying the bundle's current permissions changes no content, yet the next start is
    // expected to copy again.
    Files.setPosixFilePermissions(appDir, Files.getPosixFilePermissions(appDir));

    String out = start("macosx");
    assertTrue(out, out.contains("Copying config jar"));
    assertTrue(userLibJar.isFile());
    assertTrue(out, out.contains("Using JRE executable at " + userJava));
  }

  @Test
  public void restartOnWindowsStartsClientAgainAndLogs() throws Exception {
    // With 62, the first client run exits 62 and deletes the file, so the expected second run
    // exits 0; on Windows output goes to the log rather than bootstrap.out.
    writeExitCode("62");
    start("windows");

    String log = read(new File(userLib.getParentFile(), "logs/bootstrap.stdout.log"));
    assertFalse(new File(dir, "exit-code").exists());
    assertTrue(log, log.contains("StandInClient classpath=" + new File(userLib, "netclient.jar")));
    assertTrue(log, log.contains("App exited with result: 0"));
  }

  @Test
  public void restartOnMacOpensAppBundleAgain() throws Exception {
    writeExitCode("62");
    String out = start("macosx");

    assertTrue(out, out.contains("App exited with result: 62"));
    // The open command resolves from stubs first on PATH, and the expected argument is the
    // temporary root's parent.
    assertTrue(out, out.contains("open -n " + dir.getParent() + "\n"));
  }

  @Test
  public void missingPropertyOrUnknownExitCodeFails() throws Exception {
    assertTrue(launch("macosx", 1).contains("Property not set: orig.lib.dir"));

    writeExitCode("3");
    // Exit code 3 must make the bootstrap exit 1 without printing a result line.
    assertFalse(launch("macosx", 1, "-Dorig.lib.dir=" + origLib).contains("App exited with result"));
  }

  private String start(String platform) throws Exception {
    return launch(platform, 0, "-Dorig.lib.dir=" + origLib);
  }

  private String launch(String platform, int expectedExit, String... properties) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(JAVA_HOME, "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Dplatform=" + platform,
        "-Duser.lib.dir=" + userLib, "-Dorig.java.dir=" + JAVA_HOME));
    cmd.addAll(Arrays.asList(properties));
    cmd.add(LaunchUsingConfigJar.class.getName());
    File outFile = new File(dir, "bootstrap.out");
    // Merging stderr lets assertions search both streams, and the working directory makes the
    // relative exit-code file resolve inside dir.
    ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(outFile);
    builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    int exit = builder.start().waitFor();
    String out = read(outFile);
    // Passing the output as the message shows the whole log when the exit status differs.
    assertEquals(out, expectedExit, exit);
    return out;
  }

  private void writeExitCode(String code) throws IOException {
    Files.write(new File(dir, "exit-code").toPath(), code.getBytes("UTF-8"));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
