/* Stand-in of the host application's view menu helper, not the real host: puts actions into a
 * view's toolbar, its pull-down menu or a viewer's context menu. */
package ch.elexis.core.ui.util;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;

public class ViewMenus {
	private final IViewSite site;

	public ViewMenus(IViewSite site){
		this.site = site;
	}

	public void createToolbar(IAction... actions){
		IActionBars bars = site.getActionBars();
		for (IAction action : actions) {
			bars.getToolBarManager().add(action);
		}
		bars.updateActionBars();
	}

	public void createMenu(IAction... actions){
		IActionBars bars = site.getActionBars();
		for (IAction action : actions) {
			bars.getMenuManager().add(action);
		}
		bars.updateActionBars();
	}

	public void createViewerContextMenu(StructuredViewer viewer, IAction... actions){
		MenuManager menu = new MenuManager();
		for (IAction action : actions) {
			menu.add(action);
		}
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
	}
}
