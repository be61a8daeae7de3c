/*
 * Splits a one-line street address into an optional street number, an optional compass direction
 * and the remaining street name. It keeps the leading integer of the number and of the name so
 * addresses can be sorted numerically. parse is the only public way to build one, and compareTo
 * orders instances mainly by the numeric street name, so 2nd Ave comes before 10th Ave.
 */
package com.ralveto.util;

import com.ralveto.type.Triplet;

import java.util.Arrays;
import java.util.List;

/**
 * A street address split into street number, direction and street name, sortable by street name number ascending.
 */
public class AddressComponent extends Triplet<String> implements Comparable<AddressComponent>
{
	/**
	 * A token counts as a street number only if every character is a digit or one of these dash
	 * characters, so 12-14 qualifies but 12A does not.
	 */
	private static final String STREET_NUMBERS = "0123456789-‒–—―";
	private static final String WORD_SEPARATORS = " \t\n\r";
	private static final java.util.List<String> DIRECTIONALS = Arrays.asList("N", "S", "E", "W", "NE", "NW", "SE", "SW");

	/** Integer value of streetNumber. */
	private Integer streetNumberNumber;

	/** Integer value of streetName. */
	private Integer streetNameNumber;

	AddressComponent(final String streetNumber, final String direction, final String streetName, final Integer streetNumberNumber,
			final Integer streetNameNumber)
	{
		super(streetNumber, direction, streetName);
		this.streetNumberNumber = streetNumberNumber;
		this.streetNameNumber = streetNameNumber;
	}

	String getStreetNumber()
	{
		return getItem1();
	}

	String getDirection()
	{
		return getItem2();
	}

	String getStreetName()
	{
		return getItem3();
	}

	Integer getStreetNumberNumber()
	{
		return this.streetNumberNumber;
	}

	Integer getStreetNameNumber()
	{
		return this.streetNameNumber;
	}

	/**
	 * Parses an address like 130 S 130th Street.
	 */
	public static AddressComponent parse(final String orig)
	{
		final String streetNumber;
		final String direction;
		final String streetName;
		final Integer streetNumberNumber;
		final Integer streetNameNumber;
		final String[] split = StringUtils.split(orig, WORD_SEPARATORS);
		// Blank or whitespace-only input produces no component at all.
		if (ArrayUtils.isEmpty(split))
		{
			return null;
		}

		// Too few words: the whole text is the street name.
		if (split.length < 3)
		{
			// The original string is kept whitespace included, and no numbers are parsed.
			return new AddressComponent(null, null, orig, null, null);
		}

		// St number.
		int ndx = 0;
		// At most two leading words are consumed and the input has at least three, so every
		// split[ndx] used below is in range.
		if (StringUtils.indexOfAnyBut(split[ndx], STREET_NUMBERS) == -1)
		{
			streetNumber = split[ndx];
			streetNumberNumber = StringUtils.nextInteger(streetNumber, 0);
			ndx++;
		}
		else
		{
			streetNumber = null;
			streetNumberNumber = null;
		}

		// Direction.
		if (DIRECTIONALS.contains(split[ndx]))
		{
			// Matching is exact and case-sensitive, so "n" or "North" stays part of the street
			// name.
			direction = split[ndx];
			ndx++;
		}
		else
		{
			direction = null;
		}

		// St name.
		streetName = orig.substring(orig.indexOf(split[ndx]));
		// The name runs from the first occurrence of its first word to the end of the original
		// string, keeping its spacing; e.g. "130 S 130th Street" yields "130th Street". Only names
		// starting with a digit get a number, so "Main St" leaves it null.
		streetNameNumber =
				StringUtils.isNotEmpty(streetName) && Character.isDigit(streetName.charAt(0)) ? StringUtils.nextInteger(streetName, 0)
						: null;
		return new AddressComponent(streetNumber, direction, streetName, streetNumberNumber, streetNameNumber);
	}

	/** First by street name number, then by street name, direction, street number number, then street number. */
	@Override
	public int compareTo(final AddressComponent o)
	{
		int compare = ObjectUtils.compareToNullAtTheEnd(this.streetNameNumber, o.streetNameNumber);
		if (compare != 0)
			return compare;

		compare = StringUtils.compareIgnoreCaseEmptyAtTheEnd(getStreetName(), o.getStreetName());
		if (compare != 0)
			return compare;

		compare = StringUtils.compareIgnoreCaseEmptyAtTheEnd(getDirection(), o.getDirection());
		if (compare != 0)
			return compare;

		compare = ObjectUtils.compareToNullAtTheEnd(this.streetNumberNumber, o.streetNumberNumber);
		if (compare != 0)
			return compare;

		compare = StringUtils.compareIgnoreCaseEmptyAtTheEnd(getStreetNumber(), o.getStreetNumber());
		if (compare != 0)
			return compare;

		// Reached only when all five fields compare equal, with strings compared ignoring case.
		return 0;
	}
}
