package com.cyreno.sfl.common;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The EventManager allows loose coupling of objects by notifying registered handlers when an event
 * has occurred; it is left up to the registered objects to perform some action.
 * <p>
 * Objects which wish to be notified of an event implement the EventManager.EventHandler interface
 * and place the code which handles the event in EventHandler.handleEvent( ... ). A handler registers
 * for zero or more event topics through registerEventTopics( ... ) or for all events by using
 * registerAllEventTopics( ... ).
 * </p>
 * <p>
 * Each event type is called an event topic.  A topic is a non-null string that identifies the type
 * of event that has occurred.
 * </p>
 * <p>
 * Events are sent using EventManager.postEvent or EventManager.sendEvent with an Event object.  The Event
 * object captures information about the event like the topic and allows the notifier to pass additional
 * information about the event via Event.getProperties().
 * <p>
 * Multiple objects can be registered to handle the same topic and registering( or unregistering ) the same
 * handler for a particular topic more than once has no effect.
 */
public class EventManager
{
    private static final String TAG = "SFL.EventManager";

	/**
	 * A postEvent() call without a delay waits this long before sending.
	 */
	private static final int POST_EVENT_DEFAULT_DELAY_MILLIS = 50;

	/**
	 * Pseudo-topic key under which registerAllEventTopics() stores its handlers. Sending an event
	 * with this topic reaches only those handlers.
	 */
	private static final String ALL_EVENT_TOPICS = "EventManager.AllEvents";
	private static final boolean DEBUG_EVENTS = true;

	private static EventManager self;

	public static enum EventStatus
	{
		NOT_HANDLED,
		PARTIALLY_HANDLED,		// a handler handled it, but it can still be acted on at a higher level
		FULLY_HANDLED,
		DONT_CARE				// the handler does not care about the result; ignored when combining results
	}

	/**
	 * Interface that must be implemented by objects who listen for particular events.
	 */
	public interface EventHandler
	{
		public EventStatus handleEvent(Event event);
	}

	private Map<String, Set<EventHandler>> handlerMap = new HashMap<String, Set<EventHandler>>();

	/**
	 * Only creation of the instance is synchronized; registration and sending use handlerMap
	 * without locking.
	 */
	public static synchronized EventManager instance()
	{
		if (self == null)
		{
			self = new EventManager();
		}
		return self;
	}

	private EventManager()
	{
	}

	/**
	 * Registers an EventHandler object for the event topics passed in. If there's an object (A) registered to handle 
	 * some topic (T) and you re-register (A) to handle the topic (T) there will still be a single registration on 
	 * the topic (T).
	 * <p>
	 * Registrations add up: registering a handler again with other topics keeps the earlier topics as well. To change
	 * the registration, call unregisterEventTopics first and then register the handler once again.
	 * </p>
	 * @param handler
	 *            - an object that implements the EventManager.EventHandler interface
	 * @param eventTopics the events to be registered
	 */
	public void registerEventTopics(EventHandler handler, String... eventTopics)
	{
		// A null handler or array is ignored and null topics are skipped. The HashSet makes a
		// repeated registration a no-op.
		if (handler != null && eventTopics != null)
		{
			for (String eventTopic : eventTopics)
			{
				if (eventTopic != null)
				{
					Set<EventHandler> handlers = getCurrTopicHandlers(eventTopic);
					handlers.add(handler);
				}
			}
		}
	}

	/**
	 * Convenience method used to register an EventHandler for all possible event topics.
	 * <p>
	 * This implementation simply calls registerEventTopics(handler, {@value #ALL_EVENT_TOPICS})
	 * </p>
	 * 
	 * @param handler
	 */
	public void registerAllEventTopics(EventHandler handler)
	{
		registerEventTopics(handler, ALL_EVENT_TOPICS);
	}

	/**
	 * Unregisters an object for the event topics passed in.  
	 * <p>
	 * If registered, notifications will no longer be received for these topics. 
	 * <p>
	 * This is particularly important for short-lived objects: a handler stays registered until it is
	 * unregistered, so it keeps receiving events even after it is no longer in use.
	 * </p>
	 * 
	 * @param handler
	 *            an object that implements the EventManager.EventHandler interface
	 * @param eventTopics the events to be unregistered
	 */
	public void unregisterEventTopics(EventHandler handler, String... eventTopics)
	{
		if (handler != null && eventTopics != null)
		{
			for (String eventTopic : eventTopics)
			{
				if (eventTopic != null)
				{
					// For a topic never registered, this stores an empty set as a side effect.
					Set<EventHandler> handlers = getCurrTopicHandlers(eventTopic);
					handlers.remove(handler);
				}
			}
		}
	}

