/*
 * Stand-in for the driver's entry point to the server's class methods, for builds and tests where
 * the server and its driver can't be had. It runs, in this process, the server's part of each class
 * method that the project calls, on the state that its IRISConnection holds. Its whole compiler is
 * a check that each class's braces balance.
 */
package com.cyvodex.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All four classMethod calls run through call, which answers a fixed set of class methods in this
 * process instead of running them on a server, and throws for any other name. The Loader methods
 * answer only after LoadStream has stored a class of that name. Each init hands out the next
 * handle, and load records classes under that handle for compile to check.
 */
public class IRIS {

	private static final String LOADER = "iristemp.bootstrap.Loader";
	private static final Pattern XML_CLASS = Pattern.compile("<Class name=\"([^\"]+)\"");
	private static final Pattern UDL_CLASS = Pattern.compile("(?m)^Class\\s+([\\w.%]+)");
	private static final ObjectMapper mapper = new ObjectMapper();

	private final IRISConnection connection;

	private IRIS(IRISConnection connection) {
		this.connection = connection;
	}

	public static IRIS createIRIS(IRISConnection connection) throws SQLException {
		return new IRIS(connection);
	}

	public void classMethodStatusCode(String className, String methodName, Object... args) {
		call(className, methodName, args);
	}

	public Long classMethodLong(String className, String methodName, Object... args) {
		return (Long) call(className, methodName, args);
	}

	public Object classMethodObject(String className, String methodName, Object... args) {
		return call(className, methodName, args);
	}

	public String classMethodString(String className, String methodName, Object... args) {
		return (String) call(className, methodName, args);
	}

	private Object call(String className, String methodName, Object[] args) {
		switch (className + "." + methodName) {
			case "%SYSTEM.OBJ.LoadStream":
				if (define(read(args[0]), XML_CLASS).isEmpty()) {
					throw new RuntimeException("LoadStream: no class defined");
				}
				return null;
			case "%File.NormalizeFilename":
				return connection.directory.resolve((String) args[1]).resolve((String) args[0]).normalize().toString();
			case "%FileBinaryStream.%New":
				return new IRISObject(null);
		}
		if (!connection.classes.containsKey(className)) {
			throw new RuntimeException("class does not exist: " + className);
		}
		switch (className + "." + methodName) {
			case LOADER + ".init":
				return ++connection.lastHandle;
			case LOADER + ".load":
				return load((Long) args[0], read(args[1]), (String) args[3]);
			case LOADER + ".compile":
				return compile((Long) args[0]);
			case LOADER + ".javaLibDir":
				try {
					return Files.createDirectories(connection.directory.resolve("java/lib")).toString();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			default:
				throw new RuntimeException("method does not exist: " + className + "." + methodName);
		}
	}

	/**
	 * Reads a stream sent by the client as the server does: Read until AtEnd.
	 */
	private static String read(Object stream) {
		try {
			StringBuilder text = new StringBuilder();
			while (!stream.getClass().getField("AtEnd").getBoolean(stream)) {
				Object chunk = stream.getClass().getMethod("Read").invoke(stream);
				if (chunk != null) {
					text.append(chunk);
				}
			}
			return text.toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Defines each class that the pattern finds; a class's text runs up to the next one.
	 */
	private List<String> define(String text, Pattern pattern) {
		List<String> names = new ArrayList<>();
		Matcher matcher = pattern.matcher(text);
		boolean found = matcher.find();
		while (found) {
			String name = matcher.group(1);
			int start = matcher.start();
			found = matcher.find();
			connection.classes.put(name, text.substring(start, found ? matcher.start() : text.length()));
			names.add(name);
		}
		return names;
	}

	private IRISObject load(long handle, String text, String format) {
		Pattern pattern = "xml".equals(format) ? XML_CLASS
			: "udl".equals(format) || "cdl".equals(format) ? UDL_CLASS : null;
		if (pattern == null) {
			return error("unknown format: '" + format + "'");
		}
		List<String> names = define(text, pattern);
		if (names.isEmpty()) {
			return error("no class found");
		}
		connection.loadedUnder(handle).addAll(names);
		ObjectNode response = mapper.createObjectNode().put("status", "ok");
		names.forEach(response.putArray("loaded")::add);
		return new IRISObject(response);
	}

	private IRISObject compile(long handle) {
		ObjectNode response = mapper.createObjectNode().put("status", "ok");
		ArrayNode compiled = response.putArray("compiled");
		for (String name : connection.loadedUnder(handle)) {
			int depth = 0;
			for (char c : connection.classes.get(name).toCharArray()) {
				depth += c == '{' ? 1 : c == '}' ? -1 : 0;
				if (depth < 0) {
					break;
				}
			}
			if (depth != 0) {
				return error("compile failed: braces do not balance in " + name);
			}
			compiled.add(name);
		}
		return new IRISObject(response);
	}

	private static IRISObject error(String message) {
		return new IRISObject(mapper.createObjectNode().put("status", "error").put("error", message));
	}
}
