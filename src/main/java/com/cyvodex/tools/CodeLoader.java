package com.cyvodex.tools;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.aether.resolution.ArtifactResolutionException;

/**
 * Class CodeLoader
 * 
 * This CodeLoader loads ObjectScript code into IRIS over a JDBC connection.
 * 
 * CodeLoader sends source streams to its encapsulated
 * bootstrap loader class (iristemp.bootstrap.Loader) which handles both
 * compile and load of ObjectScript into the active namespace.
 *  
 */
public class CodeLoader implements Closeable {
  
    /**
     * Chunk size for copyFile. It is kept equal to CodeStream.BUFFER_SIZE.
     */
    public final static int BUFFER_SIZE = CodeStream.BUFFER_SIZE;
    public final static String BOOTSTRAP_LOADER = "iristemp.bootstrap.Loader"; //classname defined in bootstrap.xml code package
    public final static String SOURCE_FORMAT_UDL = "udl";
    /**
     * Folder inside a jar that load reads from when no archivePath is given.
     */
    public final static String JAR_SOURCE_PATH = "objectscript/";
	  
    IRISConnection connection;
    IRIS iris;
    long handle;
    public Logger logger;
  
    /**
     * CodeLoader constructor method
     * 
     * @param connection
     * @throws SQLException General exception
     */
    public CodeLoader(IRISConnection connection)
      throws SQLException
    {
        this.connection = connection;
 
        // All server calls made by this object go through this IRIS instance over the given
        // connection.
        iris = IRIS.createIRIS(connection);

        /*
         * load of bootstrap loader
         */
        iris.classMethodStatusCode("%SYSTEM.OBJ", "LoadStream", 
          new Object[] {getBootstrapLoader(),"ck-d"});

        /*
         * establish handle
         */
        handle = iris.classMethodLong(BOOTSTRAP_LOADER, "init"); 

        /*
         * set the default logger method (stdout therefore)
         */
        logger = (m) -> System.out.println(m);
    }
    
    /*
     * Logger interface and several required methods
     *   (one need only implement the logit method)
     */
    public static interface Logger {
      /**
       * Only logit has to be implemented. The level helpers format through log, e.g. error("x")
       * logs "[ERROR]: x".
       */
      void logit(String message);
      default void log(String level, String entry){logit(String.format("[%s]: %s",level,entry));}
      default void error(String entry){log("ERROR",entry);}
      default void info(String entry){log("INFO",entry);}
      default void warning(String entry){log("WARNING",entry);}
    }
    
  /**
   * compile .. will invoke (Bootstrap) Loader 'compile' method (using key)
   * 
   * @param keepSource
   * @return ArrayList<String>
   */
  public ArrayList<String> compile(
    boolean keepSource
  ) {
    // keepSource only switches between "k-d" and "-d". A status other than ok raises a
    // RuntimeException carrying the server response as JSON.
    IRISObject response = (IRISObject) iris.classMethodObject(BOOTSTRAP_LOADER, "compile", handle, (keepSource)?"k-d":"-d");
    if (!response.getString("status").equalsIgnoreCase("ok")) {
      throw new RuntimeException((String) response.invoke("%ToJSON"));
    }
    // The list is null when the response holds no "compiled" array.
    return compileResultAsList((IRISObject) response.getObject("compiled"));
  }  
    
  /**
   * resolveArtifact
   *
   * Resolves artifact from coordinate system:   (groupId:artifactId:version)
   * 
   * @param coords 
   * @param repository
   * @return fileName of resolved artifact
   * @throws IOException ArtifactResolutionException 
   */
  public String resolveArtifact(String coords,String repository) throws IOException,ArtifactResolutionException {
    
    String resolvedFileName = null;

    //
    // set local repository
    //
    String tmpdir = CodeLoader.getTempDirectory("artifact");

    //
    // create new ArtifactManager instance
    //
   
    String id = "";
    String type = "default";
    ArtifactManager mgr = new ArtifactManager(id,type,repository,tmpdir);
    // Nothing is extracted here. The caller only gets the path of the jar.
    resolvedFileName =  mgr.resolveArtifact(coords,false);
    logger.info(String.format("artifact copied to %s",resolvedFileName));
    
    return resolvedFileName;	
  }   

