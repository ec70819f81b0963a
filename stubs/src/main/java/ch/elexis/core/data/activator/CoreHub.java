/* Stand-in of the host application's core hub, not the real host: the global settings, kept in the
 * table CONFIG of the database, and the local lock service. */
package ch.elexis.core.data.activator;

import ch.elexis.data.PersistentObject;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoreHub {
	public static final Settings globalCfg = new Settings();
	private static final LockService lockService = new LockService();

	public static LockService getLocalLockService(){
		return lockService;
	}

	public static class Settings {
		Settings(){
			PersistentObject.getConnection().getStatement()
				.exec("CREATE TABLE IF NOT EXISTS CONFIG (Param VARCHAR(255) PRIMARY KEY, Wert VARCHAR(255))");
		}

		public int get(String key, int defaultValue){
			try {
				List<String[]> rows = PersistentObject.getConnection().query("SELECT Wert FROM CONFIG WHERE Param = ?", key);
				return rows.isEmpty() ? defaultValue : Integer.parseInt(rows.get(0)[0]);
			} catch (SQLException | NumberFormatException e) {
				return defaultValue;
			}
		}

		public void set(String key, int value){
			PersistentObject.getConnection().update("MERGE INTO CONFIG (Param, Wert) KEY (Param) VALUES (?, ?)", key,
				Integer.toString(value));
		}

		/** Settings are written at once; nothing is left to flush. */
		public void flush(){
		}
	}

	/** Locks objects within this program: an object that is locked is refused until released. */
	public static class LockService {
		private final Set<String> locked = new HashSet<String>();

		public synchronized LockResponse acquireLock(PersistentObject object){
			return new LockResponse(locked.add(key(object)));
		}

		public synchronized void releaseLock(PersistentObject object){
			locked.remove(key(object));
		}

		private static String key(PersistentObject object){
			return object.getClass().getName() + "::" + object.getId();
		}
	}

	public static class LockResponse {
		private final boolean ok;

		LockResponse(boolean ok){
			this.ok = ok;
		}

		public boolean isOk(){
			return ok;
		}
	}
}
