package com.cyvodex.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeLoaderTest {

  @TempDir
  Path dir;
  IRISConnection connection;
  CodeLoader loader;
  /**
   * JUnit creates a new instance for each test, so the log starts empty every time.
   */
  final List<String> log = new ArrayList<>();

  @BeforeEach
  void open() throws Exception {
    connection = new IRISConnection(dir.resolve("server").toString());
    loader = new CodeLoader(connection);
    loader.logger = log::add;
  }

  static String cls(String name) {
    // A minimal class whose braces balance, so it compiles; its name is the only part that
    // changes.
    return "Class " + name + " Extends %RegisteredObject\n{\nClassMethod Hi() As %Integer { Quit 1 }\n}\n";
  }

  static Path write(Path file, String text) throws IOException {
    // Missing parent folders are created, so callers can pass nested paths such as src/sub/B.xml.
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /** Writes a jar of name and text pairs. */
  static Path jar(Path file, String... entries) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
      // The arguments alternate between an entry name and its text, so the count must be even, or
      // entries[i + 1] runs past the end.
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  @Test
  void opensWithAHandleOfItsOwn() throws Exception {
    // A second loader on the same connection gets a handle of its own.
    CodeLoader other = new CodeLoader(connection);
    assertNotEquals(loader.handle, other.handle);
    loader.load(List.of(cls("demo.Mine").split("\n")));
    // The class loaded through the first loader is not compiled by the second, because each
    // compile only takes the classes loaded under its own handle.
    assertEquals(List.of(), other.compile(true));
  }

  @Test
  void loadsAFileAndCompilesIt() throws Exception {
    loader.logLoadResult(loader.load(write(dir.resolve("Demo.CLS"), cls("demo.Demo"))));
    loader.logCompileResult(loader.compile(true));
    // The load result is logged first: the file name, then each class. The compile result follows
    // as a "Compiled: " line and then one line per class.
    assertEquals(List.of("[INFO]: loading file 'Demo.CLS'", "[INFO]: demo.Demo",
      "[INFO]: Compiled: ", "[INFO]: demo.Demo"), log);
  }

  @Test
  void loadsAFolderRecursivelyAndLogsAFileOfUnknownExtension() throws Exception {
    write(dir.resolve("src/A.cls"), cls("demo.A"));
    write(dir.resolve("src/sub/B.xml"), "<Export><Class name=\"demo.B\"><Super>%RegisteredObject</Super></Class></Export>");
    write(dir.resolve("src/sub/notes.txt"), "not source");
    jar(dir.resolve("src/lib.jar"), "readme.txt", "no source");
    // Of the four files, only A.cls and B.xml yield results. The .txt file is logged as an error,
    // and the jar has no entries in a source folder.
    ArrayList<IRISObject> results = loader.load(dir.resolve("src"));
    assertEquals(2, results.size());
    assertTrue(log.get(0).startsWith("[ERROR]: load(): Exception caught attempting to load ") && log.get(0).contains("notes.txt"), log.get(0));
    // The order of the compiled names isn't fixed here, so the names are sorted before they are
    // compared.
    assertEquals(List.of("demo.A", "demo.B"), loader.compile(false).stream().sorted().toList());
  }

  @Test
  void aLoadedFileIsClosed() throws Exception {
    Path file = write(dir.resolve("A.cls"), cls("demo.A"));
    loader.load(file);
    // /proc/self/fd lists this process's open descriptors, a Linux-only check. Counting starts
    // after a first load, so anything opened once and kept open isn't counted.
    int open = new File("/proc/self/fd").list().length;
    loader.load(file);
    assertEquals(open, new File("/proc/self/fd").list().length);
  }

  @Test
  void aLongLineIsSentAndASourceThatFailsRaises() throws Exception {
    // The trailing 0xff byte isn't valid UTF-8, so reading the file's lines fails partway through.
    Path bad = write(dir.resolve("Bad.cls"), cls("demo.Bad") + "/// " + "x".repeat(9000) + "\n");
    Files.write(bad, new byte[] {(byte) 0xff}, StandardOpenOption.APPEND);
    // The timeout turns a hang while sending a line longer than one buffer into a test failure.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      // This line is BUFFER_SIZE plus four characters long, so it can't fit in one buffer.
      loader.load(List.of("Class demo.Long Extends %RegisteredObject", "{", "/// " + "x".repeat(CodeStream.BUFFER_SIZE), "}"));
      assertEquals(List.of("demo.Long"), loader.compile(true));
      // Files.lines reports bad input as an UncheckedIOException when the stream is read, and that
      // exception is a RuntimeException.
      assertThrows(RuntimeException.class, () -> loader.load(Files.lines(bad), "udl"));
    });
  }

  @Test
  void loadsTheSourceFolderOfAJar() throws Exception {
    Path jar = jar(dir.resolve("demo.jar"), "objectscript/demo/A.cls", cls("demo.A"), "other/B.cls", cls("demo.B"));
    loader.logLoadResult(loader.load(jar));
    // The third argument picks the folder inside the jar to load from; by default only
    // objectscript/ is read, so B.cls is skipped above.
    loader.logLoadResult(loader.load(jar, null, "other/"));
    // Only the last segment of each entry's path is logged as the file name.
    assertEquals(List.of("[INFO]: loading file 'A.cls'", "[INFO]: demo.A", "[INFO]: loading file 'B.cls'", "[INFO]: demo.B"), log);
  }

  @Test
  void loadsLinesOfSource() {
    // A list of lines is loaded as UDL. The name of the first class defined is found at index 0 of
    // the result's "loaded" array.
    IRISObject udl = loader.load(List.of(cls("demo.Lines").split("\n"))).get(0);
    IRISObject xml = loader.load(Stream.of("<Export>", "<Class name=\"demo.Xml\">", "</Class>", "</Export>"), "xml").get(0);
    assertEquals("demo.Lines", ((IRISObject) udl.invokeObject("%Get", "loaded")).invokeString("%Get", 0L));
    assertEquals("demo.Xml", ((IRISObject) xml.invokeObject("%Get", "loaded")).invokeString("%Get", 0L));
    assertEquals(List.of("demo.Lines", "demo.Xml"), loader.compile(true));
  }

  @Test
  void aClassThatFailsToCompileRaisesTheServersResponse() {
    // The class leaves a brace open, so it can't compile.
    loader.load(List.of("Class demo.Broken", "{", "ClassMethod Hi() {"));
    RuntimeException e = assertThrows(RuntimeException.class, () -> loader.compile(true));
    // The exception's message is the server's JSON response, which names the failing class.
    assertTrue(e.getMessage().startsWith("{\"status\":\"error\"") && e.getMessage().contains("demo.Broken"), e.getMessage());
  }

  @Test
  void copiesAFileIntoTheJavaLibraryFolderInChunks() throws Exception {
    // The random bytes are seeded, so a run can be repeated, and any lost, repeated or reordered
    // chunk shows up in the byte comparison.
    byte[] bytes = new byte[150000];
    new Random(7).nextBytes(bytes);
    Path source = dir.resolve("lib.jar");
    Files.write(source, bytes);
    loader.copyFile(source.toString(), loader.getJavaLibDir());
    Path copy = Paths.get(loader.getJavaLibDir(), "lib.jar");
    assertArrayEquals(bytes, Files.readAllBytes(copy));
    assertEquals(List.of("[INFO]: lib.jar copied to " + copy), log);
  }

  @Test
  void harmlessMistakesAreLogged() throws Exception {
    // A missing path gives an empty list and an INFO line, not an exception.
    assertEquals(List.of(), loader.load(dir.resolve("missing.cls")));
    // A null load result is logged as "Nothing to load"; an empty compile result is logged as
    // "Nothing to compile".
    loader.logLoadResult(null);
    loader.logCompileResult(loader.compile(true));
    assertEquals(List.of("[INFO]: path does not exist: " + dir.resolve("missing.cls"), "[INFO]: Nothing to load", "[INFO]: Nothing to compile"), log);
    // An empty format name is refused with an exception.
    assertThrows(RuntimeException.class, () -> loader.load(Stream.of(cls("demo.A")), ""));
  }
}