  /**
   * load(Path path) method provides a default 'load' method
   * using a null format and loads 'objectscript' source in jarArtifact(s)
   * 
   * @param path
   * @return ArrayList<IRISObject>
   * @throws IOException URISyntaxException
   * @throws InterruptedException 
   */
  public ArrayList<IRISObject> load(Path path) throws IOException,URISyntaxException, InterruptedException {
    // A null format means each file's format comes from its extension. A null archivePath makes
    // jars read from JAR_SOURCE_PATH.
    return load(path,null,null); 
  }

  /**
   * load(Path path, String format) method provides a secondary 'load' method
   * using a null archivePath
   * 
   * @param path  
   * @param format
   * @return ArrayList<IRISObject>
   * @throws IOException URISyntaxException
   * @throws InterruptedException 
   */
  public ArrayList<IRISObject> load(Path path,String format) throws IOException,InterruptedException,URISyntaxException {
    
    return load(path,format,null); 
  }
  
  /**
   * load(Path path, String format, String archivePath) provides main 'load' method
   * 
   * @param path  
   * @param format
   * @param  archivePath
   * @return ArrayList<IRISObject>
   * @throws IOException
   */
  public ArrayList<IRISObject> load(Path path,String format, String archivePath) throws IOException {

    ArrayList<IRISObject> loadResults = new ArrayList<IRISObject>();
    
    if (Files.exists(path)) {
      
      /*
       * if directory (recursively) load
       */
      if (Files.isDirectory(path)) {
        // Directories are walked recursively, and each file found goes back through load.
        loadResults = loadDir(path, format); 
      }

      else if (getExtension(path.toString()).equalsIgnoreCase("jar")) {
        /*
         * load jar artifact relative to some path
         * default path it is "objectscript/"
         */
        if (archivePath == null){
          archivePath = JAR_SOURCE_PATH;
        }
       loadResults = loadJar(path.toString(),format,archivePath); 
      }
      
      else {
        /*
         * otherwise handle as a single file load
         * - first, determine format
         */
        if (format == null || format.isEmpty()) {
          // The format comes from the extension. An unrecognised extension gives "".
          format = getFormat(path.toString());
        }       

        /* the file is read as UTF-8 lines and sent to the Bootstrap Loader as a CodeStream
         */
        InputStream is = Files.newInputStream(path);
        try (is) {
          // Failures while loading a single file are logged, not thrown, and the caller then gets
          // an empty list.
          loadResults = load(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines(),format);

          for (IRISObject loadResult : loadResults) {
            // Each result is tagged with the bare file name, which logLoadResult looks for to
            // print what was loaded.
            loadResult.invoke("%Set", "file",path.getFileName().toString());
          }
        } catch (Exception e) {     
          logger.error("load(): Exception caught attempting to load "+path.toString()+", "+e.getMessage());
        }
      }
    }
    else {logger.info("path does not exist: "+path.toString());}
    // A missing path gives an empty list. A jar whose archivePath is absent gives null.
    return loadResults;
  }

  /**
   * load method via string; invokes (encapsulated) Bootstrap Loader
   * 
   * default format is "udl"
   * 
   * @param source  
   * @return ArrayList<IRISObject>
   */
  public ArrayList<IRISObject> load(List<String> source) {
    return load(source.stream(),CodeLoader.SOURCE_FORMAT_UDL);
  }
  
  /**
   * main load method via string stream; invokes (encapsulated) Bootstrap Loader
   * 
   * @param source
   * @param format
   * @return ArrayList<IRISObject>
   */
  public ArrayList<IRISObject> load(Stream<String> source, String format)  {

    /* 
     * instantiates CodeStream and sends to Loader
     */
    CodeStream stream = new CodeStream(source);

    // A status other than ok throws with the server response as JSON, so results from this method
    // always carry an ok status.
    IRISObject response = (IRISObject) iris.classMethodObject(BOOTSTRAP_LOADER, "load", handle, stream, "-d", format );

    if (!response.getString("status").equalsIgnoreCase("ok")) {
      throw new RuntimeException((String) response.invoke("%ToJSON"));
    }
    
    ArrayList<IRISObject> results = new ArrayList<>();
    // The server answers a load with one response, so this list always has exactly one element.
    results.add(response);
    return results;
  }

