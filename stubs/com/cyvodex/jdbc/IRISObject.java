/*
 * Stand-in for the driver's handle on a server object, for builds and tests where the server and
 * its driver can't be had. It is either a dynamic object or array of the stand-in server, held as
 * a Jackson tree, or a %FileBinaryStream that writes to a file of this machine.
 */
package com.cyvodex.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IRISObject {

	private final JsonNode node;
	private OutputStream file;

	IRISObject(JsonNode node) {
		this.node = node;
	}

	public String getString(String propertyName) {
		return (String) get(node.get(propertyName));
	}

	public Object getObject(String propertyName) {
		return get(node.get(propertyName));
	}

	/**
	 * Runs a method of the server object: %Get, %Set, %IsDefined, %Size and %ToJSON on a dynamic
	 * object or array; LinkToFile, Write, %Save and %Close on a file stream.
	 */
	public Object invoke(String methodName, Object... args) {
		try {
			switch (methodName) {
				case "%Get":
					return get(at(args[0]));
				case "%Set":
					((ObjectNode) node).put((String) args[0], (String) args[1]);
					return null;
				case "%IsDefined":
					return at(args[0]) != null;
				case "%Size":
					return (long) node.size();
				case "%ToJSON":
					return node.toString();
				case "LinkToFile":
					file = Files.newOutputStream(Paths.get((String) args[0]));
					return null;
				case "Write":
					file.write((byte[]) args[0]);
					return null;
				case "%Save":
					file.flush();
					return null;
				case "%Close":
					file.close();
					return null;
				default:
					throw new RuntimeException("method does not exist: " + methodName);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String invokeString(String methodName, Object... args) {
		return (String) invoke(methodName, args);
	}

	public Boolean invokeBoolean(String methodName, Object... args) {
		return (Boolean) invoke(methodName, args);
	}

	public Long invokeLong(String methodName, Object... args) {
		return (Long) invoke(methodName, args);
	}

	public Object invokeObject(String methodName, Object... args) {
		return invoke(methodName, args);
	}

	public void invokeStatusCode(String methodName, Object... args) {
		invoke(methodName, args);
	}

	private JsonNode at(Object key) {
		return key instanceof String ? node.get((String) key) : node.get(((Number) key).intValue());
	}

	private static Object get(JsonNode value) {
		if (value == null || value.isNull()) {
			return null;
		}
		return value.isContainerNode() ? new IRISObject(value) : value.asText();
	}
}
