package renbedor.LiCore;

import java.util.Date;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A point in time in milliseconds since the epoch, as the server's {"$date": ms} objects carry it.
 */
public class ISO8601DateFormat {

	private final long timeStamp;

	public ISO8601DateFormat() {
		this(System.currentTimeMillis());
	}

	public ISO8601DateFormat(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public ISO8601DateFormat(Date date) {
		this(date.getTime());
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public LiJSONObject getDateObject() throws LiJSONException {
		// The key is LiObjRequest.getDatetag() and the value is raw milliseconds, not ISO text.
		return new LiJSONObject().put(LiObjRequest.getDatetag(), timeStamp);
	}

	@Override
	public String toString() {
		// Prints the milliseconds, e.g. "1000", not an ISO 8601 string.
		return String.valueOf(timeStamp);
	}
}
