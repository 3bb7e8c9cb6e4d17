/*
 * Holds a topic string and an optional property map that EventManager passes to every handler.
 * Each instance takes a sequential ID at construction, and sendEvent stamps the send time. The
 * typed getters pass the raw value, which is null when the map or key is absent, to the Shared
 * helpers along with a default.
 */
package com.cyreno.sfl.common;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is just a container for holding information about an event. For an explanation of how to use events
 * see the comments in EventManager.
 * 
 */
public class Event
{
	/**
	 * Counter shared by all instances; the first event created gets ID 1, the second 2, and so on.
	 */
	private static long nextID = 1L;

	private String topic;
	private Map<String, Object> properties;
    private long eventSentAtTime;
    private long id;

	public Event(String topic, Map<String, Object> properties)
	{
		setData(topic, properties);
        // The chained constructors Event() and Event(topic) end here, so each event takes exactly
        // one ID.
        id = nextID++;
    }

	public Event(String topic)
	{
		this(topic, null);
	}

	public Event()
	{
		this(null, null);
	}

	public void setData(String topic, Map<String, Object> properties)
	{
		this.topic = topic;
		// The map is kept by reference, so later changes by the caller are seen through this
		// event.
		this.properties = properties;
	}

	public String getTopic()
	{
		return topic;
	}

	public boolean isTopic(String whichTopic)
	{
		// A null topic never matches, even when whichTopic is null.
		return topic != null && topic.equals(whichTopic);
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public Object getProperty(String propertyName)
	{
		return properties != null ? properties.get(propertyName) : null;
	}

	public int getIntProperty(String propertyName, int defaultValue)
	{
		return Shared.getIntFromObject(getProperty(propertyName), defaultValue);
	}

	public int getIntProperty(String propertyName)
	{
		return getIntProperty(propertyName, 0);
	}

	public boolean getBoolProperty(String propertyName, boolean defaultValue)
	{
		return Shared.getBoolFromObject(getProperty(propertyName), defaultValue);
	}

	public boolean getBoolProperty(String propertyName)
	{
		return getBoolProperty(propertyName, false);
	}

	public Map<String, Object> getProperties()
	{
		return properties;
	}

	public void setProperty(String propertyName, Object data)
	{
		if (propertyName != null)
		{
			// Creates a map on demand so an event built with null properties can still take one; a
			// null name is ignored.
			if (properties == null)
			{
				properties = new HashMap<String, Object>();
			}
			properties.put(propertyName, data);
		}
	}

	public void setProperties(Map<String, Object> properties)
	{
		this.properties = properties;
	}

    public long getEventSentAtTime()
    {
        return eventSentAtTime;
    }

    public void setEventSentAtTime(long eventSentAtTime)
    {
        this.eventSentAtTime = eventSentAtTime;
    }

    public long getID()
    {
        return id;
    }

	@Override
	public String toString()
	{
		// Prints "none" when there is no map.
		return String.format("Event= Topic:%s, Properties:%s, ID:%d, Time Sent:%d", topic, (properties == null ? "none" : properties.toString()), id, eventSentAtTime);
	}
}
