/*
 * Checks that a status time survives formatting and parsing to the second, that Excel-style times
 * read the twelve-hour clock, and that unparseable text gives null.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DateParserTest {

	@Test
	public void statusTimeRoundTripsToTheSecond() {
		DateParser dp = new DateParser();
		// Month 11 is December; the 700 ms are dropped by the format, so they are zeroed before
		// comparing.
		GregorianCalendar time = new GregorianCalendar(2026, 11, 12, 18, 41, 15);
		time.set(GregorianCalendar.MILLISECOND, 700);
		String written = dp.readableGregorian(time);
		assertEquals("2026-12-12 18:41:15", written);
		time.set(GregorianCalendar.MILLISECOND, 0);
		assertEquals(time.getTime(), dp.convertSQLDateToGregorian(written).getTime());
	}

	@Test
	public void excelDateTimesReadTheTwelveHourClock() {
		DateParser dp = new DateParser();
		assertEquals(new GregorianCalendar(2011, 3, 11, 14, 9, 48).getTime(), dp.convertExcelDateToGregorian("4/11/2011 2:09:48 PM").getTime());
		// 12:05 AM maps to hour 0, not 12.
		assertEquals(new GregorianCalendar(2011, 0, 2, 0, 5, 0).getTime(), dp.convertExcelDateToGregorian("1/2/2011 12:05:00 AM").getTime());
		assertNull(dp.convertExcelDateToGregorian(""));
		assertNull(dp.convertExcelDateToGregorian("not a date"));
	}

}
