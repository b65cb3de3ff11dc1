/*
 * Reads a CSV file described by a JSON request and hands its rows out in batches as IRISList
 * values, each row holding the selected column values as strings. The constructor parses the
 * request into column maps, optional type arrays and a Jackson CSV schema, then calls
 * createReader. createReader opens the file, consumes any header and skipped lines, builds the
 * select-to-file column map and, when nothing was consumed, buffers the first data row. getRows
 * tops that buffer up through getNextRow, returns it and starts a new one. beforeFirst reopens the
 * file through createReader.
 */
package com.cyvodex.xdbc.gateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.cyvodex.jdbc.IRISList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class CsvReader {

	/**
	 * A byte-order mark may start the first field of the file; removeUTF8BOM strips it so the
	 * first column name or value still matches.
	 */
	public final static String UTF8_BOM = "\uFEFF";
	public final static int DEFAULT_NUM_ROWS = 100;

	BufferedReader reader;
	MappingIterator<String [] > iterator;
	boolean header;
	String filePath;
	/**
	 * File column name, lowercased and with its outer quotes removed, mapped to its zero-based
	 * position in a record.
	 */
	final LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
	/**
	 * Select name mapped to its one-based select order; a repeated name overwrites its entry, so
	 * the size can fall below selectColumnCount.
	 */
	final LinkedHashMap<String, Integer> selectColumns = new LinkedHashMap<String, Integer>();
	char columnSeparator;
	char escapeChar;
	String lineSeparator;
	int skip;
	/**
	 * Stays true only when no header or skipped line was read, so createReader must read the first
	 * row itself to strip a byte-order mark.
	 */
	boolean first;
	boolean mapByPosition;
	int [] types;
	int [] intoTypes;
	Charset charSet;
	int selectColumnCount; // count of select columns
	/**
	 * Rows already waiting in rowBuffer, so getRows only tops the buffer up to the requested
	 * count.
	 */
	int bufferRowCount = 0; // number of lines in rowBuffer
	IRISList rowBuffer; 
	/**
	 * map[i] is the file column index of the i-th selected column.
	 */
	int[] map; // column re-mapping, if any
	CsvSchema csvSchema;

	public CsvReader(String requestJson) {
		selectColumnCount = 0;
		columnSeparator = ',';
		skip = 0;
		filePath = null;
		first = true;
		header = false;
		escapeChar = 0;
		map = null;
		lineSeparator = "\n";
		rowBuffer = new IRISList();

		if (requestJson != null) {

			ObjectMapper mapper = new ObjectMapper();
			JsonNode request = null;

			try {
				request = mapper.readTree(requestJson);
				if (!request.has("from")){
					throw new RuntimeException("Request is missing the \"from\" field");
				}
				JsonNode from = request.get("from");
				JsonNode selectList = from.get("select");

				if (selectList == null){
					throw new RuntimeException("Request is missing the \"from.select\" field");
				}

				selectList.forEach(
					columnName -> {
						// Select ["A","b","a"] gives count 3 but the map {a=3, b=2} of size 2,
						// which createReader rejects as a repeated column.
						selectColumns.put(columnName.asText().toLowerCase(), ++selectColumnCount);
					}
				);

				// Slot 0 is left unused; into-types fill from index 1 to match the one-based
				// select order.
				intoTypes = new int[ selectColumnCount + 1 ];

				if (from.has("intotypes")) {
					JsonNode jsonTypes = from.get("intotypes");

					if (jsonTypes.isArray()) {
						Iterator<JsonNode> it = jsonTypes.elements();
						int i = 1;

						while(it.hasNext()) {
							intoTypes[i++] = it.next().asInt();
						}
					}
				}

				JsonNode fileRequest = from.get("file");

				if (fileRequest.has("columns")) {

					final AtomicInteger fileColumnCount = new AtomicInteger(0);
					JsonNode columnList = fileRequest.get("columns");

					columnList.forEach(
						columnName -> {
							// Outer double quotes are stripped, so "\"Name\"" and "name" both
							// become key name.
							columns.put(columnName.asText().replaceAll("^\"|\"$", "").toLowerCase(), fileColumnCount.getAndIncrement());
						}
					);
		
					if (fileRequest.has("types")){
						types = new int[columns.size()];
						final AtomicInteger fileTypesCount = new AtomicInteger(0);
						JsonNode typesList = fileRequest.get("types");
						typesList.forEach(
							type -> {
								types[fileTypesCount.getAndIncrement()] = type.asInt();
							}
						);
					}
				}

				if (fileRequest.has("charset")) {
					charSet = Charset.forName(fileRequest.get("charset").asText());
				}
				else {
					charSet = Charset.defaultCharset();
				}

				if (fileRequest.has("columnseparator")) {
					String cs = fileRequest.get("columnseparator").asText();
					columnSeparator = cs.charAt(0);
				}

				if (fileRequest.has("escapechar")) {
					String requestEsc = fileRequest.get("escapechar").asText();
					if (requestEsc.length() > 0) {
						escapeChar = requestEsc.charAt(0);
					}
				}

				if (!fileRequest.has("file")) {
					throw new RuntimeException("Request is missing the \"from.file.file\" field");
				}
				
				filePath = fileRequest.get("file").asText();
				if (fileRequest.has("header")) {
					header = fileRequest.get("header").asBoolean();
				}

				if (fileRequest.has("lineseparator")) {
					lineSeparator = fileRequest.get("lineseparator").asText();
				}
				else{
					// Without a lineseparator entry the constructor's "\n" default is dropped,
					// leaving the schema's own line separator.
					lineSeparator = null;
				}

				if (fileRequest.has("skip")) {
					skip = fileRequest.get("skip").asInt();
				}

				// With no file column names, values are taken by position, unless a header later
				// supplies names.
				mapByPosition = (columns.isEmpty());

				// An empty schema carries no column names, so each record is read as a plain
				// String array.
				csvSchema = CsvSchema.emptySchema()
					.withColumnSeparator(columnSeparator);
	
				// An escape char of 0 means none was given.
				if (escapeChar > 0) {
					csvSchema = csvSchema.withEscapeChar(escapeChar);
				}

				if (lineSeparator != null){
					csvSchema = csvSchema.withLineSeparator(lineSeparator);
				}
	
				createReader();

			} catch (JsonProcessingException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("CsvReader: Request object must be passed");
		}
	}

	public void createReader() {
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charSet));
			// WRAP_AS_ARRAY lets each record read as String[], blank lines are dropped, and empty
			// fields arrive as null.
			iterator = new CsvMapper()
				.enable(CsvParser.Feature.WRAP_AS_ARRAY)
				.enable(CsvParser.Feature.SKIP_EMPTY_LINES)
				.enable(CsvParser.Feature.INSERT_NULLS_FOR_MISSING_COLUMNS)
				.enable(CsvParser.Feature.EMPTY_STRING_AS_NULL)
				.readerFor(String[].class).with(csvSchema)
				.readValues(reader);

			if (header) {
				if (columns.size() == 0) {

					String[] headerColumns = iterator.next();
					if (headerColumns.length > 0) {
						headerColumns[0] = removeUTF8BOM(headerColumns[0]);
						for (int i = 0; i < headerColumns.length; i++) {
							columns.put(headerColumns[i].toLowerCase(), i);
						}
					}
					mapByPosition = false;
				} 
				else {
					iterator.next(); 
				}

				first = false;
			}

			// The map is built once; when beforeFirst calls back in, map is already set and is
			// reused.
			if ((map == null) && !(mapByPosition)){

				// A repeated select name holds one entry, which would leave a map slot unset.
				if (selectColumns.size() < selectColumnCount) {
					throw new RuntimeException("Invalid VALUE column, a column is selected more than once");
				}
				map = new int [selectColumnCount];
				int valuePtr = 0;
	
				// Keys come in select order, so a header "id,name,age" with select ["age","id"]
				// gives map {2, 0}.
				for (String columnName: selectColumns.keySet()) {
					// Select names were only lowercased in the constructor, so their outer quotes
					// are removed here before the lookup.
					String columnNameLower = columnName.replaceAll("^\"|\"$", "").toLowerCase();
					if (columns.containsKey(columnNameLower)) {
						int columnIndex = columns.get(columnNameLower);
						map[valuePtr++] = columnIndex;
					}
					else{
						throw new RuntimeException("Invalid VALUE column, " + "'" + columnName + "'" + " is not defined in header");
					}
				}
			}

			// Skipped lines come after any header; a failed read is ignored, so a file shorter
			// than skip just yields no rows.
			if (skip > 0) {
				for (int i = 0; i < skip; i++) {
					try {
						iterator.next();
					} catch (Exception e) {
						// do nothing, trying to skip but no data left...
					}
				}
				first = false;
			}

			// This row is put straight into rowBuffer and counted, so the next getRows call
			// returns it first.
			if (first) {
				String[] data = iterator.next();
				if (data.length > 0) {
					data[0] = removeUTF8BOM(data[0]);
				}
				if (mapByPosition) {
					rowBuffer.add(serializeRow(data));
				} else {
					String[] row = mapRow(map, data);
					rowBuffer.add(serializeRow(row));
				}
				bufferRowCount++;
			}
		} catch (Exception e) {
			// Any failure here, such as a missing file or an unknown select column, is rethrown
			// with its message only.
			throw new RuntimeException("CsvReader: Error initializing reader: " + e.getMessage());
		}
	}

	public void beforeFirst() {
		try {
			// The buffer is cleared first because createReader may add the first row again.
			bufferRowCount = 0;
			rowBuffer = new IRISList();
			reader.close();
			createReader();
		} 
		catch (Exception e) {
			throw new RuntimeException("CsvReader: Error resetting reader: " + e.getMessage());
		}
	}

	public IRISList getRows() throws SQLException, InterruptedException {
		return getRows(DEFAULT_NUM_ROWS);
	}

	public IRISList getRows (int numRows) throws SQLException, InterruptedException {

		// Counting starts at bufferRowCount, so with one row buffered by createReader,
		// getRows(100) reads at most 99 more.
		for (int irows = bufferRowCount; irows < numRows; irows++) {
			IRISList row = getNextRow();
			if (row == null) {
				break;
			}
			rowBuffer.add(row);
		}
		// The filled list goes to the caller and a new one replaces it, so later calls never touch
		// the returned list.
		IRISList buffer = rowBuffer;
		bufferRowCount = 0;
		rowBuffer = new IRISList();
		return buffer;
	}

	public IRISList getNextRow () throws SQLException, InterruptedException {

		IRISList row = null;

		try {
			// An exhausted iterator returns null, which ends the getRows loop.
			if (iterator.hasNext()) {
				String[] data = iterator.next();
				if (mapByPosition) {
					row = serializeRow(data);
				} else {
					String [] record = mapRow(map, data);
					row = serializeRow(record);
				}
				bufferRowCount++;
			}
		}
		catch (ArrayIndexOutOfBoundsException aiob){
			// Raised when mapRow asks for a column index beyond the end of a short record.
			throw new RuntimeException("CsvReader: Array index out of bounds, likely caused by a truncated or malformed data record");
		}
		catch (Exception ex){

			Throwable cause = ex.getCause();
   			// An interrupt wrapped in an IOException is unwrapped and thrown as
   			// InterruptedException so callers see the interrupt itself.
   			if (ex instanceof IOException && cause instanceof InterruptedException) {
				throw (InterruptedException) cause;
   			} 
			else {
				throw new RuntimeException("CsvReader: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
			}
		}
		return row;
	}

	private IRISList serializeRow(String [] row) throws SQLException {

		IRISList buffer = new IRISList();
		int i;

		// Extra trailing values beyond selectColumnCount are dropped; a record with too few values
		// is rejected and shown joined by commas, with nulls printed as "null".
		if (selectColumnCount <= row.length) {
			for (i = 0; i < selectColumnCount; i++) {
				buffer.add(row[i]);
			}
		} 
		else {
			String rowString = Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(","));
			throw new RuntimeException("CsvReader: Input record does not include the correct number of values: [" + rowString + ']');
		}

		return buffer;
	}

	private String [] mapRow (int[] map, String [] record) {

		int columnIndex;
		String [] row = new String [selectColumnCount];
		int valuePtr = 0;

		// With map {2, 0}, record ["7","Ann","30"] becomes ["30","7"].
		for (int columnPtr = 0; columnPtr < selectColumnCount; columnPtr++) {
			columnIndex = map[columnPtr];
			row[valuePtr++] = record[columnIndex];
		}
		return row;
	}

	private static String removeUTF8BOM(String s) {
		// Only one leading mark is removed, and null is returned unchanged.
		if (s != null && s.startsWith(UTF8_BOM)) {
			s = s.substring(1);
		}
		return s;
	}
}
