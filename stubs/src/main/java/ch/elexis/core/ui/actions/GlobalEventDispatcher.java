/* Stand-in of the host application's global selection bridge, not the real host: a viewer's
 * selection selects the chosen object in the ElexisEventDispatcher. */
package ch.elexis.core.ui.actions;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.PersistentObject;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;

public class GlobalEventDispatcher {
	private static final GlobalEventDispatcher instance = new GlobalEventDispatcher();

	private final ISelectionChangedListener defaultListener = event -> {
		if (event.getSelection() instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (first instanceof PersistentObject) {
				ElexisEventDispatcher.fireSelectionEvent((PersistentObject) first);
			}
		}
	};

	public static GlobalEventDispatcher getInstance(){
		return instance;
	}

	public ISelectionChangedListener getDefaultListener(){
		return defaultListener;
	}
}
