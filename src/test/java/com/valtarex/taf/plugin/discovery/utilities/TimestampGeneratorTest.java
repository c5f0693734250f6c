/*
 * Checks TimestampGenerator. currentTimestamp is expected to give ISO-8601 UTC text with
 * milliseconds and a Z suffix. timeDelta is expected to give the absolute difference in
 * milliseconds between two ISO texts or between epoch milliseconds and an ISO text, and to throw
 * IllegalArgumentException for text that is not a full date-time.
 */
package com.valtarex.taf.plugin.discovery.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimestampGeneratorTest {

    /**
     * This instant is 1577836800000 milliseconds after the epoch, which the epoch-millisecond
     * cases below rely on.
     */
    private static final String START = "2020-01-01T00:00:00.000Z";

    @Test
    public void currentTimestampIsIsoUtcWithMillisAndReadsBackAsNow() {
        long before = System.currentTimeMillis();
        String now = TimestampGenerator.currentTimestamp();
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // The 5000 ms bound only allows for the time between reading the clock and formatting the
        // timestamp.
        assertTrue(TimestampGenerator.timeDelta(before, now) < 5000);
    }

    @Test
    public void timeDeltaIsAbsoluteAndHonoursOffsets() {
        // 01:00:01.500 at +01:00 is 00:00:01.500 UTC, which is 1500 ms after START. The result is
        // 1500 only if the offset is applied.
        assertEquals(1500, TimestampGenerator.timeDelta(START, "2020-01-01T01:00:01.500+01:00"));
        assertEquals(1500, TimestampGenerator.timeDelta("2020-01-01T01:00:01.500+01:00", START));
        assertEquals(1500, TimestampGenerator.timeDelta(1577836801500L, START));
        // 1577836798500 is 1.5 s before START, and 1577836801500 on the line above is 1.5 s after
        // it. Both giving 1500 shows the delta is absolute.
        assertEquals(1500, TimestampGenerator.timeDelta(1577836798500L, START));
    }

    @Test
    public void textNotInIsoDateTimeFormIsRejected() {
        // A date with no time part is expected to be rejected, not read as midnight.
        assertThrows(IllegalArgumentException.class, () -> TimestampGenerator.timeDelta(START, "2020-01-01"));
        assertThrows(IllegalArgumentException.class, () -> TimestampGenerator.timeDelta("yesterday", START));
    }
}
