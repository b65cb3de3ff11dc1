/*
 * Tests ForeignConnection, which wraps a JDBC connection and refers to each statement by an int
 * handle. Before each test, a fresh in-memory H2 database is opened, one statement handle is made,
 * and the table T is created. Queries return ExternalResult, whose rows come back as IRISList
 * values, one at a time or in batches capped both by row count and by byte size. The tests also
 * cover batches, prepared statements and calls, scrolling, connection settings and metadata lists.
 */
package com.cyvodex.xdbc.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvodex.jdbc.IRISList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ForeignConnectionTest {

	ForeignConnection connection;
	int statement;

	@BeforeEach
	void open() throws Exception {
		// An unnamed H2 in-memory database belongs to this connection alone, so the tests share no
		// data.
		connection = new ForeignConnection(DriverManager.getConnection("jdbc:h2:mem:"));
		statement = connection.createStatement();
		connection.execute(statement, "CREATE TABLE T(ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(20))");
	}

	@Test
	void runsStatementsByHandle() throws Exception {
		assertEquals(1, connection.executeUpdate(statement, "INSERT INTO T(NAME) VALUES ('a')"));
		// true asks for generated keys, and the second row's ID is 2.
		assertEquals(1, connection.executeUpdate(statement, "INSERT INTO T(NAME) VALUES ('b')", true));
		ResultSet keys = connection.getStatement(statement).getGeneratedKeys();
		assertTrue(keys.next());
		assertEquals(2, keys.getInt(1));
		connection.addBatch(statement, "INSERT INTO T(NAME) VALUES ('x')");
		// The cleared batch drops the insert of x, so only one update count, for c, comes back.
		connection.clearBatch(statement);
		connection.addBatch(statement, "INSERT INTO T(NAME) VALUES ('c')");
		assertArrayEquals(new int[] {1}, connection.executeBatch(statement));
		assertTrue(connection.execute(statement, "SELECT NAME FROM T ORDER BY ID"));
		assertEquals("[[a], [b], [c]]", connection.getResultSet(statement).getRows(10).toString());
		// The SELECT gave a single result, so there is no further one.
		assertFalse(connection.getMoreResults(statement));
		connection.setFetchSize(statement, 5);
		assertEquals(5, connection.getFetchSize(statement));
		assertEquals("[3]", connection.executeQuery(statement, "SELECT COUNT(*) FROM T").getNextRow().toString());
		connection.closeStatement(statement);
		assertTrue(connection.isStatementClosed(statement));
		// A closed handle is not given out again: the next handle is one higher.
		assertEquals(statement + 1, connection.createStatement());
	}

	@Test
	void runsPreparedStatementsAndCalls() throws Exception {
		connection.executeUpdate(statement, "INSERT INTO T(NAME) VALUES ('a'), ('b')");
		int prepared = connection.prepareStatement("SELECT ID, NAME FROM T WHERE ID > ?");
		connection.getPreparedStatement(prepared).setInt(1, 1);
		assertEquals("[[2, b]]", connection.executeQuery(prepared).getRows().toString());
		IRISList parameters = connection.getParameterMetaData(prepared);
		// The metadata of the single parameter comes back as one flat list of seven values.
		assertEquals(7, parameters.count());
		assertEquals(Types.INTEGER, parameters.get(3));
		IRISList columns = connection.getResultSetMetaData(prepared);
		// Two columns give a flat list of 21 values.
		assertEquals(21, columns.count());
		assertEquals("NAME", columns.get(15));
		// H2 runs CALL with an expression and returns its value as a one-row result.
		int call = connection.prepareCall("CALL 6 * 7");
		assertEquals("[42]", connection.executeQuery(call).getNextRow().toString());
		// A scroll-insensitive result is needed for beforeFirst to rewind it below.
		int scrollable = connection.prepareStatement("SELECT NAME FROM T ORDER BY ID", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ExternalResult result = connection.executeQuery(scrollable);
		assertEquals("[[a], [b]]", result.getRows().toString());
		result.beforeFirst();
		assertEquals("[a]", result.getNextRow().toString());
		// A handle made by createStatement is not a prepared statement.
		assertEquals("PreparedStatement not found",
			assertThrows(RuntimeException.class, () -> connection.getPreparedStatement(statement)).getMessage());
	}

	@Test
	void managesTheConnection() throws Exception {
		connection.setAutoCommit(false);
		assertFalse(connection.getAutoCommit());
		// With autocommit off, the rollback discards a, so only b is committed and read back.
		connection.executeUpdate(statement, "INSERT INTO T(NAME) VALUES ('a')");
		connection.rollback();
		connection.executeUpdate(statement, "INSERT INTO T(NAME) VALUES ('b')");
		connection.commit();
		assertEquals("[b]", connection.executeQuery(statement, "SELECT NAME FROM T").getNextRow().toString());
		connection.setReadOnly(false);
		assertFalse(connection.isReadOnly());
		connection.execute(statement, "CREATE SCHEMA S");
		connection.setSchema("S");
		assertEquals("S", connection.getSchema());
		connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
		assertEquals("H2", connection.getMetaData().getDatabaseProductName());
		assertTrue(connection.isValid(1));
		connection.close();
		assertTrue(connection.isClosed());
	}

	@Test
	void readsRowsAndMetaData() throws Exception {
		// H2's SYSTEM_RANGE gives the rows 1 to 3. The rows are read across getNextRow and both
		// forms of getRows without any being repeated, and a SQL NULL stays null.
		ExternalResult result = connection.executeQuery(statement, "SELECT X, NULL AS N FROM SYSTEM_RANGE(1, 3)");
		assertEquals("[1, null]", result.getNextRow().toString());
		assertEquals("[[2, null]]", result.getRows(1).toString());
		assertEquals("[[3, null]]", result.getRows().toString());
		assertNull(result.getNextRow());
		IRISList metadata = result.getMetaData();
		assertEquals(21, metadata.count());
		assertEquals(2, metadata.get(1));
		assertEquals("X", metadata.get(5));
		assertEquals("N", metadata.get(16));
	}

	@Test
	void aBatchStopsBeforeItsByteLimitAndHoldsBackTheRow() throws Exception {
		// Each row carries about 400000 bytes. Two rows fit under the byte limit, so the third is
		// held back and opens the next batch, even though ten rows were asked for.
		ExternalResult result = connection.executeQuery(statement, "SELECT X, REPEAT('a', 400000) FROM SYSTEM_RANGE(1, 3)");
		IRISList batch = result.getRows(10);
		assertEquals(2, batch.count());
		assertTrue(batch.size() < ExternalResult.MAXBUFFERSIZE);
		// The held-back row's X comes back as the string "3".
		assertEquals("3", ((IRISList) result.getRows(10).get(1)).get(1));
		// With no argument, getRows gives at most two of these rows per call, so five rows take
		// calls of 2, 2 and 1.
		result = connection.executeQuery(statement, "SELECT X, REPEAT('a', 10000) FROM SYSTEM_RANGE(1, 5)");
		assertEquals(2, result.getRows().count());
		batch = result.getRows();
		assertEquals("3", ((IRISList) batch.get(1)).get(1));
		assertEquals(2, batch.count());
		assertEquals(1, result.getRows().count());
		// The second row alone is 1048576 bytes. It comes back on its own in the next batch rather
		// than stopping the reading, and the first row comes back alone before it.
		result = connection.executeQuery(statement, "SELECT REPEAT('a', 30000) UNION ALL SELECT REPEAT('b', 1048576)");
		assertEquals(1, result.getRows().count());
		assertEquals(1, result.getRows(10).count());
	}
}
