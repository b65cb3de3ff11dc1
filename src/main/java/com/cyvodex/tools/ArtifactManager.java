package com.cyvodex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactDescriptorException;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transport.file.FileTransporterFactory;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.eclipse.aether.version.Version;

/** Class ArtifactManager is used to retrieve artifacts from Maven Repositories
 *  using the Maven Aether resolver.
 */

@SuppressWarnings("deprecation")
public class ArtifactManager
{

    public final static String SOURCE_DIR = "src/main/objectscript";
    private RepositorySystem system;
    private DefaultRepositorySystemSession session;
    private RemoteRepository remoteRepository;
   
    /**
     * Constructor; sets up the repository system, a local repository
     * and the remote repository to resolve from
     * 
     * @param id
     * @param type
     * @param url
     * @param localRepoDir
     */
    public ArtifactManager(String id, String type, String url, String localRepoDir)
    {
        // The connector factory and both transporters must be registered before getService, so the
        // remote url may be a file or an http(s) location.
        DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
        locator.addService( RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class );
        locator.addService( TransporterFactory.class, FileTransporterFactory.class );
        locator.addService( TransporterFactory.class, HttpTransporterFactory.class );
        
        system = locator.getService( RepositorySystem.class );
  
        // Every request needs the session's local repository manager. Resolved files are cached
        // under localRepoDir and served from there.
        session = MavenRepositorySystemUtils.newSession();
        LocalRepository localRepo = new LocalRepository( localRepoDir );
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session,localRepo));
        // This is the only remote repository, and every request in this class is pointed at it.
        remoteRepository = new RemoteRepository.Builder( id, type, url ).build();
    }
    
    /**
     * method resolveArtifact will attempt to resolve a give maven artifact via the remote repo
     * 
     * optionally extract source from artifact and unzips to artifact location, specifically SOURCE_DIR 
     * 
     * @param coords 
     * @param extractSource 
     * @return path of resolved artifact
     * @throws ArtifactResolutionException
     */
    public String resolveArtifact(
         String coords,          //expected format is  groupId:artifactId:versionString
      boolean extractSource 
    ) throws ArtifactResolutionException, IOException {

        Artifact artifact = new DefaultArtifact( coords );

        ArtifactRequest artifactRequest = new ArtifactRequest();
        artifactRequest.setArtifact( artifact );
        // Each request gets its own mutable list holding just the configured remote.
        artifactRequest.setRepositories(new ArrayList<>(Collections.singletonList(remoteRepository)));

        ArtifactResult artifactResult = system.resolveArtifact( session, artifactRequest );

        // The request's artifact carries no file. Only the artifact in the result points at the
        // downloaded jar in the local repository.
        artifact = artifactResult.getArtifact();
        File jarFile = artifact.getFile(); 
        if(extractSource) {
          // Source lands next to the jar and keeps its jar path, e.g. <jar
          // dir>/src/main/objectscript/...
          extractSource(jarFile,SOURCE_DIR,jarFile.getParent());
        }

        return jarFile.getAbsolutePath();
    }

    /**
     * method getAvailableVersions
     * 
     * @param coords 
     * @return a list of the versions accessible in the remote repo for the groupId:artifactId coordinates   
     * @throws VersionRangeResolutionException
     */
    public List<String> getAvailableVersions(String coords) throws VersionRangeResolutionException{
        // ":[0,)" is a range from 0 with no upper bound, so "g:a" becomes "g:a:[0,)" and every
        // published version matches. Here coords must be only groupId:artifactId.
        Artifact artifact = new DefaultArtifact( coords+":[0,)");

        VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact( artifact );
        rangeRequest.setRepositories(new ArrayList<>(Collections.singletonList(remoteRepository)));

        VersionRangeResult rangeResult = system.resolveVersionRange( session, rangeRequest );

        List<Version> versions =  rangeResult.getVersions();
        ArrayList<String> avs = new ArrayList<>();
        for (Version v: versions) {
            avs.add(v.toString());
        }
        return avs;
    }
	
	/**
     * method getHighestVersion
     * 
     * @param coords 
     * @return the highest version available in the remote repo, null if there is none
     * @throws VersionRangeResolutionException
     */
    public String getHighestVersion(String coords) throws VersionRangeResolutionException{
        // This uses the same open range as getAvailableVersions, so the highest of all published
        // versions is chosen.
        Artifact artifact = new DefaultArtifact( coords+":[0,)");

        VersionRangeRequest rangeRequest = new VersionRangeRequest();
        rangeRequest.setArtifact( artifact );
        rangeRequest.setRepositories(new ArrayList<>(Collections.singletonList(remoteRepository)));

        VersionRangeResult rangeResult = system.resolveVersionRange( session, rangeRequest );

        Version highestVersion =  rangeResult.getHighestVersion();
        return (highestVersion == null) ? null : highestVersion.toString();
    }

    /**
     * method getDirectDependencies
     * 
     * @param coords
     * @return list of direct dependencies of the artifact, if any
     * @throws ArtifactDescriptorException
     */
    public List<String> getDirectDependencies(String coords) throws ArtifactDescriptorException {

        Artifact artifact = new DefaultArtifact( coords );

        ArtifactDescriptorRequest descriptorRequest = new ArtifactDescriptorRequest();
        descriptorRequest.setArtifact( artifact );
        descriptorRequest.setRepositories(new ArrayList<>(Collections.singletonList(remoteRepository)));

        // Only the artifact's own descriptor is read, so transitive dependencies are not listed.
        ArtifactDescriptorResult descriptorResult = system.readArtifactDescriptor( session, descriptorRequest );

        ArrayList<String> dependencies = new ArrayList<>();
        for( Dependency dependency : descriptorResult.getDependencies() )
        {
            dependencies.add(dependency.toString());
        }
        
        return dependencies;
    }

  /**
   * method extractSource from jarFile
   * copies all entries below sourceDir into destDir
   * 
   * @param jarFile
   * @param sourceDir
   * @param destDir
   * @throws IOException
   */
  public static void extractSource(File jarFile, String sourceDir, String destDir) throws IOException {
    JarFile jar = new JarFile(jarFile);
    Enumeration<JarEntry> enu = jar.entries();
    while(enu.hasMoreElements()) {
      // get a jar entry
      JarEntry je = enu.nextElement();
      // This is a plain string prefix test on the full entry name, and the entry keeps that full
      // path under destDir.
      if(je.getName().startsWith(sourceDir))
      {
        File fl = new File(destDir, je.getName());
        // skip entries that would be written outside destDir
        if(!fl.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator))
        {
          continue;
        }
        if(!fl.exists())
        {
          // Missing parent directories are created before the output stream opens the file.
          fl.getParentFile().mkdirs();
        }
        // Directory entries write nothing. Only their parent directories get created above.
        if(je.isDirectory())
        {
          continue;
        }
        // get the input stream
        InputStream is = jar.getInputStream(je);
        FileOutputStream fo = new FileOutputStream(fl);
        while(is.available()>0)
        {
          fo.write(is.read());
        }
        fo.close();
        is.close();
      }
    }
    jar.close();
  }

}
