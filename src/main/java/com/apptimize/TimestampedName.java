package com.apptimize;

import java.util.Date;

/**
 * Holder for a name and a timestamp.
 */
public class TimestampedName {
    final private Date timestamp;
    final private String name;

    TimestampedName(final Date timestamp, final String name) {
        this.timestamp = timestamp;
        this.name = name;
    }

    /**
     * Get the timestamp.
     *
     * @return  timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Get the name.
     *
     * @return  name
     */
    public String getName() {
        return name;
    }
}
