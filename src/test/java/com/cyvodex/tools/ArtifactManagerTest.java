/*
 * Tests ArtifactManager against a Maven-style repository built on disk, and CodeLoader's artifact
 * path against a local HTTP server that serves the same folder. Before each test, makeRepository
 * writes two versions of com.example:demo, a metadata file listing them, and a manager that
 * resolves from that folder into a local cache under dir/local. Each demo jar holds the same class
 * at two paths, so the tests can check which path gets extracted or loaded.
 */
package com.cyvodex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvodex.jdbc.IRISConnection;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactManagerTest {

  @TempDir
  Path dir;
  /**
   * Root of the repository: a group's dots become folders, as in
   * com/example/demo/1.0/demo-1.0.pom.
   */
  Path repo;
  ArtifactManager manager;

  /** A repository with two versions of com.example:demo, which depends on com.example:base:2.0. */
  @BeforeEach
  void makeRepository() throws Exception {
    repo = dir.resolve("repo");
    Path demo = repo.resolve("com/example/demo");
    for (String version : List.of("1.0", "1.1")) {
      // Both POMs declare a compile-scope dependency on com.example:base:2.0, whose files are
      // never written; listsDirectDependencies reads the declaration only.
      CodeLoaderTest.write(demo.resolve(version + "/demo-" + version + ".pom"), "<project><modelVersion>4.0.0</modelVersion>"
        + "<groupId>com.example</groupId><artifactId>demo</artifactId><version>" + version + "</version><dependencies>"
        + "<dependency><groupId>com.example</groupId><artifactId>base</artifactId><version>2.0</version></dependency>"
        + "</dependencies></project>");
      // The class sits under objectscript/ and under src/main/objectscript/, so the tests can tell
      // which copy is extracted or loaded.
      CodeLoaderTest.jar(demo.resolve(version + "/demo-" + version + ".jar"),
        "objectscript/demo/A.cls", CodeLoaderTest.cls("demo.A"), "src/main/objectscript/demo/A.cls", CodeLoaderTest.cls("demo.A"));
    }
    // These are the two versions that listsVersionsAndTheHighest expects to get back, in this
    // order.
    CodeLoaderTest.write(demo.resolve("maven-metadata.xml"), "<metadata><groupId>com.example</groupId><artifactId>demo</artifactId>"
      + "<versioning><versions><version>1.0</version><version>1.1</version></versions></versioning></metadata>");
    // The repository is given as a file: URI, so resolution here needs no network; the fourth
    // argument is the local folder that resolved jars are copied into, as the path checked in
    // resolvesAJarAndExtractsItsSource shows.
    manager = new ArtifactManager("test", "default", repo.toUri().toString(), dir.resolve("local").toString());
  }

  @Test
  void resolvesAJarAndExtractsItsSource() throws Exception {
    // The second argument asks for the jar's source to be extracted next to it.
    Path jar = Paths.get(manager.resolveArtifact("com.example:demo:1.0", true));
    assertEquals(dir.resolve("local/com/example/demo/1.0/demo-1.0.jar"), jar);
    assertEquals(CodeLoaderTest.cls("demo.A"), Files.readString(jar.resolveSibling("src/main/objectscript/demo/A.cls")));
    // The objectscript/ copy of the class must not be extracted, so only the src/main/objectscript
    // tree is kept.
    assertFalse(Files.exists(jar.resolveSibling("objectscript")));
  }

  @Test
  void listsVersionsAndTheHighest() throws Exception {
    assertEquals(List.of("1.0", "1.1"), manager.getAvailableVersions("com.example:demo"));
    assertEquals("1.1", manager.getHighestVersion("com.example:demo"));
    // An artifact with no versions gives null rather than an exception.
    assertNull(manager.getHighestVersion("com.example:none"));
  }

  @Test
  void listsDirectDependencies() throws Exception {
    // The expected form is group:artifact:extension:version followed by the scope; jar and compile
    // are the defaults, because the POM names neither.
    assertEquals(List.of("com.example:base:jar:2.0 (compile)"), manager.getDirectDependencies("com.example:demo:1.1"));
  }

  @Test
  void codeLoaderResolvesOverHttpThenLoadsAndCopies() throws Exception {
    // Port 0 lets the system pick a free port, which is read back when the repository URL is built
    // below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Path file = repo.resolve(exchange.getRequestURI().getPath().substring(1));
      if (Files.isRegularFile(file)) {
        byte[] body = Files.readAllBytes(file);
        // A HEAD request is answered with length -1, meaning no body, so a client can check that a
        // file exists without downloading it.
        exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
        exchange.getResponseBody().write(body);
      } else {
        // An unknown path gets 404, which the resolver must take as the file being absent.
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    try {
      CodeLoader loader = new CodeLoader(new IRISConnection(dir.resolve("server").toString()));
      List<String> log = new ArrayList<>();
      // The log lines are collected instead of printed, so the one line that the resolve step
      // writes can be compared exactly.
      loader.logger = log::add;
      String jar = loader.resolveArtifact("com.example:demo:1.1", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      assertEquals(List.of("[INFO]: artifact copied to " + jar), log);
      // Of the jar's two copies of demo.A, only one is loaded, so the result holds a single entry.
      assertEquals(1, loader.load(Paths.get(jar)).size());
      assertEquals(List.of("demo.A"), loader.compile(true));
      // The copy keeps the jar's file name inside the server's Java library folder.
      loader.copyFile(jar, loader.getJavaLibDir());
      assertTrue(Files.exists(Paths.get(loader.getJavaLibDir(), "demo-1.1.jar")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void missingCoordinatesAndEntriesOutsideTheDestinationAreRefused() throws Exception {
    // Version 9.9 is in neither the repository nor its metadata.
    assertThrows(ArtifactResolutionException.class, () -> manager.resolveArtifact("com.example:demo:9.9", false));
    // The bad entry climbs out of the destination: from out/dest/src/main/objectscript, four ".."
    // steps lead to out, so it would land at out/evil.cls.
    Path jar = CodeLoaderTest.jar(dir.resolve("evil.jar"), "src/main/objectscript/../../../../evil.cls", "x", "src/main/objectscript/ok.cls", "y");
    ArtifactManager.extractSource(jar.toFile(), ArtifactManager.SOURCE_DIR, dir.resolve("out/dest").toString());
    // The refused entry must not stop the extraction: the entry after it still arrives under the
    // destination.
    assertFalse(Files.exists(dir.resolve("out/evil.cls")));
    assertEquals("y", Files.readString(dir.resolve("out/dest/src/main/objectscript/ok.cls")));
  }
}
