/* Stand-in of the host application's SWT helper, not the real host: message dialogs on the UI
 * thread, callable from any thread. */
package ch.elexis.core.ui.util;

import ch.elexis.core.ui.UiDesk;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;

public class SWTHelper {
	public static void showError(String title, String message){
		open(MessageDialog.ERROR, title, message);
	}

	public static void showInfo(String title, String message){
		open(MessageDialog.INFORMATION, title, message);
	}

	public static boolean askYesNo(String title, String message){
		return open(MessageDialog.QUESTION, title, message);
	}

	private static boolean open(int kind, String title, String message){
		boolean[] answer = new boolean[1];
		Display.getDefault().syncExec(() -> answer[0] = MessageDialog.open(kind, UiDesk.getTopShell(), title, message, SWT.NONE));
		return answer[0];
	}

	public static GridData getFillGridData(int horizontalSpan, boolean fillHorizontal, int verticalSpan,
		boolean fillVertical){
		GridData gd = new GridData(fillHorizontal ? SWT.FILL : SWT.BEGINNING, fillVertical ? SWT.FILL : SWT.BEGINNING,
			fillHorizontal, fillVertical, horizontalSpan, verticalSpan);
		return gd;
	}
}