  /**
   * getBootstrapLoader 'injects' the bootstrap IRISObject class definition
   * (in the form of a stream)
   * 
   * @return CodeStream
   */
  private CodeStream getBootstrapLoader() {
    // use the classloader to find "bootstrap.xml"
    InputStream source = CodeLoader.class.getClassLoader().getResourceAsStream("bootstrap.xml");
    // build a UTF8 capable BufferedReader from stream and return CodeStream (as character),
    // which closes the reader once it has read the lines
    BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
    return new CodeStream(reader.lines().onClose(() -> {
      try {
        reader.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }), false);
  }
  
  /**
   * loadDir
   * 
   * @param path
   * @param format
   * @return ArrayList<IRISObject>
   * @throws IOException
   */

  private ArrayList<IRISObject> loadDir(Path path,String format) throws IOException {
    
    ArrayList<IRISObject> loadResults = new ArrayList<IRISObject>(); 
    
    // Jars found inside a directory are opened as archives through load. Interrupted and URI
    // errors are printed and the walk continues.
    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
            if (!Files.isDirectory(file)) {
              try {
                // a jar without the archive path gives null, and adds nothing
                ArrayList<IRISObject> results = load(file,format);
                if (results != null) {
                  loadResults.addAll(results);
                }
              } catch (InterruptedException | URISyntaxException e) {
                e.printStackTrace();
              }
            }
            return FileVisitResult.CONTINUE;
          }
        });
    return loadResults;
  }
  
  /**
   * loadJar
   * 
   * @param source the jar source (optionally relative to archivePath)
   * @param format applicable format for or load (.cls)
   * @param archivePath  from where in the jar to access 
   * @return ArrayList<IRISObject>, null if the path is missing or loading failed
   * @throws IOException
   */
  private ArrayList<IRISObject> loadJar(String source,String format, String archivePath) throws IOException {

    Path jarPath = Paths.get(source).toAbsolutePath();
    // The "jar:" scheme opens the archive with the zip file system. With an empty env the jar must
    // already exist, and a second open of the same jar before close fails.
    URI jarFileUri = URI.create("jar:" + jarPath.toUri());
    System.out.println(jarFileUri.toString());
    Map<String, String> env = new HashMap<>(); 
    FileSystem fs = FileSystems.newFileSystem(jarFileUri, env);
    try {
      Path objectScriptPath = fs.getPath(archivePath);
      return loadDir(objectScriptPath, format);
    } catch (NoSuchFileException e) {} 
      catch (Exception e) {
        e.printStackTrace();
        logger.error(e.getMessage());
    } finally {
      // The file system stays open until loadDir has finished, because paths into it stop working
      // once it is closed.
      fs.close();
    }
    return null;
  }
 
  /**
   * getJavaLibDir via bootstrap loader
   * 
   * @return jar library directory path
   */
  public String getJavaLibDir() {
    return iris.classMethodString(BOOTSTRAP_LOADER, "javaLibDir");
  }

  /* **************** */
  
  /* COPY Method */
  
  /* **************** */
  
