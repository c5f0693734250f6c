/*
 * Produces and compares ISO-8601 timestamps with milliseconds, creating them in UTC and measuring
 * the gaps between them in milliseconds.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimestampGenerator {
	
	private static final DateTimeFormatter formatter  = ISODateTimeFormat.dateTime();
	
	private TimestampGenerator() { 
        super();
	}
	
	public static String currentTimestamp() {
		DateTime date = new DateTime(DateTimeZone.UTC);
		return date.toString(formatter);
	}
	
	public static long timeDelta(String firstDate, String secondDate) {
		DateTime first = formatter.parseDateTime(firstDate);
		DateTime second = formatter.parseDateTime(secondDate);
		 
		// The absolute value makes argument order irrelevant. Strings not in this format make
		// parseDateTime throw.
		return Math.abs(first.getMillis() - second.getMillis());
	}
	
	/**
	 * now is in epoch milliseconds, for example from System.currentTimeMillis.
	 */
	public static long timeDelta(long now, String secondDate) {
		DateTime second = formatter.parseDateTime(secondDate);
		 
		return Math.abs(now - second.getMillis());
	}
}
