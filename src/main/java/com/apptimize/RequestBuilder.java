/*
 * Base for fluent event builders: each setter stores one field and returns self(), typed as the
 * concrete subclass T, so calls chain without casts. Subclasses supply self() and build(), which
 * produces the event E from the gathered values.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseEvent> implements Serializable {
	private static final long serialVersionUID = 0L;
	private final EventSource source;
	private String userId;
	private long timestamp;
	private long sessionStart;
	private long endTime;
	private long clockTime;
	private long sequence;
	/**
	 * Starts as an empty map; setAttributes replaces the reference rather than copying, and
	 * getAttributes returns the held map itself, so callers share it.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public RequestBuilder(EventSource source) {
		this.source = source;
	}

	/**
	 * Must return this as T; every setter's return value relies on it.
	 */
	protected abstract T self();

	public EventSource getKind() {
		return this.source;
	}

	public T setUserId(String userId) {
		this.userId = userId;
		return this.self();
	}

	public T setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this.self();
	}

	public T setSessionStart(long sessionStart) {
		this.sessionStart = sessionStart;
		return this.self();
	}

	public T setEndTime(long endTime) {
		this.endTime = endTime;
		return this.self();
	}

	public T setClockTime(long clockTime) {
		this.clockTime = clockTime;
		return this.self();
	}

	public T setSequence(long sequence) {
		this.sequence = sequence;
		return this.self();
	}

	public T setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
		return this.self();
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	public abstract E build();

	public long getEndTime() {
		return this.endTime;
	}

	public long getClockTime() {
		return this.clockTime;
	}

	String getUserId() {
		return this.userId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	long getSessionStart() {
		return this.sessionStart;
	}

	long getSequence() {
		return this.sequence;
	}
}
