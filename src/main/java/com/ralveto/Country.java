/*
 * Lists the supported countries with their per-country settings: display name, country code,
 * locale, AWS zone, short date pattern, currency symbol, unit system, tax year start month and gas
 * price ending. The shorter constructors chain into the nine-argument one, filling in Metric
 * units, a January tax year and -1 for the gas price ending. Static helpers look a country up by
 * display name or by the default locale's country code, or guess one from a currency symbol, unit
 * system and zone. Each helper falls back to a fixed constant when nothing matches.
 */
package com.ralveto;

import com.ralveto.type.UnitSystem;
import com.ralveto.util.AWSZone;

import java.util.Locale;

public enum Country
{
	/**
	 * USA is the only constant that passes all nine arguments, so it alone has a gas price ending
	 * other than -1.
	 */
	USA("USA", "US", Locale.US, null, "M/d/yy", "$", UnitSystem.English, 1, 0.009F),
	/**
	 * A UnitSystem with no month selects the seven-argument UnitSystem constructor, so Canada gets
	 * tax year start month 1 and gas price ending -1.
	 */
	Canada("Canada", "CA", Locale.CANADA, null, "dd/MM/yy", "$", UnitSystem.Metric4),
	UK("UK", "GB", Locale.UK, AWSZone.Ireland, "dd/MM/yy", "£", UnitSystem.Imperial, 4),
	/**
	 * An int as the seventh argument selects the taxYearStartMonth constructor, which supplies
	 * Metric units; here the tax year starts in month 7.
	 */
	Australia("Australia", "AU", new Locale("en", "AU"), AWSZone.Sydney, "d/MM/yy", "$", 7),
	Africa("South Africa", "ZA", new Locale("en", "ZA"), AWSZone.Ireland, "yy/MM/dd", "R", 3),
	India("India", "IN", new Locale("en", "IN"), AWSZone.Singapore, "dd-MM-yy", "₨", UnitSystem.Metric2, 4),
	Albania("Albania", "AL", new Locale("sq", "AL"), AWSZone.Ireland, "yy-MM-dd", "Lek"),
	Belgium("Belgium", "BE", new Locale("nl", "BE"), AWSZone.Ireland, "dd/MM/yy", "€", UnitSystem.Metric2, 7),
	Croatia("Croatia", "HR", new Locale("hr", "HR"), AWSZone.Ireland, "dd.MM.yy.", "Kn"),
	Czech("Czech Republic", "CZ", new Locale("cs", "CZ"), AWSZone.Ireland, "dd.MM.yy", "Kč"),
	Denmark("Denmark", "DK", new Locale("da", "DK"), AWSZone.Ireland, "dd-MM-yy", "kr", UnitSystem.Metric2),
	Iceland("Iceland", "IS", new Locale("is", "IS"), AWSZone.Ireland, "d.M.yy", "kr"),
	Indonesia("Indonesia", "ID", new Locale("in", "ID"), AWSZone.Singapore, "dd/MM/yy", "Rp", UnitSystem.Metric2),
	Ireland("Ireland", "IE", new Locale("en", "IE"), AWSZone.Ireland, "dd/MM/yy", "€", UnitSystem.Imperial),
	Israel("Israel", "IL", new Locale("iw", "IL"), AWSZone.Ireland, "dd/MM/yy", "₪"),
	Malaysia("Malaysia", "MY", new Locale("ms", "MY"), AWSZone.Singapore, "dd/MM/yy", "RM", UnitSystem.Metric2),
	Mexico("Mexico", "MX", new Locale("es", "MX"), AWSZone.Oregon, "dd/MM/yy", "$"),
	Myanmar("Myanmar", "MM", new Locale("my", "MM"), AWSZone.Singapore, "dd-MM-yy", "Ks", UnitSystem.Metric2, 4),
	Zealand("New Zealand", "NZ", new Locale("en", "NZ"), AWSZone.Sydney, "d/MM/yy", "$", 4),
	Norway("Norway", "NO", new Locale("no", "NO"), AWSZone.Ireland, "dd.MM.yy", "kr"),
	Pakistan("Pakistan", "PK", new Locale("en", "PK"), AWSZone.Singapore, "dd-MM-yy", "₨", UnitSystem.Metric2, 7),
	Poland("Poland", "PL", new Locale("pl", "PL"), AWSZone.Ireland, "yy-MM-dd", "zł"),
	Philippines("Philippines", "PH", new Locale("en", "PH"), AWSZone.Singapore, "M/d/yy", "PhP", UnitSystem.Metric2),
	Russia("Russia", "RU", new Locale("ru", "RU"), AWSZone.Ireland, "dd.MM.yy", "руб"),
	Saudi("Saudi Arabia", "SA", new Locale("ar", "SA"), AWSZone.Singapore, "dd/MM/yy", "SR"),
	Singapore("Singapore", "SG", new Locale("en", "SG"), AWSZone.Singapore, "dd/MM/yy", "$", UnitSystem.Metric2),
	SriLanka("Sri Lanka", "LK", new Locale("en", "LK"), AWSZone.Singapore, "dd-MM-yy", "Rs", UnitSystem.Metric2),
	Korea("South Korea", "KR", Locale.KOREA, AWSZone.Sydney, "yy/MM/dd", "₩", UnitSystem.Metric2),
	Sweden("Sweden", "SE", new Locale("sv", "SE"), AWSZone.Ireland, "yy-MM-dd", "kr"),
	Tanzania("Tanzania", "TZ", new Locale("en", "TZ"), AWSZone.Ireland, "dd/MM/yy", "TZS", UnitSystem.Metric2),
	Thailand("Thailand", "TH", new Locale("th", "TH"), AWSZone.Singapore, "d/MM/yy", "฿", UnitSystem.Metric2),
	Turkey("Turkey", "TR", new Locale("tr", "TR"), AWSZone.Ireland, "dd.MM.yy", "TL"),
	/**
	 * EU and Other both have an empty country code and a null locale; because EU is declared
	 * first, getDefaultCountry matches EU when the default locale has an empty country.
	 */
	EU("Other EU Country", "", null, AWSZone.Ireland, "dd/MM/yy", "€"),
	Other("Other", "", null, null, "dd/MM/yy", "$", UnitSystem.Metric2);
	
