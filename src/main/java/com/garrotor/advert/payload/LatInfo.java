package com.garrotor.advert.payload;

/**
 * The device id used for tracking, whether the user limits ad tracking, and where the id comes
 * from: "g" (advertising id), "gr" (advertising id, tracking limited) or "v" (the SDK's own id).
 */
public class LatInfo {
	public String deviceId;
	public boolean latEnabled;
	public String source;

	@Override
	public String toString() {
		return "LatInfo{deviceId=" + deviceId + ", latEnabled=" + latEnabled + ", source=" + source + "}";
	}
}
