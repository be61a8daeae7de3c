package com.ralveto.util;

import android.annotation.SuppressLint;

import com.ralveto.type.DateRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{

	// Public Constants
	// -----------------------------------------
	public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * 86,400,000 fits in an int, so the int multiplication above does not overflow.
	 */
	public static final long MILLIS_PER_HOUR = 1000 * 60 * 60;
	public static final long MILLIS_PER_MINUTE = 1000 * 60;
	public static final long MILLIS_PER_SECOND = 1000;
	public static final long NANOS_PER_MILLIS = 1000000;
	public static final long NANOS_PER_SECOND = 1000 * NANOS_PER_MILLIS;
	/**
	 * About 30.42 days, which ignores leap years.
	 */
	public static final float DAYS_PER_MONTH = 365.0F / 12.0F;
	public static final int DAYS_PER_WEEK = 7;

	@SuppressLint("SimpleDateFormat")
	private final static DateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	// Static Initialization
	// --------------------------------
	static
	{
		// The 'Z' in the pattern is a literal, so the output is only correct while the zone is
		// UTC.
		jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// Constants, duty at hand
	// ---------------------------------------

	/** Calendar modify mode */
	private static final int MODIFY_TRUNCATE = 0;
	private static final int MODIFY_ROUND = 1;
	private static final int MODIFY_CEILING = 2;
	/** A value to differentiate semimonth */
	public static final int SEMI_MONTH = 1001;

	/** Date field or calendar field */
	private final static int fields[][] =
	{
		{Calendar.MILLISECOND},
		{Calendar.SECOND},
		{Calendar.MINUTE},
		{Calendar.HOUR_OF_DAY, Calendar.HOUR},
		{Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.AM_PM},
		{Calendar.MONTH, SEMI_MONTH},
		{Calendar.YEAR},
		{Calendar.ERA}
	};
	public static Date getDate(final int y, final int m, final int d)
	{
		return getDate(y, m, d, 0, 0, 0);
	}

	public static Date getDate(final int y, final int m, final int d, final int h, final int min, final int s)
	{
		return getDate(y, m, d, h, min, s, TimeZone.getDefault(), Locale.getDefault());
	}

	public static Date getDate(final int y, final int m, final int d, final int h, final int min, final int s, final TimeZone zone, final Locale locale)
	{
		final Calendar c = Calendar.getInstance(zone, locale);
		c.set(Calendar.YEAR, y);
		// m is 1-based, while Calendar months are 0-based.
		c.set(Calendar.MONTH, m - 1);
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, s);
		// getInstance starts at the current time, so milliseconds must be cleared.
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	public static Date getDate(final DateFormat format, final CharSequence value)
	{
		Date d = null;
		try
		{
			// A null value yields the current time. A parse failure yields null.
			d = (value == null) ? new Date() : format.parse(value.toString());
		}
		catch (ParseException e)
		{
			// Ignore Errors!
		}
		return d;
	}

	@SuppressLint("SimpleDateFormat")
	public static Date getDate(final CharSequence s, final CharSequence pattern, final TimeZone timeZone)
	{
		Date date = null;
		// A blank text or pattern yields null. A null time zone keeps the formatter's default
		// zone.
		if (!StringUtils.isBlank(s) && !StringUtils.isBlank(pattern))
		{
			final DateFormat formatter = new SimpleDateFormat(pattern.toString());
			if (timeZone != null)
				formatter.setTimeZone(timeZone);
			try
			{
				date = formatter.parse(s.toString());
			}
			catch (final ParseException e)
			{
			}
		}
		return date;
	}

	public static Date getDate(final CharSequence value)
	{
		final long x = NumberUtils.toLong(value, 0);
		// Treats the value as epoch milliseconds. A result of 0, whether parsed or the given
		// default, yields null.
		return (x == 0) ? null : new Date(x);
	}

	public static Calendar getCalendar(final DateFormat format, final CharSequence value)
	{
		return getCalendar(getDate(format, value));
	}
	public static Calendar getCalendar(final Date d)
	{
		return getCalendar(d, TimeZone.getDefault());
	}

	public static Calendar getCalendar(final Date d, final TimeZone tz)
	{
		final Calendar c;
		if (d == null)
		{
			c = null;
		}
		else
		{
			c = Calendar.getInstance(tz);
			c.setTime(d);
		}
		return c;
	}

	public static int getYear(final Date date)
	{
		return getYear(date, TimeZone.getDefault());
	}

	public static int getYear(final Date date, final TimeZone tz)
	{
		return getCalendar(date, tz).get(Calendar.YEAR);
	}
	public static int getMonth(final Date d)
	{
		final Calendar cal = getCalendar(d);
		return cal.get(Calendar.MONTH) + 1;
	}

	public static Calendar getFirstDayOfTaxYear(final Date d, final int beginMonth)
	{
		final Calendar cal = Calendar.getInstance();
		if (d != null)
			cal.setTime(d);
		final int currentMonth = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		// beginMonth is 1-based. For March 2024 with beginMonth 4, the result is April 1, 2023.
		if (currentMonth < beginMonth)
			--year;
		final int firstDayMonth = beginMonth;
		cal.set(year, firstDayMonth - 1, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	public static Date add(final Date date, final int field, final int amount)
	{
		return add(date, TimeZone.getDefault(), field, amount);
	}

	public static Date add(final Date date, final TimeZone tz, final int field, final int amount)
	{
		final Date d;
		if (date == null)
		{
			d = null;
		}
		else
		{
			final Calendar c = getCalendar(date, tz);
			c.add(field, amount);
			d = c.getTime();
		}
		return d;
	}
	public static boolean isWithin(final Date date, final Date start, final Date end)
	{
		boolean isWithin = false;
		// Start is inclusive and end is exclusive. A null bound is open, and two null bounds give
		// false.
		if (date != null && (start != null || end != null))
		{
			if (start == null)
				isWithin = date.getTime() < end.getTime();
			else if (end == null)
				isWithin = start.getTime() <= date.getTime();
			else
				isWithin = start.getTime() <= date.getTime() && date.getTime() < end.getTime();
		}
		return isWithin;
	}

	public static boolean isWithin(final Date date, final DateRange dateRange)
	{
		return date == null || dateRange == null ? false : dateRange.includes(date);
	}

	public static boolean isSameDay(final Date d1, final Date d2)
	{
		return isSameDay(d1, d2, TimeZone.getDefault());
	}

	public static boolean isSameDay(final Date d1, final Date d2, final TimeZone tz)
	{
		return isSameDay(getCalendar(d1, tz), getCalendar(d2, tz));
	}

	public static boolean isSameDay(final Calendar cal1, final Calendar cal2)
	{
		boolean same;
		// Two null calendars count as the same day; a single null does not.
		if (cal1 == null && cal2 == null)
			same = true;
		else if (cal1 == null || cal2 == null)
			same = false;
		else
		{
			same = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) //
					&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
		}
		return same;
	}

	public static boolean isSameWeek(final Date d1, final Date d2)
	{
		return isSameWeek(d1, d2, TimeZone.getDefault());
	}

	public static boolean isSameWeek(final Date d1, final Date d2, final TimeZone tz)
	{
		return isSameWeek(getCalendar(d1, tz), getCalendar(d2, tz));
	}

	public static boolean isSameWeek(final Calendar cal1, final Calendar cal2)
	{
		boolean same;
		if (cal1 == null && cal2 == null)
			same = true;
		else if (cal1 == null || cal2 == null)
			same = false;
		else
		{
			// This changes the first day of the week on the caller's calendars.
			cal1.setFirstDayOfWeek(Calendar.MONDAY);
			cal2.setFirstDayOfWeek(Calendar.MONDAY);

			same = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& weekYear(cal1) == weekYear(cal2) //
					&& cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
		}
		return same;
	}

	private static int weekYear(final Calendar c)
	{
		final int year = c.get(Calendar.YEAR);
		final int week = c.get(Calendar.WEEK_OF_YEAR);
		if (c.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1)
			return year + 1;
		if (c.get(Calendar.MONTH) == Calendar.JANUARY && week >= 52)
			return year - 1;
		return year;
	}

	public static Date max(final Date d1, final Date d2)
	{
		if (d1 == null)
			return d2;
		if (d2 == null)
			return d1;

		// On a tie, d2 is returned.
		return d1.after(d2) ? d1 : d2;
	}

	public static Date min(final Date d1, final Date d2)
	{
		if (d1 == null)
			return d2;
		if (d2 == null)
			return d1;

		return d1.before(d2) ? d1 : d2;
	}

	public static String toString(final long elapsedInMinutes)
	{
		String value = "0m";
		// Zero or negative input gives "0m". 125 gives "2h5m" and 45 gives "45m".
		if (elapsedInMinutes > 0)
		{
			final long hours = elapsedInMinutes / 60;
			final long minutes = elapsedInMinutes % 60;

			final StringBuilder sb = new StringBuilder();
			if (hours > 0)
				sb.append(hours).append('h');
			sb.append(minutes).append('m');
			value = sb.toString();
		}
		return value;
	}

	public static String toStringElapse(final Date d)
	{
		// Uses the absolute difference, so future dates work too. 135 minutes gives "2:15".
		final long elapsedMillis = Math.abs(System.currentTimeMillis() - d.getTime());
		final long elapsedMinutes = elapsedMillis / MILLIS_PER_MINUTE;
		final long hours = elapsedMinutes / 60;
		final long minutes = elapsedMinutes % 60;

		return String.format("%d:%02d", hours, minutes);
	}

	/**
	 * Returns iso8601 label for the {@link Date}.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String toISOString(final Date date)
	{
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}

	public static String extractMonthAndDate(String s)
	{
		final int begin = Math.min(s.indexOf('M'), s.indexOf('d'));
		final int end = Math.max(s.lastIndexOf('M'), s.lastIndexOf('d'));
		// If either 'M' or 'd' is missing, begin is -1 and the pattern is returned unchanged.
		if (begin >= 0 && end >= 0)
			s = s.substring(begin, end + 1);
		return s;
	}
	public static Date merge(final Date dateA, final Date dateB)
	{
		return merge(dateA, dateB, TimeZone.getDefault());
	}
	public static Date merge(final Date dateA, final Date dateB, final TimeZone tz)
	{
		final Date merged;
		if (dateA == null)
			merged = dateB;
		else if (dateB == null)
			merged = dateA;
		else
		{
			final Calendar calA = getCalendar(dateA, tz);
			final Calendar calB = getCalendar(dateB, tz);
			calB.set(Calendar.ERA, calA.get(Calendar.ERA));
			calB.set(Calendar.YEAR, calA.get(Calendar.YEAR));
			// Keeps the calendar day of dateA and the time of day of dateB.
			calB.set(Calendar.DAY_OF_YEAR, calA.get(Calendar.DAY_OF_YEAR));
			merged = calB.getTime();
		}
		return merged;
	}
	public static String format(final DateFormat format, final Date value)
	{
		return value == null ? "" : format.format(value);
	}
	public static String toJSON(final Date date)
	{
		if (date == null)
			return null;
		synchronized (jsonDateFormat)
		{
			return jsonDateFormat.format(date);
		}
	}
	public static boolean isWeekend(final Date d)
	{
		return isWeekend(getCalendar(d));
	}
	public static boolean isWeekend(final Calendar c)
	{
		if (c == null)
			return false;
		final int day = c.get(Calendar.DAY_OF_WEEK);
		return (day == Calendar.SATURDAY || day == Calendar.SUNDAY);
	}
	public static int daysDiff(Date date, Date forDate)
	{
		// Integer division truncates, and days across a DST change are not 24 hours long. The loop
		// therefore checks diff-1..diff+1 by calendar day, and falls back to diff if none match.
		final int diff = (int)((date.getTime() - forDate.getTime()) / MILLIS_PER_DAY);
		for (int i = diff - 1; i < diff + 2; ++i)
			if (isSameDay(date, DateUtils.add(forDate, Calendar.DAY_OF_MONTH, i)))
				return i;
		return diff;
	}
	public static int monthsDiff(Calendar startDate, Calendar endDate)
	{
		// Calendar.MONTH is 0-based. November 2023 to February 2024 gives 12 * 1 + (1 - 10) = 3.
		return 12 * diff(startDate, endDate, Calendar.YEAR) + diff(startDate, endDate, Calendar.MONTH);
	}
	public static int diff(Calendar forDate, Calendar date, int field)
	{
		return date.get(field) - forDate.get(field);
	}
	public static int diff(Date forDate, Date date, int field)
	{
		return getCalendar(date).get(field) - getCalendar(forDate).get(field);
	}
	/**
	 * <p>
	 * Truncate a date to the specified level.
	 * </p>
	 * 
	 * @param date the date to work with, may be null
	 * @param field the field from <code>Calendar</code> or <code>SEMI_MONTH</code>
	 * @return the truncated date, or <code>null</code> if the date is <code>null</code>
	 * @throws IllegalArgumentException if the field is not supported
	 */
	public static Date truncate(final Date date, final int field)
	{
		final Date dateTruncated;
		if (date == null)
			dateTruncated = null;
		else
		{
			// Truncation uses the default time zone.
			final Calendar truncated = Calendar.getInstance();
			truncated.setTime(date);
			modify(truncated, field, DateUtils.MODIFY_TRUNCATE);
			dateTruncated = truncated.getTime();
		}
		return dateTruncated;
	}

	/**
	 * <p>
	 * Truncate a date to the specified level. The given calendar is not altered.
	 * </p>
	 * 
	 * @param date the date to work with, may be null
	 * @param field the field from <code>Calendar</code> or <code>SEMI_MONTH</code>
	 * @return a truncated copy of the calendar, or <code>null</code> if the date is <code>null</code>
	 * @throws IllegalArgumentException if the field is not supported
	 */
	public static Calendar truncate(final Calendar date, final int field)
	{
		final Calendar t;
		if (date == null)
			t = null;
		else
		{
			// Works on a clone, so the caller's calendar is not changed.
			t = (Calendar)date.clone();
			modify(t, field, MODIFY_TRUNCATE);
		}
		return t;
	}

	/**
	 * <p>
	 * Truncate a date to the specified level.
	 * </p>
	 * 
	 * @param date the <code>Date</code> or <code>Calendar</code> to work with, may be null
	 * @param field the field from <code>Calendar</code> or <code>SEMI_MONTH</code>
	 * @return the truncated date, or <code>null</code> if the date is <code>null</code>
	 * @throws ClassCastException if the object is neither a <code>Date</code> nor a <code>Calendar</code>
	 */
	public static Date truncate(final Object date, final int field)
	{
		final Date d;
		if (date == null)
			d = null;
		else if (date instanceof Date)
			d = truncate((Date)date, field);
		else if (date instanceof Calendar)
			d = truncate((Calendar)date, field).getTime();
		else
			throw new ClassCastException("Could not truncate " + date);
		return d;
	}

	/**
	 * <p>
	 * Either rounds, ceiling or truncate the Calendar specified, modifying the {@link Calendar}.
	 * </p>
	 * 
	 * @param val the calendar to modify, not null
	 * @param field the field from <code>Calendar</code> or <code>SEMI_MONTH</code>
	 * @param modified Either {@link #MODIFY_ROUND} or {@link #MODIFY_TRUNCATE} or {@link #MODIFY_CEILING}
	 */
	private static void modify(Calendar val, final int field, final int modified)
	{
		// Years beyond this bound throw before any millisecond arithmetic is attempted.
		if (val.get(Calendar.YEAR) > 280000000)
		{
			throw new ArithmeticException("Calendar value too large for accurate calculations");
		}

		if (field == Calendar.MILLISECOND)
			return;

		// Weeks are handled by modifying the day and moving back to Monday
		if (field == Calendar.WEEK_OF_YEAR || field == Calendar.WEEK_OF_MONTH)
		{
			// Weeks are truncated to the day first. The calendar then moves back to Monday of the
			// same week, with Monday set as the first day.
			modify(val, Calendar.DAY_OF_MONTH, modified);
			val.setFirstDayOfWeek(Calendar.MONDAY);
			val.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			return;
		}

		// Manually truncate milliseconds, seconds and minutes, rather than using
		// Calendar methods.

		final Date date = val.getTime();
		long time = date.getTime();
		boolean done = false;

		// truncate milliseconds
		final int millisecs = val.get(Calendar.MILLISECOND);
		// When rounding, milliseconds, seconds or minutes past the halfway mark are kept here, so
		// the field loop below can see them and set roundUp.
		if (MODIFY_TRUNCATE == modified || millisecs < 500)
		{
			time = time - millisecs;
		}
		// Once the requested field is reached, done stops the manual step from stripping that
		// field or anything larger.
		if (field == Calendar.SECOND)
			done = true;

		// truncate seconds
		final int seconds = val.get(Calendar.SECOND);
		if (!done && (MODIFY_TRUNCATE == modified || seconds < 30))
		{
			time = time - (seconds * 1000L);
		}
		if (field == Calendar.MINUTE)
			done = true;

		// truncate minutes
		final int minutes = val.get(Calendar.MINUTE);
		if (!done && (MODIFY_TRUNCATE == modified || minutes < 30))
		{
			time = time - (minutes * 60000L);
		}

		// reset time
		if (date.getTime() != time)
		{
			date.setTime(time);
			val.setTime(date);
		}

		boolean roundUp = false;
		// Rows run from smallest to largest unit. Each smaller unit is set back to its minimum,
		// and roundUp records whether the unit just removed was past halfway. Only the unit
		// directly below the target decides the rounding.
		for (int i = 0; i < fields.length; i++)
		{
			for (int j = 0; j < fields[i].length; j++)
			{
				if (fields[i][j] == field)
				{
					// This is our field... we stop looping
					// record whether we need to round up (based on the reported smaller fields
					// process whichever field they want to increment
					if (modified == MODIFY_CEILING || (modified == MODIFY_ROUND && roundUp))
					{
						// After truncation the day is the 1st or the 16th. Ceiling or rounding up
						// moves the 1st to the 16th, and the 16th to the 1st of the next month.
						if (field == SEMI_MONTH)
						{
							// This is a special case that's hard to generalize
							// If the date is 1, we round up to 15, otherwise we roll to next month
							if (val.get(Calendar.DAY_OF_MONTH) == 1)
							{
								val.add(Calendar.DAY_OF_MONTH, 15);
							}
							else
							{
								val.add(Calendar.DAY_OF_MONTH, -15);
								val.add(Calendar.MONTH, 1);
							}
						}
						else if (field == Calendar.AM_PM)
						{
							// This is a special case
							// If the hour is AM, round to noon. Else, add 1 to day and go to midnight.
							if (val.get(Calendar.HOUR_OF_DAY) == 0)
							{
								val.add(Calendar.HOUR_OF_DAY, 12);
							}
							else
							{
								val.add(Calendar.HOUR_OF_DAY, -12);
								val.add(Calendar.DAY_OF_MONTH, 1);
							}
						}
						else
						{
							// We need at add one to this field since the
							// last number causes us to round up
							val.add(fields[i][0], 1);
						}
					}
					return;
				}
			}

			// Not our field yet: remove this smaller field
			int offset = 0;
			boolean offsetSet = false;
			// We have various special cases to handle
			switch (field)
			{
			case SEMI_MONTH:
				if (fields[i][0] == Calendar.DAY_OF_MONTH)
				{
					// Offset from the 1st or the 16th of the month
					offset = val.get(Calendar.DAY_OF_MONTH) - 1;
					if (offset >= 15)
						offset -= 15;
					roundUp = offset > 7;
					offsetSet = true;
				}
				break;
			case Calendar.AM_PM:
				if (fields[i][0] == Calendar.HOUR_OF_DAY)
				{
					// Offset from midnight or noon
					offset = val.get(Calendar.HOUR_OF_DAY);
					if (offset >= 12)
						offset -= 12;
					roundUp = offset >= 6;
					offsetSet = true;
				}
				break;
			}
			if (!offsetSet)
			{
				final int min = val.getActualMinimum(fields[i][0]);
				final int max = val.getActualMaximum(fields[i][0]);
				// Calculate the offset from the minimum allowed value
				offset = val.get(fields[i][0]) - min;
				// Set roundUp if this is more than half way between the minimum and maximum
				roundUp = offset > ((max - min) / 2);
			}
			// We need to remove this field
			if (offset != 0)
			{
				val.set(fields[i][0], val.get(fields[i][0]) - offset);
			}
		}
		// Reached only for fields in no row, such as DAY_OF_WEEK.
		throw new IllegalArgumentException("The field " + field + " is not supported");
	}
	public static Date fixDate(Date date)
	{
		if (date == null)
			return null;
		Calendar cal = getCalendar(date);
		// A year such as 12024 becomes 2024.
		while (cal.get(Calendar.YEAR) > 10000)
			cal.add(Calendar.YEAR, -10000);
		return cal.getTime();
	}
}
