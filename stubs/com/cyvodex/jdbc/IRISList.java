/*
 * Stand-in for the driver's list of values, for builds and tests where the server's driver can't
 * be had: an ordered list of strings, numbers, nulls and nested lists.
 */
package com.cyvodex.jdbc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IRISList {

	private final List<Object> values = new ArrayList<>();
	private int size = 0;

	/**
	 * Appends a value. In the serialized form each value is a header, 2 bytes or 6 for a long
	 * value, followed by its bytes: a string's UTF-8, a number's digits, a nested list's own form.
	 */
	public void add(Object value) {
		int length = value == null ? 0
			: value instanceof IRISList ? ((IRISList) value).size()
			: value.toString().getBytes(StandardCharsets.UTF_8).length;
		size += (length < 254 ? 2 : 6) + length;
		values.add(value);
	}

	/**
	 * @return the value at position index, counting from 1
	 */
	public Object get(int index) {
		return values.get(index - 1);
	}

	/**
	 * @return the number of values
	 */
	public int count() {
		return values.size();
	}

	/**
	 * @return the byte size of the serialized list
	 */
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
