/*
 * Handles keys in the checklist dialog's text field when no modifier is held. On press it
 * suppresses Enter, keypad Enter and Tab so they insert nothing; on release Enter triggers OK and
 * Tab moves focus to the OK button. Keys pressed with a modifier keep their normal behaviour.
 */
package net.braterel.percentile.v2.percentile.views;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

class ChecklistInputKeyListener implements KeyListener{
	
	final ChecklistInputDialog dialog;
	
	ChecklistInputKeyListener(ChecklistInputDialog dlg){
		dialog = dlg;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Acts only on a release with no modifiers; OK fires here because the matching press was
		// already cancelled.
		if (e.stateMask == 0) {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				dialog.buttonPressed(IDialogConstants.OK_ID);
			}
			if (e.keyCode == SWT.TAB) {
				dialog.okButton.setFocus();
			}

		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Setting doit to false stops the multi-line text from inserting a newline or tab
		// character.
		if (e.stateMask == 0) {
			if (e.keyCode == SWT.CR	|| e.keyCode == SWT.KEYPAD_CR) {
				e.doit = false;
			}
			if (e.keyCode == SWT.TAB) {
				e.doit = false;
			}
		}
	}	
}
