package com.cyvodex.example;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.tools.CodeLoader;
import com.cyvodex.xdbc.gateway.CsvReader;
import com.cyvodex.xdbc.gateway.ExternalResult;
import com.cyvodex.xdbc.gateway.ForeignConnection;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Map;

/**
 * Example of a calling program, on the stand-in server of stubs/:
 *   load PATH           loads a file, folder or jar into a new stand-in server and compiles it
 *   csv FILE COLUMN...  prints the named columns of a CSV file with a header, read by CsvReader
 *   sql QUERY           runs a query through ForeignConnection on an in-memory H2 database
 */
public class Example {

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
			case "load":
				try (CodeLoader loader = new CodeLoader(new IRISConnection(Files.createTempDirectory("server").toString()))) {
					loader.logLoadResult(loader.load(Paths.get(args[1])));
					loader.logCompileResult(loader.compile(true));
				}
				break;
			case "csv":
				String request = new ObjectMapper().writeValueAsString(Map.of("from", Map.of(
					"select", Arrays.asList(args).subList(2, args.length),
					"file", Map.of("file", args[1], "header", true))));
				CsvReader reader = new CsvReader(request);
				for (IRISList rows = reader.getRows(); rows.count() > 0; rows = reader.getRows()) {
					for (int i = 1; i <= rows.count(); i++) {
						System.out.println(rows.get(i));
					}
				}
				break;
			case "sql":
				try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:example")) {
					ForeignConnection connection = new ForeignConnection(h2);
					ExternalResult result = connection.executeQuery(connection.createStatement(), args[1]);
					System.out.println("metadata: " + result.getMetaData());
					for (IRISList row = result.getNextRow(); row != null; row = result.getNextRow()) {
						System.out.println(row);
					}
				}
				break;
			default:
				System.err.println("usage: load PATH | csv FILE COLUMN... | sql QUERY");
		}
	}
}
