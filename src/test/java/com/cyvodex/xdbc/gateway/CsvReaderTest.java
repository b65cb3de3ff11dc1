/*
 * Tests CsvReader on requests built by the request helper. Each call writes text to data.csv in
 * the given charset, then splices the path, the charset and any extra file options into a JSON
 * request. Columns are picked by header name, by declared names, or by position. Rows are read in
 * batches or one at a time and can be rewound with beforeFirst. Bad requests and short records
 * raise exceptions with exact messages.
 */
package com.cyvodex.xdbc.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvReaderTest {

	@TempDir
	Path dir;

	/**
	 * The file argument is inserted as raw JSON after the charset field, so it must be empty or
	 * start with a comma.
	 */
	String request(String select, String file, String text, String charset) throws Exception {
		Path path = Files.writeString(dir.resolve("data.csv"), text, Charset.forName(charset));
		return "{\"from\":{\"select\":" + select + ",\"file\":{\"file\":\"" + path + "\",\"charset\":\"" + charset + "\"" + file + "}}}";
	}

	@Test
	void picksColumnsByHeaderNamesInBatches() throws Exception {
		// The text starts with a byte order mark, and the header's case differs from the selected
		// names. The expected rows show the mark is dropped and the match ignores case: name picks
		// Name and ID picks Id.
		CsvReader reader = new CsvReader(request("[\"name\",\"ID\"]", ",\"header\":true",
			"\uFEFFId,Name,City\n1,Ann,Oslo\n2,Bo,Rome\n3,Cy,Pisa\n", "UTF-8"));
		// getRows(2) stops after two rows; the third comes from getNextRow, and after it
		// getNextRow gives null and getRows gives an empty list.
		assertEquals("[[Ann, 1], [Bo, 2]]", reader.getRows(2).toString());
		assertEquals("[Cy, 3]", reader.getNextRow().toString());
		assertNull(reader.getNextRow());
		assertEquals(0, reader.getRows().count());
		reader.beforeFirst();
		assertEquals("[[Ann, 1], [Bo, 2], [Cy, 3]]", reader.getRows().toString());
	}

	@Test
	void picksDeclaredColumnsWithSeparatorEscapeAndSkip() throws Exception {
		// The declared columns k, "v" and n replace the header h1;h2;h3, and the quotes around v
		// still match the selected name v. The skip drops the row x, and the backslash keeps the
		// semicolon in café;bar, so the expected rows are [1, café;bar] and [2, c].
		CsvReader reader = new CsvReader(request("[\"n\",\"v\"]",
			",\"header\":true,\"columns\":[\"k\",\"\\\"v\\\"\",\"n\"],\"columnseparator\":\";\",\"escapechar\":\"\\\\\",\"skip\":1,\"lineseparator\":\"\\n\"",
			"h1;h2;h3\nx;skipped;0\ny;caf\u00e9\\;bar;1\nz;c;2\n", "ISO-8859-1"));
		assertEquals("[[1, caf\u00e9;bar], [2, c]]", reader.getRows().toString());
	}

	@Test
	void takesColumnsByPositionWithTheFirstRowBuffered() throws Exception {
		// With no header, the selected names x and y take the first two columns by position, and
		// the byte order mark is still dropped from a.
		CsvReader reader = new CsvReader(request("[\"x\",\"y\"]", "", "\uFEFFa,b,c\nd,e,f\ng,h,i\n", "UTF-8"));
		assertEquals("[[a, b]]", reader.getRows(1).toString());
		assertEquals("[[d, e], [g, h]]", reader.getRows().toString());
		reader.beforeFirst();
		assertEquals("[[a, b], [d, e]]", reader.getRows(2).toString());
		// Descriptors are counted after a first rewind, so a second rewind must leave no file open
		// that the first had not.
		int open = new File("/proc/self/fd").list().length;
		reader.beforeFirst();
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	@Test
	void badRequestsAndRecordsRaise() throws Exception {
		// The fields are checked in order: from, then from.select, then from.file.file.
		assertEquals("Request is missing the \"from\" field",
			assertThrows(RuntimeException.class, () -> new CsvReader("{}")).getMessage());
		assertEquals("Request is missing the \"from.select\" field",
			assertThrows(RuntimeException.class, () -> new CsvReader("{\"from\":{\"file\":{}}}")).getMessage());
		assertEquals("Request is missing the \"from.file.file\" field",
			assertThrows(RuntimeException.class, () -> new CsvReader("{\"from\":{\"select\":[],\"file\":{}}}")).getMessage());
		String noColumn = request("[\"zip\"]", ",\"header\":true", "id,name\n1,Ann\n", "UTF-8");
		assertEquals("CsvReader: Error initializing reader: Invalid VALUE column, 'zip' is not defined in header",
			assertThrows(RuntimeException.class, () -> new CsvReader(noColumn)).getMessage());
		String twice = request("[\"name\",\"name\"]", ",\"header\":true", "id,name\n1,Ann\n", "UTF-8");
		assertEquals("CsvReader: Error initializing reader: Invalid VALUE column, a column is selected more than once",
			assertThrows(RuntimeException.class, () -> new CsvReader(twice)).getMessage());
		// The record c has one value where two are selected by position, and the error only shows
		// when the rows are read.
		CsvReader byPosition = new CsvReader(request("[\"x\",\"y\"]", "", "a,b\nc\n", "UTF-8"));
		assertEquals("CsvReader: RuntimeException: CsvReader: Input record does not include the correct number of values: [c]",
			assertThrows(RuntimeException.class, byPosition::getRows).getMessage());
		// By header name, the short record fails with an index error message instead.
		CsvReader byName = new CsvReader(request("[\"name\"]", ",\"header\":true", "id,name\n1\n", "UTF-8"));
		assertEquals("CsvReader: Array index out of bounds, likely caused by a truncated or malformed data record",
			assertThrows(RuntimeException.class, byName::getNextRow).getMessage());
	}
}