	public final String fullName;
	public final String countryCode;
	public final Locale locale;
	public final String shortDateFormat;
	public final String currencySymbol;
	public final UnitSystem unitSystem;
	public final int taxYearStartMonth;
	public final float gasPriceEnding;
	public final AWSZone awsZone;
	
	/**
	 * Defaults to Metric units and a January tax year through the eight-argument constructor,
	 * which adds -1 as the gas price ending.
	 */
	Country(final String fullName, final String countryCode, final Locale locale,
		AWSZone awsZone, final String shortDateFormat, final String currencySymbol)
	{
		this(fullName, countryCode, locale, awsZone, shortDateFormat, currencySymbol, UnitSystem.Metric, 1);
	}
	
	Country(final String fullName, final String countryCode, final Locale locale,
			AWSZone awsZone, final String shortDateFormat, final String currencySymbol, final int taxYearStartMonth)
	{
		this(fullName, countryCode, locale, awsZone, shortDateFormat, currencySymbol, UnitSystem.Metric, taxYearStartMonth);
	}
	
	Country(final String fullName, final String countryCode, final Locale locale,
		AWSZone awsZone, final String shortDateFormat, final String currencySymbol, final UnitSystem unitSystem)
	{
		this(fullName, countryCode, locale, awsZone, shortDateFormat, currencySymbol, unitSystem, 1, -1);
	}
	
	Country(final String fullName, final String countryCode, final Locale locale,
			AWSZone awsZone, final String shortDateFormat, final String currencySymbol, final UnitSystem unitSystem, final int taxYearStartMonth)
	{
		this(fullName, countryCode, locale, awsZone, shortDateFormat, currencySymbol, unitSystem, taxYearStartMonth, -1);
	}
	
	/**
	 * Every other constructor ends here; values are stored as given with no checks, so a null
	 * locale or awsZone passes straight through.
	 */
	Country(final String fullName, final String countryCode, final Locale locale,
			AWSZone awsZone, final String shortDateFormat, final String currencySymbol,
			final UnitSystem unitSystem, final int taxYearStartMonth, final float gasPriceEnding)
	{
		this.fullName = fullName;
		this.countryCode = countryCode;
		this.locale = locale;
		this.awsZone = awsZone;
		this.shortDateFormat = shortDateFormat;
		this.currencySymbol = currencySymbol;
		this.taxYearStartMonth = taxYearStartMonth; // 1 = January
		this.unitSystem = unitSystem;
		this.gasPriceEnding = gasPriceEnding;
	}
	
	/**
	 * Returns the full names in declaration order, so an array index equals the constant's
	 * ordinal; for example, index 0 is "USA".
	 */
	public static String[] toStringArray()
	{
		final Country values[] = Country.values();
		final String array[] = new String[values.length];
		for (int x = 0; x < values.length; x ++)
			array[x] = values[x].fullName;
		return array;
	}
	
	/**
	 * Compares against fullName, not the enum name, so "New Zealand" finds Zealand while "Zealand"
	 * does not; a non-matching or null name yields USA.
	 */
	public static Country fromFullName(final String name)
	{
		for (Country country : Country.values())
			if (country.fullName.equals(name))
				return country;
		return USA;
	}
	
	/**
	 * Decides by currency symbol first: "£" gives UK and "R" gives Africa. "$" with exactly
	 * UnitSystem.Metric gives Australia for the Singapore or Sydney zone and Canada otherwise.
	 * Every other combination gives USA, including "$" with another unit system and a null symbol.
	 */
	public static Country guessCountry(final AWSZone awsZone, final String currencySymbol, final UnitSystem unitSystem)
	{
		if (UK.currencySymbol.equals(currencySymbol))
			return UK;
		else if (Africa.currencySymbol.equals(currencySymbol))
			return Africa;
		else if (USA.currencySymbol.equals(currencySymbol) && unitSystem == UnitSystem.Metric)
		{
			if (awsZone == AWSZone.Singapore || awsZone == AWSZone.Sydney)
				return Australia;
			else
				return Canada;
		}
		else
			return USA;
	}
	
	public static Country getDefaultCountry()
	{
		// Matched against countryCode, for example "GB" finds UK.
		final String localeCountry = Locale.getDefault().getCountry();
		for (final Country country: values())
			if (country.countryCode.equals(localeCountry))
				return country;
		// Reached only when no constant's code matches, for example a default country of "FR".
		return EU;
	}
}
