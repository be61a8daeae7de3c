/*
 * Accumulates numeric totals per key in a HashMap, storing a mutable number for each key so
 * repeated adds update it instead of replacing the entry. The add overloads create the holder on
 * the first nonzero value and return it. sortByCount and getSortedCountEntries give ordered
 * copies. CountEntry wraps each pair as a report row whose header titles come from the enclosing
 * map.
 */
package com.ralveto.util;

import com.ralveto.type.MutableDouble;
import com.ralveto.type.MutableFloat;
import com.ralveto.type.MutableLong;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.type.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** Keeps track of counter for each Key. */
public class CountMap<K extends Comparable<K>> extends HashMap<K, Number>
{
	/** Optional report header to override the K.class.getSimpleName() in getReportHeader() impl. */
	private String keyHeaderTitle;
	/** Optional report header to override the V.class.getSimpleName() in getReportHeader() impl. */
	private String valueHeaderTitle;

	public CountMap()
	{
	}

	public CountMap(final String keyHeaderTitle, final String valueHeaderTitle)
	{
		this.keyHeaderTitle = keyHeaderTitle;
		this.valueHeaderTitle = valueHeaderTitle;
	}

	public Number add(final K key, final Integer value)
	{
		// Widens to Long so integer counts share the MutableLong holder.
		return add(key, value == null ? null : value.longValue());
	}

	/**
	 * Adds a value to the key's total. Null or zero values are ignored.
	 * 
	 * @return the MutableLong for the updated key.
	 */
	public synchronized Number add(final K key, final Long value)
	{
		// The cast requires every add for a given key to use the same numeric type; mixing Long
		// and Float adds on one key throws ClassCastException.
		MutableLong lvalue = (MutableLong) get(key);
		final long val = value == null ? 0 : value.longValue();
		// A null or zero value leaves the map unchanged and returns the current holder, which is
		// null if the key was never added.
		if (val == 0)
			return lvalue;

		if (lvalue == null)
		{
			lvalue = new MutableLong(val);
			// Later adds call add on this same object without putting it again.
			put(key, lvalue);
		}
		else
		{
			lvalue.add(val);
		}
		return lvalue;
	}

	public synchronized Number add(final K key, final Float value)
	{
		MutableFloat fvalue = (MutableFloat) get(key);
		final float val = value == null ? 0 : value.floatValue();
		if (val == 0)
			return fvalue;

		if (fvalue == null)
		{
			fvalue = new MutableFloat(val);
			put(key, fvalue);
		}
		else
		{
			fvalue.add(val);
		}
		return fvalue;
	}

	public synchronized Number add(final K key, final Double value)
	{
		MutableDouble dvalue = (MutableDouble) get(key);
		final double val = value == null ? 0 : value.doubleValue();
		if (val == 0)
			return dvalue;

		if (dvalue == null)
		{
			dvalue = new MutableDouble(val);
			put(key, dvalue);
		}
		else
		{
			dvalue.add(val);
		}
		return dvalue;
	}

	public List<Entry<K, Number>> sortByCount()
	{
		return sortByCount(false);
	}

	/** Sorts the keys by their count. */
	public List<Entry<K, Number>> sortByCount(final boolean ascending)
	{
		// Sorts a copy, leaving the map itself untouched.
		final ArrayList<Entry<K, Number>> list = new ArrayList<Entry<K, Number>>(entrySet());
		Collections.sort(list, new Comparator<Entry<K, Number>>()
		{
			@Override
			public int compare(final Entry<K, Number> o1, final Entry<K, Number> o2)
			{
				// Values are compared as longs, so float or double totals are truncated first;
				// e.g. 2.3 and 2.9 both count as 2 and tie.
				final long v1 = o1.getValue().longValue();
				final long v2 = o2.getValue().longValue();
				final int compare = v1 == v2 ? 0 : v1 < v2 ? -1 : 1;
				return ascending ? compare : -compare;// desc by count unless ascending.
			}
		});
		return list;
	}

	public List<CountEntry<K>> getCountEntries()
	{
		// Order follows HashMap iteration, so it is unspecified.
		final List<CountEntry<K>> entries = new ArrayList<CountEntry<K>>();
		for (final Entry<K, Number> entry : entrySet())
		{
			entries.add(new CountEntry<K>(entry.getKey(), entry.getValue()));
		}
		return entries;
	}

	/** @return The entries of this CountMap sorted by key. */
	public List<CountEntry<K>> getSortedCountEntries()
	{
		final List<CountEntry<K>> entries = getCountEntries();
		// Orders by key through CountEntry.compareTo.
		Collections.sort(entries);
		return entries;
	}

	/** Represents a Key-Value combo. */
	public class CountEntry<E extends Comparable<E>> extends Tuple2<E, Number> implements Comparable<CountEntry<E>>, Reportable
	{
		/**
		 * Being an inner class lets report headers read the enclosing map's title overrides.
		 */
		public CountEntry(final E key, final Number count)
		{
			super(key, count);
		}

		public E getKey()
		{
			return getItem1();
		}

		public Number getCount()
		{
			return getItem2();
		}

		@Override
		public int compareTo(final CountEntry<E> o)
		{
			// A null other entry sorts before this one.
			return o == null ? 1 : ObjectUtils.compareTo(getKey(), o.getKey());
		}

		@Override
		public ReportLine getReportHeader()
		{
			// Without an override, the titles are the runtime class names of this entry's own key
			// and count, e.g. String and MutableLong.
			final String keyTitle = keyHeaderTitle == null ? getKey().getClass().getSimpleName() : keyHeaderTitle;
			final String valTitle = valueHeaderTitle == null ? getCount().getClass().getSimpleName() : valueHeaderTitle;
			return new ReportLine().append(keyTitle).append(valTitle);
		}

		@Override
		public ReportLine toReportLine(final Object arg)
		{
			// A two-element list carries the total and the percentile flag for the ReportLine
			// append that takes a total; any other argument, null included, gives just key and
			// count.
			if (arg instanceof List<?>)
			{
				final List<?> listArg = ((List<?>) arg);
				if (listArg.size() == 2)
				{
					// Elements that are not a Number and a Boolean throw ClassCastException here.
					final Number total = (Number) listArg.get(0);
					final boolean percentile = (Boolean) listArg.get(1);
					return new ReportLine().append(getKey()).append(getCount(), total, percentile);
				}
			}
			return new ReportLine().append(getKey()).append(getCount());
		}
	}
}
