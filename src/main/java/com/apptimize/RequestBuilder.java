package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseEvent3> implements Serializable {
	private static final long serialVersionUID = 0L;
	private final EventSource source;
	private String name;
	private long startTime;
	private long offset;
	private long endTime;
	private long duration;
	private long interval;
	private Map<String, Object> parameters;

	public RequestBuilder(EventSource source) {
		this.source = source;
	}

	protected abstract T self();

	public EventSource getSource() {
		return this.source;
	}

	public T setName(String checkName) {
		this.name = checkName;
		return this.self();
	}

	public T setStartTime(long startMs) {
		this.startTime = startMs;
		return this.self();
	}

	public T setOffset(long offsetMs) {
		this.offset = offsetMs;
		return this.self();
	}

	public T setEndTime(long endMs) {
		this.endTime = endMs;
		return this.self();
	}

	public T setDuration(long durationMs) {
		this.duration = durationMs;
		return this.self();
	}

	public T setInterval(long intervalMs) {
		this.interval = intervalMs;
		return this.self();
	}

	public T setParameters(Map<String, Object> parametersMap) {
		this.parameters = parametersMap;
		return this.self();
	}

	public Map<String, Object> getParameters() {
		return this.parameters;
	}

	public abstract E build();

	public long getEndTime() {
		return this.endTime;
	}

	public long getDuration() {
		return this.duration;
	}
}
