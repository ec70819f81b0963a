/* Stand-in of the host application's database link, not the real host: one JDBC connection to an
 * embedded H2 database. */
package ch.rgw.tools;

import ch.elexis.core.ui.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class JdbcLink {
	private static final Log log = Log.get("JdbcLink");
	private final Connection connection;

	public JdbcLink(String url){
		try {
			connection = new org.h2.Driver().connect(url, new Properties());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open database " + url, e);
		}
	}

	/** Quotes a value as an SQL string literal. */
	public static String wrap(String value){
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	public Stm getStatement(){
		return new Stm();
	}

	public class Stm {
		/** Runs one statement; returns the update count, or -1 after logging an error. */
		public int exec(String sql){
			synchronized (JdbcLink.this) {
				try (Statement statement = connection.createStatement()) {
					statement.execute(sql);
					return Math.max(statement.getUpdateCount(), 0);
				} catch (SQLException e) {
					log.log(e, sql, 2);
					return -1;
				}
			}
		}
	}

	/** Runs a query with parameters; each row comes back as its column values as text. */
	public synchronized List<String[]> query(String sql, Object... params) throws SQLException{
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			List<String[]> rows = new ArrayList<String[]>();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** Runs an update with parameters and returns the update count. */
	public synchronized int update(String sql, Object... params){
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException{
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
