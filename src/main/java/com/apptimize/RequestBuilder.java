package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseEvent> implements Serializable {
	private static final long serialVersionUID = 0L;
	private final EventSource source;
	// token; time stamp; session start; batch index; clock time; sequence number; attributes
	private String name;
	private long startTime;
	private long offset;
	private long endTime;
	private long duration;
	private long interval;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public RequestBuilder(EventSource source) {
		this.source = source;
	}

	protected abstract T self();

	public EventSource getKind() {
		return this.source;
	}

	public T setToken(String checkName) {
		this.name = checkName;
		return this.self();
	}

	public T setTimestamp(long startMs) {
		this.startTime = startMs;
		return this.self();
	}

	public T setSession(long offsetMs) {
		this.offset = offsetMs;
		return this.self();
	}

	public T setEndTime(long endMs) {
		this.endTime = endMs;
		return this.self();
	}

	public T setClock(long durationMs) {
		this.duration = durationMs;
		return this.self();
	}

	public T setSequence(long intervalMs) {
		this.interval = intervalMs;
		return this.self();
	}

	public T setParameters(Map<String, Object> parametersMap) {
		this.parameters = parametersMap;
		return this.self();
	}

	public Map<String, Object> getAttributes() {
		return this.parameters;
	}

	public abstract E build();

	public long getEndTime() {
		return this.endTime;
	}

	public long getClockTime() {
		return this.duration;
	}

	String getToken() {
		return this.name;
	}

	public long getTimestamp() {
		return this.startTime;
	}

	long getSessionStart() {
		return this.offset;
	}

	long getSequence() {
		return this.interval;
	}
}
