/* Stand-in of the host application's UI hub, not the real host. */
package ch.elexis.core.ui;

import org.eclipse.swt.widgets.Shell;

public class Hub {
	public static Shell getActiveShell(){
		return UiDesk.getTopShell();
	}
}