	/**
	 * Convenience method used to unregister an EventHandler for all topics for which it's registered.
	 * 
	 * @param handler
	 */
	public void unregisterAllEventTopics(EventHandler handler)
	{
		if (handler != null)
		{
			// Every key here already exists, so getCurrTopicHandlers() never adds to the map while
			// it is being iterated.
			for (String eventTopic : handlerMap.keySet())
			{
				Set<EventHandler> handlers = getCurrTopicHandlers(eventTopic);
				handlers.remove(handler);
			}
		}
	}

	/**
	 * Returns the live set stored in the map. Sets left empty by unregistering stay in the map.
	 */
	private Set<EventHandler> getCurrTopicHandlers(String topic)
	{
		Set<EventHandler> currTopicHandlers = handlerMap.get(topic);
		if (currTopicHandlers == null)
		{
			currTopicHandlers = new HashSet<EventHandler>();
			handlerMap.put(topic, currTopicHandlers);
		}
		return currTopicHandlers;
	}

	/**
	 * Sends an event after the default delay.
	 *
	 * @param event the event to send
	 */
	public void postEvent(Event event)
	{
		postEvent(event, POST_EVENT_DEFAULT_DELAY_MILLIS);
	}

	public void postEvent(Event event, int delay)
	{
		// The event is stamped and sent only when the runnable runs, not when it is posted.
		Shared.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				sendEvent(event);
			}
		}, delay);
	}

	/**
	 * Sends an event immediately to every handler registered for its topic and to every handler
	 * registered for all topics.
	 * <p>
	 * Although it is not prohibited for the properties to be modified in the event handler, it is not recommended.
	 * This is because each EventHandler will share the same properties instance so if the properties object is modified
	 * in the event handler, all other handlers which handle that topic will see this modification which could
	 * otherwise be an unpredictable side effect.
	 * </p>
	 * 
	 * @param event - the event to send
	 * @return
	 * 		the combined status of the handlers; NOT_HANDLED if the event or its topic is null or no handler is registered
	 */
	public EventStatus sendEvent(Event event)
	{
		EventStatus retval = EventStatus.NOT_HANDLED;

		if (event != null && event.getTopic() != null)
		{
			// Set on every send, so an event sent again gets a new time.
			event.setEventSentAtTime(System.currentTimeMillis());

			if (SFLApp.isDebugOn())
			{
				Log.i("EventManager", "Sending Event: " + event.toString());
			}

			// Copying into one set means a handler registered for both the topic and all events
			// runs once. It also means registrations changed by a handler don't alter this loop.
			// HashSet order makes the call order unspecified.
			Set<EventHandler> eventHandlers = new HashSet<EventHandler>();
			Set<EventHandler> eventRegisteredHandlers = handlerMap.get(event.getTopic());
			Set<EventHandler> allEventRegisteredHandlers = handlerMap.get(ALL_EVENT_TOPICS);

			if (eventRegisteredHandlers != null)
			{
				eventHandlers.addAll(eventRegisteredHandlers);
			}

			if (allEventRegisteredHandlers != null)
			{
				eventHandlers.addAll(allEventRegisteredHandlers);
			}

			if (eventHandlers.isEmpty())
			{
				retval = EventStatus.NOT_HANDLED;
			}
			else
			{
				// Indexed by ordinal for NOT_HANDLED, PARTIALLY_HANDLED and FULLY_HANDLED only.
				// Reordering the enum breaks this.
				boolean[] resultStatus = {false, false, false};

				for (EventHandler eventHandler : eventHandlers)
				{
					// Handlers must not return null, because ordinal() is called on the result.
					EventStatus currStatus = eventHandler.handleEvent(event);
					if (currStatus != EventStatus.DONT_CARE)
					{
						resultStatus[currStatus.ordinal()] = true;
					}
				}

				// Any PARTIALLY_HANDLED wins. FULLY plus NOT gives PARTIALLY_HANDLED, and only
				// DONT_CARE results give NOT_HANDLED.
				if (resultStatus[EventStatus.PARTIALLY_HANDLED.ordinal()])
				{
					retval = EventStatus.PARTIALLY_HANDLED;
				}
				else if (resultStatus[EventStatus.NOT_HANDLED.ordinal()] && resultStatus[EventStatus.FULLY_HANDLED.ordinal()])
				{
					//partially handled. Some handlers handled it, but not all of them
					retval = EventStatus.PARTIALLY_HANDLED;
				}
				else if (resultStatus[EventStatus.FULLY_HANDLED.ordinal()])
				{
					retval = EventStatus.FULLY_HANDLED;
				}
				else
				{
					retval = EventStatus.NOT_HANDLED;
				}
			}
		}
		return retval;
	}
}
