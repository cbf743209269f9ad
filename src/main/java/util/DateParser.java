package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 
 * Converts between GregorianCalendar and the date texts of the status file and the spreadsheets
 *
 */
public class DateParser {

	/**
	 * Written to the status file and read back with this same pattern. It has whole seconds only,
	 * so milliseconds are lost.
	 */
	private static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// Date-time cells as Excel shows them, e.g. 4/11/2011 2:09:48 PM
	private static final String EXCEL_DATE_FORMAT = "M/d/yyyy h:mm:ss a";

	public String readableGregorian(GregorianCalendar calendar) {
		// SimpleDateFormat is not thread-safe, so every call builds its own.
		return new SimpleDateFormat(SQL_DATE_FORMAT).format(calendar.getTime());
	}

	public GregorianCalendar convertSQLDateToGregorian(String date) {
		return parse(date, new SimpleDateFormat(SQL_DATE_FORMAT));
	}

	public GregorianCalendar convertExcelDateToGregorian(String date) {
		// Locale.US fixes the AM/PM marker text whatever the default locale is.
		return parse(date, new SimpleDateFormat(EXCEL_DATE_FORMAT, Locale.US));
	}

	/**
	 * Returns null for text that is not a date of the given format
	 */
	private GregorianCalendar parse(String date, SimpleDateFormat format) {
		GregorianCalendar retval = null;
		try {
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			format.setLenient(false);
			GregorianCalendar calendar = new GregorianCalendar();
			// A null date throws NullPointerException here; only a ParseException is turned into
			// null.
			calendar.setTime(format.parse(date.trim()));
			retval = calendar;
		} catch (ParseException e) {
		}
		return retval;
	}

}
