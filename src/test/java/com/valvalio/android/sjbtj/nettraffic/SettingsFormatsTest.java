package com.valvalio.android.sjbtj.nettraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import unnamed.AppUtils;

/**
 * The traffic service's date and traffic texts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFormatsTest {
	private static final long MB = 1024L * 1024L;

	@Test
	public void trafficTexts() {
		assertEquals("1023B", DateUtils.getTrafficShowMessage(1023));
		assertEquals("1.00KB", DateUtils.getTrafficShowMessage(1024));
		assertEquals("1.50KB", DateUtils.getTrafficShowMessage(1536));
		assertEquals("5.00MB", DateUtils.getTrafficShowMessage(5 * MB));
		assertEquals("1.25GB", DateUtils.getTrafficShowMessage(1280 * MB));
		assertEquals("0.50MB", DateUtils.getTrafficShowMessageM(MB / 2));
		assertEquals("2048.00MB", DateUtils.getTrafficShowMessageM(2048 * MB));
	}

	@Test
	public void dates() {
		// NetTrafficManager compares the first 10 characters and reads the day at 8..10.
		String now = NetworkUtil.getCurrentDate();
		assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals(now.substring(0, 10), DateUtils.getCurrentDate().substring(0, 10));

		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			assertEquals("1970-01-01 08:00:01", AppUtils.getDateTimeByMillisecond("1000"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
