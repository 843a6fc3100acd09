package com.zalroren.base.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event registry returned by <code>ResSystem.getEvents()</code>. A daemon timer posts
 * "ClockTicker: Quarter-hour" on every quarter hour and "ClockTicker: Hour" on every hour.
 * Events are delivered in the posting thread, in registration order.
 */
public class EventManager {
    public static final String QUARTER_HOUR = "ClockTicker: Quarter-hour";
    public static final String HOUR = "ClockTicker: Hour";

    private static final long QUARTER_HOUR_MILLIS = 15 * 60 * 1000L;

    private final Map<String, List<Object>> interests = new HashMap<String, List<Object>>();
    private Timer clock;

    EventManager() {
    }

    /**
     * Delivers <code>eventName</code> events to <code>registrant</code>.
     */
    public void registerInterest(String eventName, EventRegistrant registrant) {
        register(eventName, registrant);
    }

    /**
     * Same as {@link #registerInterest}, but holds the registrant only weakly, so
     * the registration ends when it is garbage collected.
     */
    public void registerWeakInterest(String eventName, EventRegistrant registrant) {
        register(eventName, new WeakReference<EventRegistrant>(registrant));
    }

    /**
     * Delivers the event <code>eventName</code> to its registrants; a registrant that
     * throws is reported to the message log and the others still get the event.
     */
    void postEvent(String eventName) {
        List<EventRegistrant> targets = new ArrayList<EventRegistrant>();
        synchronized (this) {
            List<Object> entries = interests.get(eventName);
            if (entries == null)
                return;
            for (Iterator<Object> i = entries.iterator(); i.hasNext();) {
                Object entry = i.next();
                if (entry instanceof WeakReference) {
                    entry = ((WeakReference<?>) entry).get();
                    if (entry == null) {
                        i.remove();
                        continue;
                    }
                }
                targets.add((EventRegistrant) entry);
            }
        }
        EventInformation event = new EventInformation(eventName);
        for (EventRegistrant target : targets) {
            try {
                target.notify(event);
            } catch (RuntimeException e) {
                ResSystem.getLog().reportException(e, "while delivering event " + eventName);
            }
        }
    }

    private synchronized void register(String eventName, Object entry) {
        List<Object> entries = interests.get(eventName);
        if (entries == null) {
            entries = new ArrayList<Object>();
            interests.put(eventName, entries);
        }
        entries.add(entry);
        if (clock == null)
            startClock();
    }

    private void startClock() {
        clock = new Timer("ClockTicker", true);
        long now = System.currentTimeMillis();
        long delay = QUARTER_HOUR_MILLIS - now % QUARTER_HOUR_MILLIS;
        clock.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                postEvent(QUARTER_HOUR);
                Calendar tick = Calendar.getInstance();
                tick.setTimeInMillis(scheduledExecutionTime() + 30000L);
                if (tick.get(Calendar.MINUTE) == 0)
                    postEvent(HOUR);
            }
        }, delay, QUARTER_HOUR_MILLIS);
    }
}
