package com.synenex.easyfit.lib.data;

import com.synenex.easyfit.lib.debug.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Buffers event ids together with a cached, formattable timestamp.
 */
public final class EventTimeLog {

    /**
     * Holds boxed event ids. Adding, copying and clearing take the lock of this list.
     */
    private ArrayList events;
    private final SimpleDateFormat dateFormat;
    private Date timestamp;

    /**
     * Default constructor; builds the event buffer and formatter.
     */
    public EventTimeLog() {
        super();

    	this.events = new ArrayList();
    	// The Z pattern prints the zone as a numeric offset such as +0100, so every result carries
    	// its offset.
    	this.dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
    	// The timestamp is taken once here and stays fixed until the next refresh.
    	this.refreshTimestamp();
    }

    /**
     * Logs an event ID to the buffer.
     * 
     * @param eventID
     *            - the event ID.
     */
    public final void logEvent (int eventID) {
    	synchronized (this.events) {	
    		// The int id is boxed to an Integer, so copies from getEvents hold Integer elements.
    		this.events.add (eventID);
    	}
    }
    
    /**
     * Refreshes the cached time.
     */
    public final void refreshTimestamp() {
    	this.timestamp = new Date (System.currentTimeMillis());
    }
    
    /**
     * Builds a time string in the desired time zone.
     * 
     * @param timezone
     *            - The time zone area id string (GMT or UTC)
     *            
     * @return The formatted time string.
     */
    public final String formatTimestamp (String timezone) {
    	StringBuilder builder = new StringBuilder();

        // Only the exact, case-sensitive ids "GMT" and "UTC" give a zero offset. Any other id,
        // even a valid zone name, falls back to the device default zone. A null id throws here.
        if (!(timezone. equals ("GMT") || timezone. equals ("UTC"))) {
            this.dateFormat. setTimeZone (TimeZone. getDefault());
        } else {
            DebugLog. logTagged ("TIMEZONE", "Getting UTC timezone. Got: "
                + TimeZone. getTimeZone ("UTC"));

            // TimeZone falls back to GMT for an id it cannot parse, so "+0000" still yields a zero
            // offset. This call changes the one shared formatter, so concurrent calls can format
            // with each other's zone.
            this.dateFormat. setTimeZone (TimeZone. getTimeZone ("+0000"));
        }
                    
        // Formats the cached time, not the current time, so call refreshTimestamp first for a
        // fresh value.
        builder. append (this.dateFormat. format (this.timestamp));
        
        return builder. toString();
    }
    
    /**
     * Obtains a copy of the currently buffered events.
     * 
     * @return the ArrayList of events.
     */
    public final ArrayList getEvents() {
    	// Shallow copy: callers may change the returned list without touching the buffer.
    	synchronized (this.events) {
    		return (ArrayList) this.events. clone();
    	}
    }

    /**
     * Clears the event buffer.
     */
    public final void clearEvents () {
        synchronized (this.events) {
            events.clear ();
        }
    }
}
