package net.braterel.percentile.v2.percentile;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.PersistentObject;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.braterel.percentile.v2.percentile.data.PercentileReference;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Does for the tests what the host application and the workbench do in the running program: a
 * display, selection through the host's dispatcher, a shell and view site for each view, and the
 * user's answers to the dialogs the code opens (each shown dialog takes the next answer; none left
 * closes it).
 */
public final class TestHost {
	public static final Display display = Display.getDefault();
	/** Titles of the dialogs shown, in order. */
	public static final List<String> dialogs = new ArrayList<String>();
	/**
	 * Shared by all tests; answers left unused carry over to the next dialog shown.
	 */
	private static final Deque<Consumer<Shell>> answers = new ArrayDeque<Consumer<Shell>>();
	private static final List<Shell> viewShells = new ArrayList<Shell>();

	/**
	 * Presses the default button, as Enter would.
	 */
	public static final Consumer<Shell> YES = shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	public static final Consumer<Shell> NO = Shell::close;

	static {
		// Every shell shown that is not a view shell counts as a dialog.
		display.addFilter(SWT.Show, e -> {
			if (e.widget instanceof Shell && !viewShells.contains(e.widget)) {
				dialogs.add(((Shell) e.widget).getText());
				// Answered later rather than inside the Show event, so the dialog has started its
				// event loop before it is answered.
				display.asyncExec(() -> answer((Shell) e.widget));
			}
		});
	}

	private static void answer(Shell shell){
		if (!shell.isDisposed()) {
			Consumer<Shell> next = answers.poll();
			(next == null ? NO : next).accept(shell);
			// If the dialog is still open after the answer, for instance because it rejected the
			// input, it takes the next answer, or is closed when none is left.
			display.asyncExec(() -> {
				if (!shell.isDisposed() && shell.isVisible()) {
					answer(shell);
				}
			});
		}
	}

	@SafeVarargs
	public static void answer(Consumer<Shell>... next){
		answers.addAll(Arrays.asList(next));
	}

	/** Types the text into the dialog's first text field and presses Enter there. */
	public static Consumer<Shell> type(String text){
		return shell -> {
			Text field = find(shell, Text.class).get(0);
			field.setText(text);
			// The key-up of Enter is what the dialog's field listens for.
			key(field, SWT.KeyUp, SWT.CR, '\r');
		};
	}

	public static void key(Control control, int eventType, int keyCode, char character){
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		control.notifyListeners(eventType, event);
		// Pumps afterwards, so work the listeners queued has run before the test goes on.
		pump();
	}

	public static void pump(){
		// readAndDispatch returns false once nothing is queued.
		while (display.readAndDispatch()) {
			// run what is queued
		}
	}

	public static void select(PersistentObject object){
		ElexisEventDispatcher.fireSelectionEvent(object);
		pump();
	}

	/** The plug-in's activator as OSGi makes it; the reference data are there already. */
	public static void activate(){
		// Runs only once per test run. The two rows exist before the activator is made, as the
		// reference data do in the running program.
		if (PercentileActivator.getInstance() == null) {
			new PercentileReference("m", "SEED", 0d).update(1d, 2d, 3d, 4d, 5d, 6d, 7d);
			new PercentileReference("m", "SEED", 1d).update(1d, 2d, 3d, 4d, 5d, 6d, 7d);
			new PercentileActivator();
		}
	}

	/** Makes the view's controls in a shell of its own, with a site whose bars hold its actions. */
	public static <T extends ViewPart> T open(T view) throws PartInitException{
		Shell shell = new Shell(display);
		// Registered before it opens, so its Show event is not taken for a dialog.
		viewShells.add(shell);
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		IActionBars bars = proxy(IActionBars.class, Map.of("getToolBarManager", new ToolBarManager(), "getMenuManager",
			new MenuManager()));
		// The site answers only getActionBars and getShell; every other call gets false or null.
		view.init(proxy(IViewSite.class, Map.of("getActionBars", bars, "getShell", shell)));
		view.createPartControl(new Composite(shell, SWT.NONE));
		shell.open();
		shell.layout(true, true);
		pump();
		return view;
	}

	public static IAction toolbarAction(ViewPart view, int index){
		// Items in the order the view added them; each is assumed to be an action item.
		return ((ActionContributionItem) ((ToolBarManager) view.getViewSite().getActionBars().getToolBarManager())
			.getItems()[index]).getAction();
	}

	/**
	 * Depth first, parent before children, so get(0) is the first match in tree order.
	 */
	public static <T> List<T> find(Control control, Class<T> type){
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static <T> T proxy(Class<T> type, Map<String, Object> results){
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {
			type
		}, (self, method, args) -> {
			// Identity equality and hash, so a proxy works as a map key.
			if (method.getName().equals("equals")) {
				return self == args[0];
			}
			if (method.getName().equals("hashCode")) {
				return System.identityHashCode(self);
			}
			Class<?> returnType = method.getReturnType();
			// Methods are matched by name only, regardless of arguments. A method returning a
			// primitive other than boolean must be in the map, or unboxing null fails.
			return results.getOrDefault(method.getName(), returnType == boolean.class ? Boolean.FALSE : null);
		}));
	}
}
