/* Stand-in of the host application's desktop helper, not the real host: the display, its top shell
 * and a shared form toolkit. */
package ch.elexis.core.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UiDesk {
	private static FormToolkit toolkit;

	/** The active shell, else the first visible one, else null. */
	public static Shell getTopShell(){
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null) {
			for (Shell candidate : display.getShells()) {
				if (candidate.isVisible()) {
					return candidate;
				}
			}
		}
		return shell;
	}

	public static void asyncExec(Runnable runnable){
		Display.getDefault().asyncExec(runnable);
	}

	public static synchronized FormToolkit getToolkit(){
		if (toolkit == null) {
			toolkit = new FormToolkit(Display.getDefault());
		}
		return toolkit;
	}
}
