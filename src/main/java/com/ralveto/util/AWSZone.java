/*
 * Maps a time zone to one of five storage regions by ranges of whole-hour UTC offsets. It also
 * maps a region back to its bucket, display name and a representative time zone. getClosest scans
 * the constants in declaration order and falls back to Virginia. findByS3Bucket returns null when
 * nothing matches, so only that lookup needs a null check.
 */
package com.ralveto.util;

import com.amazonaws.regions.Regions;

import java.util.TimeZone;

public enum AWSZone
{
	/**
	 * The first two arguments of each constant are an inclusive range of whole-hour raw offsets;
	 * the ranges do not overlap, so the scan finds at most one match.
	 */
	Oregon(-12, -7, "triplog-oregon", "US West - Oregon", Regions.US_WEST_2), Virginia(-6, -3, "triplog-virginia", //
			"US East - Virginia", Regions.US_EAST_1), Ireland(-2, +4, "triplog-ireland", "Europe - Ireland", Regions.EU_WEST_1), //
	Sydney(9, 13, "triplog-sydney", "Australia - Sydney", Regions.AP_SOUTHEAST_2), //
	Singapore(5, 8, "triplog-singapore", "Asia - Singapore", Regions.AP_SOUTHEAST_1);

	private final int startOffset;
	private final int endOffset;
	private final String s3bucket;
	private final String displayName;
	private final Regions s3region;

	public String getDisplayName()
	{
		return this.displayName;
	}

	private AWSZone(final int startOffset, final int endOffset, final String s3bucket, final String displayName, final Regions region)
	{
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.s3bucket = s3bucket;
		this.displayName = displayName;
		this.s3region = region;
	}

	public String getS3Bucket()
	{
		return this.s3bucket;
	}

	public Regions getS3Region()
	{
		return this.s3region;
	}

	public static AWSZone getClosest(final TimeZone tz)
	{
		// Raw offset in whole hours.
		final long offset = tz.getRawOffset() / 3600000L;

		// The offset is truncated toward zero and ignores daylight saving, e.g. +5:30 gives
		// 19800000 / 3600000 = 5, which falls in Singapore.
		for (final AWSZone zone : AWSZone.values())
		{
			if (zone.startOffset <= offset && offset <= zone.endOffset)
				return zone;
		}
		// Offsets outside every range, such as +14, land here.
		return Virginia;
	}

	public TimeZone guessTimeZone()
	{
		switch (this)
		{
		case Oregon:
			return TimeZone.getTimeZone("US/Pacific");
		case Virginia:
			return TimeZone.getTimeZone("US/Eastern");
		case Ireland:
			return TimeZone.getTimeZone("CET");
		case Sydney:
			return TimeZone.getTimeZone("AET");
		case Singapore:
			return TimeZone.getTimeZone("Hongkong");
		}
		// Unreachable while every constant has a case, but required because the compiler does not
		// treat the switch as exhaustive.
		return TimeZone.getTimeZone("US/Eastern");
	}

	public static AWSZone findByS3Bucket(final String s3bucket)
	{
		for (final AWSZone zone : AWSZone.values())
		{
			// A null argument never matches, since equals is called on the stored name.
			if (zone.s3bucket.equals(s3bucket))
				return zone;
		}
		return null;
	}
}
