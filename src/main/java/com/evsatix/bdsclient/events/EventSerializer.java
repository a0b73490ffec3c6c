package com.evsatix.bdsclient.events;

import java.util.List;

/**
 * 
 * This interface allows to implement a custom serialization
 *
 */
public interface EventSerializer {
	
	/**
	 * @param events list of events to serialize
	 * @return String representing the serialized String
	 */
	public String serialize(List<BDSClientEvent> events);
	
	/**
	 * 
	 * @param strData String representing the list of events
	 * @return List of events to be sent
	 */
	public List<BDSClientEvent> deserialize(String strData);
	
	
}
