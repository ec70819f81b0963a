/* Stand-in of the host application's lock helper, not the real host: runs the handler's
 * lockAcquired while it holds the object's local lock, or lockFailed when the object is locked. */
package ch.elexis.core.ui.locks;

import ch.elexis.core.data.activator.CoreHub;
import ch.elexis.data.PersistentObject;

public class AcquireLockBlockingUi {
	public static void aquireAndRun(PersistentObject object, ILockHandler handler){
		if (CoreHub.getLocalLockService().acquireLock(object).isOk()) {
			try {
				handler.lockAcquired();
			} finally {
				CoreHub.getLocalLockService().releaseLock(object);
			}
		} else {
			handler.lockFailed();
		}
	}
}
