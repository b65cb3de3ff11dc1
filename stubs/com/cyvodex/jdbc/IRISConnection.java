/*
 * Stand-in for the database server's JDBC connection, for builds and tests where neither the
 * server nor its driver can be had. The stand-in server runs in this process; its files live in
 * a folder of this machine, and this object holds its state.
 */
package com.cyvodex.jdbc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IRISConnection {

	final Path directory;
	final Map<String, String> classes = new HashMap<>(); // class name -> its source text
	final Map<Long, Set<String>> loaded = new HashMap<>(); // loader handle -> classes it loaded
	long lastHandle = 0;

	/**
	 * @param directory the folder that the stand-in server keeps its files in
	 */
	public IRISConnection(String directory) {
		this.directory = Paths.get(directory).toAbsolutePath();
	}

	Set<String> loadedUnder(long handle) {
		return loaded.computeIfAbsent(handle, h -> new LinkedHashSet<>());
	}
}
