/*
 * Holds app-wide date, time and number formats plus dialog identifiers. The date and time formats
 * start from the default locale's styles and are mutable statics. setDateFormat and setUse24Hour
 * replace them at run time, and isUse24Hour reads the current short time pattern back, so callers
 * see whatever was set last.
 */
package com.ralveto;

import com.ralveto.util.ArrayUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.StringUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constants
{
	public enum Dialog
    {
		EDIT_VEHICLE,
		EDIT_LOCATION,
		EDIT_CATEGORY,
		EDIT_EXPENSE,
		EDIT_TAXRATE,
		EDIT_STATEMILEAGE,
		PURGE_DATA,
		
		DATE,
		TIME,
		DATE_RANGE,
		START_DATE,
		END_DATE,
		START_TIME,
		END_TIME,
		
		NUMBER,
		
		MAKE_COPY,
		
		TEXT,
		
		SUB_CATEGORY;
		
		/**
		 * Maps an int to the constant at that ordinal position by passing values() to
		 * ArrayUtils.get, so reordering the constants changes which dialog an index yields.
		 */
		public static Dialog valueOf(int index)
		{
			return ArrayUtils.get(Dialog.values(), index);
		}
	}
	
	public static final Date MIN_VALID_DATE = DateUtils.getDate(2000, 1, 1);
	public static final Date MAX_VALID_DATE = DateUtils.getDate(2100, 1, 1);
	
	public final static String RECEIPT_DIR = "receipts";
	public static final String DAY_OF_WEEK_FORMAT = "EEE";
	public static final DateFormat MEDIUM_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);
	
	public static DateFormat MEDIUM_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	
	public static String SHORT_DATE_FORMAT = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
	/**
	 * Must stay after SHORT_DATE_FORMAT, because static fields initialize in declaration order and
	 * this one is derived from that pattern.
	 */
	public static String DATE_LABEL_FORMAT = DateUtils.extractMonthAndDate(SHORT_DATE_FORMAT);
	public static DateFormat SHORT_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
	public static DateFormat MEDIUM_DATE_SHORT_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(); 
	public static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();
	
	public static void setDateFormat(final String dateFormat)
	{
		Constants.SHORT_DATE_FORMAT = dateFormat;
		// Recomputed here so the label format keeps matching the new short date pattern.
		Constants.DATE_LABEL_FORMAT = DateUtils.extractMonthAndDate(dateFormat);
	}
	
	public static void setUse24Hour(final boolean use24Hour)
	{
		// Only switches to 24-hour; passing false leaves the current formats as they are rather
		// than restoring the locale defaults.
		if (use24Hour)
		{
			final Locale locale = Locale.getDefault();
			MEDIUM_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", locale);
			SHORT_TIME_FORMAT = new SimpleDateFormat("HH:mm", locale);
			// Built after SHORT_TIME_FORMAT is replaced so it picks up the HH:mm pattern, joined
			// to the medium date pattern by a space.
			MEDIUM_DATE_SHORT_TIME_FORMAT = new SimpleDateFormat(((SimpleDateFormat)MEDIUM_DATE_FORMAT).toPattern() + 
				' ' + ((SimpleDateFormat)SHORT_TIME_FORMAT).toPattern(), locale);
		}
	}
	
	public static boolean isUse24Hour()
	{
		// A pattern with no am/pm marker letter counts as 24-hour, so "h:mm a" gives false and
		// "HH:mm" gives true.
		return StringUtils.indexOfAny(((SimpleDateFormat)SHORT_TIME_FORMAT).toPattern(), "aA") == -1;
	}
}
