/* Stand-in of the host application's query builder, not the real host: conditions on the mapped
 * fields of one table, joined with AND, with values passed as parameters. */
package ch.elexis.data;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Query<T extends PersistentObject> {
	private final Class<T> clazz;
	private final String table;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();
	private String order = "";
	private boolean includeDeleted;

	public Query(Class<T> clazz){
		this.clazz = clazz;
		this.table = load("").getTableName();
	}

	/** Removes all conditions; with includeDeleted, execute also returns deleted rows. */
	public void clear(boolean includeDeleted){
		where.setLength(0);
		params.clear();
		order = "";
		this.includeDeleted = includeDeleted;
	}

	/** A null value means IS NULL (or IS NOT NULL for any other operator than "="). */
	public void add(String field, String operator, String value){
		String column = PersistentObject.column(table, field);
		if (value == null) {
			addToken(column + ("=".equals(operator) ? " IS NULL" : " IS NOT NULL"));
		} else {
			addToken(column + " " + operator + " ?");
			params.add(PersistentObject.toDb(table, field, value));
		}
	}

	public void startGroup(){
		addToken("(");
	}

	public void endGroup(){
		where.append(")");
	}

	public void addToken(String sql){
		if (where.length() > 0 && where.charAt(where.length() - 1) != '(') {
			where.append(" AND ");
		}
		where.append(sql);
	}

	/** Sorts by the fields, descending when reverse. */
	public void orderBy(boolean reverse, String... fields){
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(PersistentObject.column(table, field))
				.append(reverse ? " DESC" : "");
		}
		order = sb.toString();
	}

	public List<T> execute(){
		List<T> result = new ArrayList<T>();
		for (String id : ids()) {
			result.add(load(id));
		}
		return result;
	}

	/** The ID of the first row, deleted or not, whose field matches; null when there is none. */
	public String findSingle(String field, String operator, String value){
		Query<T> query = new Query<T>(clazz);
		query.clear(true);
		query.add(field, operator, value);
		List<String> ids = query.ids();
		return ids.isEmpty() ? null : ids.get(0);
	}

	private List<String> ids(){
		String condition = where.toString();
		if (!includeDeleted) {
			condition = "(deleted IS NULL OR deleted <> '1')" + (condition.length() > 0 ? " AND (" + condition + ")" : "");
		}
		String sql = "SELECT ID FROM " + table + (condition.length() > 0 ? " WHERE " + condition : "") + order;
		try {
			List<String> ids = new ArrayList<String>();
			for (String[] row : PersistentObject.getConnection().query(sql, params.toArray())) {
				ids.add(row[0]);
			}
			return ids;
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	private T load(String id){
		try {
			return clazz.cast(clazz.getMethod("load", String.class).invoke(null, id));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(clazz.getName() + ".load", e);
		}
	}
}
