/* Stand-in of the host application's persistence API, not the real host: each subclass is one
 * table of the embedded H2 database, with the columns ID, lastupdate and deleted beside the mapped
 * fields. A field maps to the column of its own name, or as FIELD=S:D:COLUMN to a date column kept
 * as yyyyMMdd and read back as dd.MM.yyyy. */
package ch.elexis.data;

import ch.rgw.tools.JdbcLink;
import ch.rgw.tools.TimeTool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class PersistentObject {
	/** System property with the JDBC URL of the database. */
	public static final String DB_URL = "elexis.db.url";
	private static final String DATE_PREFIX = "S:D:";
	private static final Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();
	private static JdbcLink link;

	private String id;

	protected PersistentObject(){
	}

	protected PersistentObject(String id){
		this.id = id;
	}

	public static synchronized JdbcLink getConnection(){
		if (link == null) {
			link = new JdbcLink(System.getProperty(DB_URL, "jdbc:h2:mem:elexis;DB_CLOSE_DELAY=-1"));
		}
		return link;
	}

	protected static void addMapping(String table, String... fields){
		Map<String, String> mapping = new HashMap<String, String>();
		for (String field : fields) {
			int eq = field.indexOf('=');
			mapping.put(eq < 0 ? field : field.substring(0, eq), eq < 0 ? field : field.substring(eq + 1));
		}
		synchronized (mappings) {
			mappings.put(table.toUpperCase(), mapping);
		}
	}

	/** Runs a ';'-separated script; false when a statement fails. */
	protected static boolean createOrModifyTable(String script){
		for (String sql : script.split(";")) {
			if (sql.trim().length() > 0 && getConnection().getStatement().exec(sql) < 0) {
				return false;
			}
		}
		return true;
	}

	private static String spec(String table, String field){
		synchronized (mappings) {
			Map<String, String> mapping = mappings.get(table.toUpperCase());
			String spec = mapping == null ? null : mapping.get(field);
			return spec == null ? field : spec;
		}
	}

	static String column(String table, String field){
		String spec = spec(table, field);
		return spec.startsWith(DATE_PREFIX) ? spec.substring(DATE_PREFIX.length()) : spec;
	}

	/** A date field's value in its stored form yyyyMMdd; other values pass unchanged. */
	static String toDb(String table, String field, String value){
		if (value != null && value.length() > 0 && spec(table, field).startsWith(DATE_PREFIX)) {
			TimeTool tt = new TimeTool();
			if (tt.setDate(value)) {
				return tt.toString(TimeTool.DATE_COMPACT);
			}
		}
		return value;
	}

	private String fromDb(String field, String value){
		if (value == null) {
			return "";
		}
		if (value.length() > 0 && spec(getTableName(), field).startsWith(DATE_PREFIX)) {
			return new TimeTool(value).toString(TimeTool.DATE_GER);
		}
		return value;
	}

	/** Inserts a new row, with a new unique ID when id is null. */
	protected boolean create(String id){
		this.id = id == null ? UUID.randomUUID().toString().replace("-", "").substring(0, 24) : id;
		return getConnection().update("INSERT INTO " + getTableName() + " (ID, lastupdate, deleted) VALUES (?, ?, '0')",
			this.id, System.currentTimeMillis()) == 1;
	}

	public String getId(){
		return id;
	}

	/** The field's value; "" for a NULL column, null when the row is missing. */
	public String get(String field){
		try {
			List<String[]> rows = getConnection().query(
				"SELECT " + column(getTableName(), field) + " FROM " + getTableName() + " WHERE ID = ?", id);
			return rows.isEmpty() ? null : fromDb(field, rows.get(0)[0]);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the value; null stores NULL. */
	public boolean set(String field, String value){
		return getConnection().update("UPDATE " + getTableName() + " SET " + column(getTableName(), field)
			+ " = ?, lastupdate = ? WHERE ID = ?", toDb(getTableName(), field, value), System.currentTimeMillis(), id) == 1;
	}

	public boolean set(String[] fields, String[] values){
		boolean ok = true;
		for (int i = 0; i < fields.length; i++) {
			ok &= set(fields[i], values[i]);
		}
		return ok;
	}

	/** True when the row is there and not deleted. */
	public boolean exists(){
		try {
			List<String[]> rows = getConnection().query("SELECT deleted FROM " + getTableName() + " WHERE ID = ?", id);
			return !rows.isEmpty() && !"1".equals(rows.get(0)[0]);
		} catch (SQLException e) {
			return false;
		}
	}

	/** Soft delete: marks the row as deleted. */
	public boolean delete(){
		return set("deleted", "1");
	}

	public boolean undelete(){
		return set("deleted", "0");
	}

	public abstract String getLabel();

	protected abstract String getTableName();
}
