// Stand-in for the NetClient application that the bootstrap launches; not the real client.
// Prints how it was started, then exits with the code in ./exit-code (deleting it), else 0.
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInClient {
  public static void main(String[] args) throws Exception {
    System.out.println("StandInClient classpath=" + System.getProperty("java.class.path")
        + " jre.name=" + System.getProperty("jre.name")
        + " platform=" + System.getProperty("platform")
        + " swt.library.path=" + System.getProperty("swt.library.path"));
    Path exitCodeFile = Paths.get("exit-code");
    int exitCode = 0;
    if (Files.exists(exitCodeFile)) {
      exitCode = Integer.parseInt(new String(Files.readAllBytes(exitCodeFile), "UTF-8").trim());
      Files.delete(exitCodeFile);
    }
    System.exit(exitCode);
  }
}
