/*
 * Multi-line text input dialog created with a ChecklistView. It replaces the Cancel label with a
 * localised one, remembers the OK button and sizes the text field. It also attaches
 * ChecklistInputKeyListener, so plain Enter confirms and plain Tab moves focus to OK instead of
 * editing the text.
 */
package net.braterel.percentile.v2.percentile.views;

import net.braterel.percentile.v2.percentile.Messages;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class ChecklistInputDialog extends InputDialog{

	/**
	 * Set in createButton when the OK button is made; the key listener uses it to move focus.
	 */
	Button okButton;
	/**
	 * Keeps the view passed in by the caller.
	 */
	final ChecklistView checklistView;
	
	ChecklistInputDialog(ChecklistView chkView, Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue,
			IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		checklistView = chkView;
	}


	@Override
	protected int getInputTextStyle() {
		// A wrapping multi-line field would take Enter and Tab as text, which is why the key
		// listener intercepts them.
		return SWT.MULTI | SWT.BORDER | SWT.WRAP;
	}

	// makes buttonPressed reachable for the key listener in this package
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		String myLabel = label;
		// Compares the incoming label without regard to case, so only a label reading "Cancel" is
		// swapped for the localised text.
		if ("Cancel".equalsIgnoreCase(label)) {
			myLabel = Messages.ChecklistView_DialogButtonCancel;
		}
		Button res = super.createButton(parent, id, myLabel, defaultButton);
		// Compares the original label, not myLabel, to find the OK button.
		if("OK".equalsIgnoreCase(label)){
			okButton = res;	
		}
		return res;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// super creates the text field first, and its layout data is cast to GridData so the field
		// can be set to about 300 by 50.
		Control res = super.createDialogArea(parent);
		((GridData) getText().getLayoutData()).heightHint = 50; 
		((GridData) getText().getLayoutData()).widthHint = 300; 
		getText().addKeyListener(new ChecklistInputKeyListener(this));
		return res;
	}
}
