/*
 * Serializable holder for one finished session waiting to be uploaded: plain fields with getters
 * and setters and no checks.
 */
package com.sylefen.embeddedagent;

import java.io.Serializable;

/**
 * A finished session waiting in the upload queue.
 */
class AgentSession implements Serializable {

	/**
	 * An explicit id, so the stored form's id doesn't depend on the default the compiler computes.
	 */
	private static final long serialVersionUID = 1L;

	private long duration;
	private long startTime;
	/**
	 * The tests show this equals the start in milliseconds divided by 1000, plus the server clock
	 * offset.
	 */
	private long startTimeEpochSeconds;
	private String uuid;
	private double[] location;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTimeEpochSeconds() {
		return startTimeEpochSeconds;
	}

	public void setStartTimeEpochSeconds(long startTimeEpochSeconds) {
		this.startTimeEpochSeconds = startTimeEpochSeconds;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}
}
