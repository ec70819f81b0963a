package net.braterel.percentile.v2.percentile.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.braterel.percentile.v2.percentile.views.AbstractGraphicalView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One scale of the chart views (months or years). The instances act as one choice: choosing one
 * checks it and unchecks the others, and every registered view reloads in the chosen scale.
 */
public class ChangeViewAction extends Action {
	/**
	 * Static, so every instance in the program, across all views, forms one group of choices.
	 * Instances are never removed from it.
	 */
	private static final List<ChangeViewAction> choices = new Vector<ChangeViewAction>();
	private final List<AbstractGraphicalView> views = new Vector<AbstractGraphicalView>();

	/**
	 * The check-box style lets each instance show as checked or unchecked. Only run() keeps
	 * exactly one of them checked.
	 */
	public ChangeViewAction(String label, String tooltip, ImageDescriptor imageDescriptor){
		super(label, IAction.AS_CHECK_BOX);
		setToolTipText(tooltip);
		setImageDescriptor(imageDescriptor);
		choices.add(this);
	}

	public void addView(AbstractGraphicalView view){
		views.add(view);
	}

	public void removeView(AbstractGraphicalView view){
		views.remove(view);
	}

	@Override
	public void run(){
		// The chosen one is checked again even if the click just unchecked it, so a second click
		// on the checked scale leaves it checked.
		for (ChangeViewAction choice : choices) {
			choice.setChecked(choice == this);
		}
		// Iterates over a copy, so a view may add or remove itself while reloading without
		// breaking the loop.
		for (AbstractGraphicalView view : new ArrayList<AbstractGraphicalView>(views)) {
			view.dataChanged();
		}
	}
}
