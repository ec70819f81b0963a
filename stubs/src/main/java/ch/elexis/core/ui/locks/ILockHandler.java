/* Stand-in of the host application's lock callback, not the real host. */
package ch.elexis.core.ui.locks;

public interface ILockHandler {
	void lockAcquired();

	void lockFailed();
}
