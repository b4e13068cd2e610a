/*
 * Base class of the components that are registered as an OSGi EventHandler. The Event Admin calls
 * handleEvent, which hands every event on to the subclass through doHandleEvent.
 */
package com.welvera.osgi.fw.utils.events;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * An {@link EventHandler} that hands every event it receives on to its subclass.
 */
public abstract class AbstractEventHandlerProxy implements EventHandler {

	/**
	 * Called by the Event Admin for each event on a topic the handler is registered for.
	 *
	 * @param event
	 *            - The received OSGi event.
	 */
	public void handleEvent(Event event) {
		doHandleEvent(event);
	}

	/**
	 * Handle an event received by this handler.
	 *
	 * @param event
	 *            - The received OSGi event.
	 */
	public abstract void doHandleEvent(Event event);
}
