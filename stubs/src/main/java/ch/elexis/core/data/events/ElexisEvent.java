/* Stand-in of the host application's event, not the real host: an object, its class and the event
 * type; as a listener's filter, the class and the types it wants. */
package ch.elexis.core.data.events;

import ch.elexis.data.PersistentObject;

public class ElexisEvent {
	public static final int EVENT_SELECTED = 1;
	public static final int EVENT_DESELECTED = 2;

	private final PersistentObject object;
	private final Class<?> objectClass;
	private final int type;

	public ElexisEvent(PersistentObject object, Class<?> objectClass, int type){
		this.object = object;
		this.objectClass = objectClass;
		this.type = type;
	}

	public PersistentObject getObject(){
		return object;
	}

	public Class<?> getObjectClass(){
		return objectClass;
	}

	public int getType(){
		return type;
	}
}
