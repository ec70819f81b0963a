/* Stand-in of the host application's event listener, not the real host. */
package ch.elexis.core.data.events;

public interface ElexisEventListener {
	void catchElexisEvent(ElexisEvent ev);

	/** The class and event types this listener receives. */
	ElexisEvent getElexisEventFilter();
}
