package com.garrotor.advert.payload;

/**
 * One collected payload entry; its fields are written as JSON.
 */
public class DataItem {
	String sessionId;
	long timestamp;

	public DataItem(String sessionId) {
		this.sessionId = sessionId;
		this.timestamp = System.currentTimeMillis();
	}
}
