/* Stand-in of the host application's selection and event dispatcher, not the real host: it keeps
 * the selected object of each class and tells the listeners whose filter matches. */
package ch.elexis.core.data.events;

import ch.elexis.data.Patient;
import ch.elexis.data.PersistentObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElexisEventDispatcher {
	private static final ElexisEventDispatcher instance = new ElexisEventDispatcher();
	private static final Map<Class<?>, PersistentObject> selected = new ConcurrentHashMap<Class<?>, PersistentObject>();
	private final List<ElexisEventListener> listeners = new CopyOnWriteArrayList<ElexisEventListener>();

	public static ElexisEventDispatcher getInstance(){
		return instance;
	}

	public void addListeners(ElexisEventListener... newListeners){
		for (ElexisEventListener listener : newListeners) {
			listeners.add(listener);
		}
	}

	public void removeListeners(ElexisEventListener... oldListeners){
		for (ElexisEventListener listener : oldListeners) {
			listeners.remove(listener);
		}
	}

	public static Patient getSelectedPatient(){
		return getSelected(Patient.class);
	}

	public static <T> T getSelected(Class<T> clazz){
		return clazz.cast(selected.get(clazz));
	}

	/** Selects the object in place of the earlier one of its class and sends EVENT_SELECTED. */
	public static void fireSelectionEvent(PersistentObject object){
		selected.put(object.getClass(), object);
		instance.fire(new ElexisEvent(object, object.getClass(), ElexisEvent.EVENT_SELECTED));
	}

	/** Drops the selection of the class and sends EVENT_DESELECTED. */
	public static void clearSelection(Class<?> clazz){
		PersistentObject object = selected.remove(clazz);
		instance.fire(new ElexisEvent(object, clazz, ElexisEvent.EVENT_DESELECTED));
	}

	private void fire(ElexisEvent ev){
		for (ElexisEventListener listener : listeners) {
			ElexisEvent filter = listener.getElexisEventFilter();
			if (filter.getObjectClass().isAssignableFrom(ev.getObjectClass()) && (filter.getType() & ev.getType()) != 0) {
				listener.catchElexisEvent(ev);
			}
		}
	}
}
