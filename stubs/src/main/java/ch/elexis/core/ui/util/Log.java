/* Stand-in of the host application's log, not the real host: messages up to level 3 (1 fatal,
 * 2 error, 3 warning, 4 info, 5 debug) and all exceptions go to standard error. */
package ch.elexis.core.ui.util;

public class Log {
	private final String name;

	private Log(String name){
		this.name = name;
	}

	public static Log get(String name){
		return new Log(name);
	}

	public void log(String message, int level){
		if (level <= 3) {
			System.err.println(name + " [" + level + "] " + message);
		}
	}

	public void log(Throwable t){
		log(t, "", 2);
	}

	public void log(Throwable t, String message, int level){
		System.err.println(name + " [" + level + "] " + message + " " + t);
	}
}
