package com.cyvodex.xdbc.gateway;

import com.cyvodex.jdbc.IRISList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a JDBC ResultSet and returns its rows as IRISLists of strings, split into size-limited
 * batches.
 */
public class ExternalResult
{
	public final static int MAXBUFFERSIZE = 1048576;

	static class Column {
		String name;
		int type;
		int precision;
		int scale;

		public Column (String name, int type, int precision, int scale)
		{
			this.name = name;
			this.type = type;
			this.precision = precision;
			this.scale = scale;
		}

		public String getName ()
		{
			return name;
		}

		public int getType ()
		{
			return type;
		}

		public int getPrecision ()
		{
			return precision;
		}

		public int getScale ()
		{
			return scale;
		}
	}

	private final ResultSet result;
	private final List <Column> columns;
	private final int columnCount;
	private final ResultSetMetaData metadata;
	private IRISList suspendedRow = null; // row suspended because of buffer full

	/**
	 * Layout: column count, then ten entries per column using 1-based JDBC indexes. Example: 3
	 * columns give 31 entries.
	 */
	static IRISList serializeMetaData (ResultSetMetaData metadata) throws SQLException
	{
		IRISList mdl = new IRISList();
		int columnCount = metadata.getColumnCount();

		mdl.add(columnCount);
		for (int colIndex = 1; colIndex <= columnCount; colIndex++) {
			mdl.add(metadata.getCatalogName(colIndex));
			mdl.add(metadata.getSchemaName(colIndex));
			mdl.add(metadata.getTableName(colIndex));
			mdl.add(metadata.getColumnName(colIndex));
			mdl.add(metadata.getColumnLabel(colIndex));
			mdl.add(metadata.getColumnType(colIndex));
			mdl.add(metadata.getPrecision(colIndex));
			mdl.add(metadata.getScale(colIndex));
			mdl.add(metadata.getColumnTypeName(colIndex));
			mdl.add(metadata.getColumnDisplaySize(colIndex));
		}
		return mdl;
	}

	public ExternalResult (ResultSet resultSet) throws SQLException
	{
		result = resultSet;
		metadata = resultSet.getMetaData();

		columns = new ArrayList<>();
		columnCount = metadata.getColumnCount();

		for (int colIndex = 1; colIndex <= columnCount; colIndex++) {
			columns.add(new Column(
				metadata.getColumnName(colIndex),
				metadata.getColumnType(colIndex),
				metadata.getPrecision(colIndex),
				metadata.getScale(colIndex)
				)
			);
		}
	}

	public int getFetchSize () throws SQLException
	{
		return result.getFetchSize();
	}

	/**
	 * Every value is read with getString, so SQL NULL becomes null. Returns null after the last
	 * row.
	 */
	public IRISList getNextRow() throws SQLException
	{
		IRISList row = null;

		if (result.next()) {

			row = new IRISList();

			for (int icols = 0; icols < columnCount; icols++) {
				row.add(result.getString(icols + 1));
			}
		}

		return row;
	}

	public IRISList getMetaData () throws SQLException
	{
		return serializeMetaData(metadata);
	}

	/**
	 * Stops at numRows rows or before the buffer size would reach MAXBUFFERSIZE. A row that does
	 * not fit is held back and goes first on the next call; a row that alone reaches the limit
	 * makes a batch of its own.
	 */
	public IRISList getRows(int numRows) throws SQLException
	{
		IRISList rowBuffer = new IRISList();
		int irows = 0;

		if (suspendedRow != null) {
			// The held-back row counts toward numRows.
			irows+=1;
			rowBuffer.add(suspendedRow);
			suspendedRow = null;
		}

		while ( (rowBuffer.size() < MAXBUFFERSIZE) && (irows < numRows) ){
			IRISList row = getNextRow();
			if (row == null) {
				break;
			}
			// Using >= keeps the buffer size strictly below the limit, unless the buffer is empty.
			if ((rowBuffer.size() > 0) && (rowBuffer.size() + row.size() >= MAXBUFFERSIZE)){
				suspendedRow = row;
				break;
			}
			rowBuffer.add(row);
			irows += 1;
		}
		return rowBuffer;
	}

	public IRISList getRows() throws SQLException
	{
		IRISList rowBuffer = new IRISList();

		// The held-back row is added without a size check.
		if (suspendedRow != null) {
			rowBuffer.add(suspendedRow);
			suspendedRow = null;
		}

		// fill the buffer up to a fixed size, holding back the row that would overflow it, unless
		// the buffer is still empty
		while (rowBuffer.size() < 24000) {
			IRISList row = getNextRow();
			if (row == null) {
				break;
			}
			if ((rowBuffer.size() > 0) && (rowBuffer.size() + row.size() >= 24000)){
				suspendedRow = row;
				break;
			}
			rowBuffer.add(row);
		}
		return rowBuffer;
	}

	public void setFetchSize (int numRows) throws SQLException
	{
		result.setFetchSize(numRows);
	}

	public void beforeFirst () throws SQLException, SQLFeatureNotSupportedException
	{
		result.beforeFirst();
	}

}