/**
 * copyFile 
 * 
 * @param source
 * @param destDir  
 * @throws IOException
 */
  public void copyFile(String source,String destDir) throws IOException {
    // get the inputstream
    //
    Path filePath = Paths.get(source);
    String fileName = filePath.getFileName().toString();
    
    FileInputStream inputStream = new FileInputStream(filePath.toFile());  
    // The destination name is resolved by the server, so destDir is a server path while source is
    // read locally.
    String normalizedFileName = iris.classMethodString("%File", "NormalizeFilename", fileName, destDir);
    
    // open an outputstream
    //
    IRISObject outputStream = (IRISObject) iris.classMethodObject("%FileBinaryStream", "%New");
    outputStream.invokeStatusCode("LinkToFile",normalizedFileName);
    
    final byte[] buffer = new byte[BUFFER_SIZE];
    int len;
    while ((len = inputStream.read(buffer)) > 0) {
      // Full buffers are sent as they are. The final partial read is copied to an exact-length
      // array so that stale bytes are not written. For example, 150000 bytes go out as 64000,
      // 64000 and 22000.
      if(len==BUFFER_SIZE) {
        outputStream.invoke("Write", buffer);
      }
      else {
        final byte[] b = new byte[len];
        System.arraycopy(buffer,0,b,0,len);
        outputStream.invoke("Write", b);
      }
    }
    // The stream is saved before it is closed.
    outputStream.invokeStatusCode("%Save");
    outputStream.invokeStatusCode("%Close");
    inputStream.close();
    logger.info(fileName+" copied to "+normalizedFileName);
  }
  
  /* **************** */
  
    /* HELPER Methods */
    
    /* **************** */
    
  private String getFormat(String filename) {
      
    String format;
      
    // getExtension lowercases, so "X.CLS" also matches "cls".
    switch(getExtension(filename)) {
         case "xml":
           format = "xml";
           break;
         case "cls":
             format = SOURCE_FORMAT_UDL;
             break;
         case "csp":
             format = "csp";
             break;
         case "cdl":
             format = "cdl";
             break;
         default:
             format = "";
        }
      
    return format;  
    }
  
  /**
   * logLoadResult
   * formats logLoad output  
   * 
   * @param loadResults
   */
  public void logLoadResult(ArrayList<IRISObject> loadResults){
    // A null or empty list both log "Nothing to load".
    if (loadResults != null && loadResults.size() > 0) {
      for (IRISObject loadResult : loadResults) {
        String status = loadResult.invokeString("%Get", "status");
        if (! status.equalsIgnoreCase("ok")) {
          logger.error("Error loading source");
          logger.info((String) loadResult.invoke("%ToJSON"));
          }
          else if (loadResult.invokeBoolean("%IsDefined", "file")) {
              String file = loadResult.invokeString("%Get", "file");
              logger.info(String.format("loading file '%s'",file));
              IRISObject loaded = (IRISObject) loadResult.invokeObject("%Get", "loaded");
              long size = loaded.invokeLong("%Size");
              // loaded is indexed from 0 to %Size-1.
              for (long ptr = 0; ptr < size; ptr++) {
                  String irisClass = loaded.invokeString("%Get", ptr);
                  logger.info(irisClass);
              }
          }
      }
    }
    else {
      logger.info("Nothing to load");
    }        
  }
  
  /**
   * logCompileResult
   * formats compiled ArrayList of Strings  
   * 
   * @param compileResults
   */
  public void logCompileResult(ArrayList<String> compileResults){
 
    if (compileResults != null &&  compileResults.size() > 0) {
      logger.info("Compiled: ");
      for (String irisClass : compileResults) {
        logger.info(irisClass);
      }
    }
    else {
      logger.info("Nothing to compile");
    }
  }
 
  /**
   * compileResultAsList - converts json array to ArrayList<String>
   * @param array
   * @return ArrayList<String>, null if array is null
   * 
   */
  private ArrayList<String> compileResultAsList(IRISObject array){
    // A null array is passed through as null, not as an empty list.
    ArrayList<String> compiled = null;
    if (array != null) {
        compiled = new ArrayList<String>();
        long size = array.invokeLong("%Size");
        for (long ptr = 0; ptr < size; ptr++) {
            String irisClass = array.invokeString("%Get", ptr);
            compiled.add(irisClass);
        }
    }
    return compiled;
  }
  /**
   * close the innocuous object
   */
  @Override
  public void close()
  {
  }

  public static String getExtension(String filename) {
      String ext = "";
      if (filename != null && ! filename.isEmpty()) {
          // The split is at the last dot in the whole string. For example, "a.b.CLS" gives "cls",
          // no dot gives "", and "dir.x/file" gives "x/file".
          int ptr = filename.lastIndexOf(".");
          if (ptr != -1) {
              ext = filename.substring(ptr + 1).toLowerCase(Locale.ROOT);
          }
      }
      return ext;
  }

  public static String getTempDirectory(String prefix) throws IOException {
    Path tempPath = Files.createTempDirectory("artifacts");
    File tempFile = tempPath.toFile();
    tempFile.deleteOnExit();
    return tempFile.getAbsolutePath();
  }
}
