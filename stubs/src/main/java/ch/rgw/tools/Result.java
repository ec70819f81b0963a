/* Stand-in of the host application's result type, not the real host: a value with a severity. */
package ch.rgw.tools;

public class Result<T> {
	public enum SEVERITY {
		OK, WARNING, ERROR
	}

	private final SEVERITY severity;
	private final T object;

	public Result(T object){
		this(SEVERITY.OK, 0, "", object, false);
	}

	public Result(SEVERITY severity, int code, String text, T object, boolean log){
		this.severity = severity;
		this.object = object;
		if (log) {
			System.err.println("Result " + severity + " " + code + ": " + text);
		}
	}

	public SEVERITY getSeverity(){
		return severity;
	}

	public T get(){
		return object;
	}
}
