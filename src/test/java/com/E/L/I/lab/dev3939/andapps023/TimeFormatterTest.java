/*
 * Pins the clock format for a millisecond count.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesBelowAnHourAndHoursFromAnHour() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 83,999 ms shows as 1:23: leftover milliseconds are dropped, not rounded.
		assertEquals("1:23", TimeFormatter.format(83_999));
		assertEquals("59:59", TimeFormatter.format(3_599_000));
		assertEquals("1:00:00", TimeFormatter.format(3_600_000));
		assertEquals("2:03:04", TimeFormatter.format(7_384_000));
	}
}
