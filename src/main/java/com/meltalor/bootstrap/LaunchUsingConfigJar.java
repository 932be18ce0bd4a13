/*
 * Bootstraps an application: reads required directory paths from system properties, refreshes a
 * per-user copy of the library directory and config jar, then builds a java command from
 * properties inside that jar and runs it as a child process. The user copy is refreshed when the
 * jar is missing or, off Windows, when the install directory's ctime is newer than the jar's. The
 * child's exit code decides the next step: RESTART reruns main on Windows or reopens the install
 * with open -n elsewhere. On Windows all output first goes to log files beside the user library
 * directory.
 */
package com.meltalor.bootstrap;

import com.meltalor.ExitReturnCode;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class LaunchUsingConfigJar {

  /**
   * Set once at class load from the platform property, which later also selects platform keys in
   * the config jar.
   */
  private static final boolean IS_WINDOWS = System.getProperty("platform").toLowerCase().contains("windows");

  /**
   * REPLACE_EXISTING lets a refresh overwrite older user files; NOFOLLOW_LINKS copies symbolic
   * links as links rather than their targets.
   */
  private static final CopyOption[] COPY_ATTRIBS = new CopyOption[]{
      StandardCopyOption.REPLACE_EXISTING,
      StandardCopyOption.COPY_ATTRIBUTES,
      LinkOption.NOFOLLOW_LINKS
  };

  public static void main(String[] args) throws Exception {

    System.out.println("LaunchUsingConfigJar starting at " + new Date().toString());
    System.out.println("Java version: " + System.getProperty("java.version"));

    File origLibDir = getFileProperty("orig.lib.dir");
    File userLibDir = getFileProperty("user.lib.dir");
    File origJavaDir = getFileProperty("orig.java.dir");
    File bootstrapDir = new File(origLibDir, "bootstrap");

    if(IS_WINDOWS) {
      // Done early so the launcher's own messages and the child's pumped output land in
      // logs/bootstrap.stdout.log and logs/bootstrap.stderr.log next to userLibDir.
      redirectStandardOutputs(new File(userLibDir.getParentFile(), "logs"), "bootstrap.");
    }

    String platform = System.getProperty("platform", null);
    if (platform == null) {
      throw new IllegalArgumentException("Platform not set");
    }

    String configJarName = "NetClientConfig.jar";

    File origConfigJar = new File(bootstrapDir, configJarName);
    File userConfigJar = new File(userLibDir, configJarName);

    // Copy files to user dir if they are missing or older than the installed app
    userLibDir.mkdirs();
    // The || short-circuits, so the ctime comparison only runs once the user jar exists.
    if(!userConfigJar.exists() || macAppWasInstalledAfterUserConfigJarWasModified(origLibDir, userConfigJar)) {

      // The bootstrap subtree is excluded from the bulk copy; only the config jar from it is then
      // placed directly into userLibDir.
      copy(origLibDir, userLibDir, bootstrapDir);

      System.out.println("Copying config jar from: " + origConfigJar + " to: " + userConfigJar);
      Files.copy(origConfigJar.toPath(), userConfigJar.toPath(), COPY_ATTRIBS);
    }

    System.out.println("Config Jar: " + userConfigJar);

    // Get the properties file from the config jar
    ZipFile configZip = new ZipFile(userConfigJar);
    Properties prop = new Properties();
    try {
      ZipEntry entry = configZip.getEntry("netclient-config.properties");
      InputStream inStream = configZip.getInputStream(entry);
      prop.load(inStream);
    } finally {
      configZip.close();
    }

    String pathSep = System.getProperty("path.separator");
    // Keys carry the platform value as suffix, e.g. platform windows reads libs.windows,
    // jre.name.windows and vm.args.windows, while main.class is shared.
    String libArgs = prop.getProperty("libs." + platform);
    System.out.println("Libs: " + libArgs);

    String[] libs = libArgs.split(",");
    String jreName = prop.getProperty("jre.name." + platform);
    String vmArgs = prop.getProperty("vm.args." + platform);
    vmArgs = vmArgs + " -Djre.name=" + jreName + " -Dplatform=" + platform;
    String mainClass = prop.getProperty("main.class");

    StringBuffer classpathBuff = new StringBuffer();
    // Each entry resolves against userLibDir and is followed by a separator, e.g. a.jar,b.jar
    // under /u/lib gives /u/lib/a.jar:/u/lib/b.jar: on Unix.
    for (String lib : libs) {
      File libFile = new File(userLibDir, lib);
      classpathBuff.append(libFile.getPath());
      classpathBuff.append(pathSep);
    }

    // Look for Java in the JRE user directory,
    // but if failed fallback to the default JRE
    File userJavaDir = new File(userLibDir, jreName);
    File javaExec = findJavaExec(userJavaDir);
    if(javaExec == null) {
      System.err.println("Unable to locate java executable in user library JRE directory: " + userJavaDir.getAbsolutePath());
      System.err.println("Will use fallback JRE");
      javaExec = findJavaExec(origJavaDir);
    }

    System.out.println("Using JRE executable at " + javaExec.getAbsolutePath());

    CommandLine cmdLine = new CommandLine(javaExec);
    // vmArgs is split into separate arguments; false keeps commons-exec from adding its own quotes
    // around them.
    cmdLine.addArguments(vmArgs, false);

    // The native directory is a sibling of origLibDir, and the property is passed only when it
    // exists.
    File swtNativeDir = new File(origLibDir.getParentFile(), "native");
    if(swtNativeDir.isDirectory()) {
      cmdLine.addArgument("-Dswt.library.path=" + swtNativeDir.getAbsolutePath(), false);
    }

    cmdLine.addArgument("-classpath");
    cmdLine.addArgument(classpathBuff.toString(), false);
    cmdLine.addArgument(mainClass);

    System.out.println("Executing command: " + cmdLine.toString());
    DefaultExecutor executor = new DefaultExecutor();
    executor.setStreamHandler(new PumpStreamHandler(System.out, System.err));
    // Exit codes other than 0, 61 and 62 make execute throw instead of returning, so only these
    // values reach the restart check.
    executor.setExitValues(ExitReturnCode.AS_LIST);
    int exitValue = executor.execute(cmdLine);
    System.out.println("App exited with result: " + exitValue);

    if(exitValue == ExitReturnCode.RESTART) {
      // On Windows main is called again from the start, repeating the refresh, log redirection and
      // launch inside this same JVM.
      if(IS_WINDOWS) {
        // Relaunch ourselves
        main(args);
      }
      else {
        // We're on Mac OS X: spawn a new instance of the app bundle with "open -n"

        CommandLine reCmdLine = new CommandLine("open");
        reCmdLine.addArgument("-n", false);
        // The path six levels above origLibDir is opened as a new instance, e.g. /r/a/b/c/d/e/lib
        // gives /r.
        reCmdLine.addArgument(origLibDir.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParent(), false);

        System.out.println("Executing re-command: " + reCmdLine.toString());
        DefaultExecutor reExecutor = new DefaultExecutor();
        reExecutor.execute(reCmdLine);
        System.out.println("Finished executing re-command");
      }
    }
  }

  /**
   * Compares ctimes of the directory four levels above origLibDir, e.g. /r/a/b for
   * /r/a/b/c/d/e/lib, and the user jar; on Windows it is always false, so only a missing jar
   * triggers a copy there.
   */
  private static boolean macAppWasInstalledAfterUserConfigJarWasModified(File origLibDir, File userConfigJar) throws IOException {
    if(IS_WINDOWS) {
      return false;
    }

    File appDir = origLibDir.getParentFile().getParentFile().getParentFile().getParentFile();
    long appDirCTime = getCTime(appDir.toPath());
    long userConfigCTime = getCTime(userConfigJar.toPath());

    System.out.print("ctime of app dir: " + appDirCTime + ", user config jar: " + userConfigCTime);
    return appDirCTime > userConfigCTime;
  }

  private static long getCTime(Path path) throws IOException {
    // The unix attribute view exists only on Unix-like file systems, so this is reached only off
    // Windows.
    FileTime ctime = (FileTime) Files.getAttribute(path, "unix:ctime");
    return ctime.toMillis();
  }

  private static File findJavaExec(File jreDir) {
    if(jreDir.exists()) {
      final File binDir = new File(jreDir, "bin");
      String[] candidates = binDir.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // Matches java or javaw, optionally with .exe or .sh, e.g. java.exe and javaw.exe both
          // match; File.list gives no set order, so the first returned name is used.
          return dir.equals(binDir) && name.matches("java(w)?(\\.(exe|sh))?");
        }
      });

      System.out.printf("Found java executable candidates in %s: %s\n",
          jreDir.getAbsolutePath(), Arrays.toString(candidates));

      // candidates is null when bin is missing or unreadable, and null is then returned just as
      // for a missing jreDir.
      if (candidates != null && candidates.length > 0) {
        return new File(binDir, candidates[0]);
      }
    }
    return null;
  }

  private static void redirectStandardOutputs(File dir, String prefix) throws IOException {
    File fout = new File(dir, prefix + "stdout.log");
    File ferr = new File(dir, prefix + "stderr.log");

    // If the logs directory is absent and cannot be created, output stays on the console streams.
    if(!fout.getParentFile().exists() && !fout.getParentFile().mkdirs()) {
      System.err.println("Unable to redirect standard outputs");
      return;
    }

    System.err.println(String.format("Redirecting stdout to %s", fout.getAbsolutePath()));
    System.err.println(String.format("Redirecting stderr to %s", ferr.getAbsolutePath()));

    // PrintStream(File) truncates an existing log, so each run, including a Windows restart,
    // starts fresh files.
    PrintStream psout = new PrintStream(fout);
    PrintStream pserr = new PrintStream(ferr);

    System.setOut(psout);
    System.setErr(pserr);
  }

  private static void copy(File fromDir, File toDir, File exclDir) throws IOException {
    // Each entry is relativized against the source and resolved under the target, so userLibDir
    // receives the same layout as origLibDir.
    Files.walkFileTree(fromDir.toPath(), new CopyVisitor(fromDir.toPath(), toDir.toPath(), exclDir.toPath(), COPY_ATTRIBS));
  }

  private static File getFileProperty(String propertyName) {
    // A missing property stops the launch here with its name in the message, before any file work
    // starts.
    String result = System.getProperty(propertyName, null);
    if(result == null) {
      throw new IllegalArgumentException("Property not set: " + propertyName);
    }
    return new File(result);
  }
}
