/*
 * Lists every in-app product with its billing category, report year, trial days and display texts,
 * plus a Showable rule for the bundled entries that decides when each is offered. The seven
 * bundled entries share their texts. They differ only in which combination of owned Power User,
 * Executive and Cloud Storage packages makes them visible, which purchasedPowerExecutiveCloud
 * checks against Preferences. Static helpers map constants to store product ids and back, and
 * derive one-year usage periods from stored purchase dates. They also append price text to the
 * mutable subtitle field, from a remote pricing file or from built-in defaults, guarded by
 * pricingPopulated.
 */
package com.ralveto.vel.domain;

import static com.ralveto.vel.domain.BillingCategory.BP_DESC;
import static com.ralveto.vel.domain.BillingCategory.BP_MESSAGE;
import static com.ralveto.vel.domain.BillingCategory.BP_SUBTITLE;
import static com.ralveto.vel.domain.BillingCategory.BP_TITLE;
import static com.ralveto.vel.domain.BillingCategory.BUNDLED;
import static com.ralveto.vel.domain.BillingCategory.HAS_TRIAL_PERIOD;
import static com.ralveto.vel.domain.BillingCategory.ONE_YEAR_REPORT;
import static com.ralveto.vel.domain.BillingCategory.SUBSCRIPTION;

import android.content.Context;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.DateRange;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NetUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.Showable;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public enum BillingProduct {
    /**
     * Bundled entries all use category BUNDLED, year 0, no trial days and the shared BP texts, and
     * only their Showable rules differ. Each upgrade entry is offered only while the full bundle
     * is unpurchased.
     */
    bundled_package(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Shown when logged in, when already purchased, or when none of the separate packages was purchased.
            return CommonPreferences.isLoggedIn() || Preferences.isPurchased(
                    context, bundled_package, true) || purchasedPowerExecutiveCloud(
                    context, false, false, false);
        }
    }), bundled_package_upgrade1(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Power User alone is owned, with Executive and Cloud Storage not owned.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, true, false, false));
        }
    }), bundled_package_upgrade2(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Executive alone is owned.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, false, true, false));
        }
    }), bundled_package_upgrade3(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Cloud Storage alone is owned.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, false, false, true));
        }
    }), bundled_package_upgrade4(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Power User and Executive are owned but Cloud Storage is not.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, true, true, false));
        }
    }), bundled_package_upgrade5(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Power User and Cloud Storage are owned but Executive is not.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, true, false, true));
        }
    }), bundled_package_upgrade6(BUNDLED, 0, 0, BP_TITLE, BP_SUBTITLE, BP_DESC, BP_MESSAGE, new Showable() {
        @Override
        public boolean isShowable(Context context) {
            // Offered when Executive and Cloud Storage are owned but Power User is not. No entry
            // covers all three owned, so in that state no bundled entry is showable unless the
            // user is logged in or holds the full bundle.
            return !Preferences.isPurchased(context, bundled_package, true) && (purchasedPowerExecutiveCloud(
                    context, false, true, true));
        }
    }),

    /**
     * A null category makes isSubscription and isBundledPackage false. Because its year is 0,
     * valueOf(null, anyYear) returns this entry. The seven-argument constructor leaves showable
     * null.
     */
    power_user_package(null, 0, 30, "Power User Package", "Essential features - US$",
            "Unlimited multi-year reports. Unlimited receipt photos. Automatic daily backup to device.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nThe {0} gives you"
                    + "\n\u2022 Unlimited multi-year reports and logs. Report on any date range.\n\u2022 Unlimited receipt photos"
                    + "\n\u2022 Automatic daily data backup to device"
                    + "\n\u2022 Automatic state-by-state mileage tracking in GPS tracking mode"),

    /**
     * The only HAS_TRIAL_PERIOD entry, so valueOf(HAS_TRIAL_PERIOD, anyYear) returns it because
     * its year is 0.
     */
    executive_package(HAS_TRIAL_PERIOD, 0, 30, "Executive Package", "Advanced features - US$",
            "Unlimited home screen widget use. Auto start trip when GPS is on, connected to power or Bluetooth device, "
                    + "and move >5mph. Auto stop trip when disconnected. Scheduled expense reminders.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nThe {0} gives you"
                    + "\n\u2022 Unlimited home screen widget use"
                    + "\n\u2022 Auto start trip when GPS is on, connected to power or Bluetooth device, and move >5mph"
                    + "\n\u2022 Scheduled expense reminders"),

    /**
     * The only SUBSCRIPTION entry, so it alone gets a year suffix in getInAppProductId and a usage
     * period from getSubscribedPeriod without being bundled.
     */
    cloud_storage(SUBSCRIPTION, 0, 30, "Cloud Storage", "Data backup & sharing - US$",
            "One year subscription of unlimited storage on secure cloud servers for your backup file and receipt photos, powered by Amazon S3.",
            "You have not subscribed to or the subscription has expired. If you find the {1} feature useful, "
                    + "please consider subscribing to {0}.\n\nThe subscription gives you one year unlimited cloud storage, powered by Amazon S3. "
                    + "You can back up data, including automatic daily backup, and upload unlimited receipt photos to this cloud storage.\n\n"
                    + "The data backup can be transferred to iOS devices. The photos can be shared and downloaded from the HTML reports.\n\n"
                    + "It is recommended to store your records and receipts online in the case of IRS audit."),

    /**
     * Report entries carry their own year, so valueOf(ONE_YEAR_REPORT, 2013) skips reports_2014
     * and returns reports_2013. A year with no entry, such as 2010, yields null.
     */
    reports_2014(ONE_YEAR_REPORT, 2014, 0, "2014 Reports and Logs", "Single year reports - US$",
            "Year 2014 reports and full logs. You can access them as many times as you want.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nIt gives you "
                    + "the access to year-end and quarterly reports and full logs, and you can access them "
                    + "as many times as you want."),
    reports_2013(ONE_YEAR_REPORT, 2013, 0, "2013 Reports and Logs", "Single year reports - US$",
            "Year 2013 reports and full logs. You can access them as many times as you want.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nIt gives you "
                    + "the access to year-end and quarterly reports and full logs, and you can access them "
                    + "as many times as you want."),
    reports_2012(ONE_YEAR_REPORT, 2012, 0, "2012 Reports and Logs", "Single year reports - US$",
            "Year 2012 reports and full logs. You can access them as many times as you want.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nIt gives you "
                    + "the access to year-end and quarterly reports and full logs, and you can access them "
                    + "as many times as you want."),
    reports_2011(ONE_YEAR_REPORT, 2011, 0, "2011 Reports and Logs", "Single year reports - US$",
            "Year 2011 reports and full logs. You can access them as many times as you want.",
            "If you find the {1} feature useful, please consider purchasing the {0}\n\nIt gives you "
                    + "the access to year-end and quarterly reports and full logs, and you can access them "
                    + "as many times as you want.");

    public final BillingCategory category;
    /**
     * Zero means the product is not tied to a year, and valueOf treats 0 as matching any requested
     * year.
     */
    public final int year;
    public final int trialDays;
    public final String title;
    /**
     * Not final, because populatePricing and populateDefaultPricing append price text to the base
     * text given here.
     */
    public String subtitle;
    public final String descr;
    /**
     * Null for all non-bundled entries.
     */
    public final Showable showable;

    BillingProduct(BillingCategory category, int year, int trialDays, String title, String subtitle, String descr,
                   String purchaseMessage) {
        this(category, year, trialDays, title, subtitle, descr, purchaseMessage, null);
    }

    BillingProduct(BillingCategory category, int year, int trialDays, String title, String subtitle,
                   String descr, String purchaseMessage, Showable showable) {
        this.category = category;
        this.year = year;
        this.trialDays = trialDays;
        this.title = title;
        this.subtitle = subtitle;
        this.descr = descr;
        this.showable = showable;
    }

    public boolean isSubscription() {
        return category == SUBSCRIPTION;
    }

    public boolean isBundledPackage() {
        return category == BUNDLED;
    }

    /**
     * Built only from the feature name and identical for every constant. For example, feature
     * "Widget" yields "If you find the Widget feature useful, please consider upgrading the app.",
     * followed by a pointer to the Account menu.
     */
    public String getPurchaseMessage(String feature) {
        return "If you find the " + feature + " feature useful, please consider upgrading the app.\n\n"
                + "Please go to menu > Account to register and make payment.";
    }

    /**
     * A subscription id carries the year returned by DateUtils.getYear for the current date, so
     * cloud_storage maps to cloud_storage_ plus that year and changes when the year turns. Every
     * other entry uses its plain constant name.
     */
    public String getInAppProductId() {
        return this.isSubscription() ? name() + "_" + DateUtils.getYear(new Date()) : name();
    }

    public static BillingProduct fromInAppProductId(String productId) {
        // Plain constant names resolve directly, and a null result here is treated as a
        // year-suffixed subscription id.
        BillingProduct bp = ObjectUtils.valueOf(BillingProduct.class, productId);
        if (bp == null) { // Subscription product
            // Everything from the last underscore on is dropped, so cloud_storage_ plus a year
            // resolves to cloud_storage. An unmatched id with no underscore gives index -1, and
            // substring throws StringIndexOutOfBoundsException.
            int i = productId.lastIndexOf('_');
            bp = ObjectUtils.valueOf(BillingProduct.class, productId.substring(0, i));
        }
        return bp;
    }

    public static BillingProduct valueOf(BillingCategory category, int year) {
        // Returns the first match in declaration order. Since year-0 entries match any year,
        // BUNDLED always yields bundled_package rather than an upgrade entry.
        for (BillingProduct i : values()) {
            if (i.category == category && (i.year == 0 || i.year == year)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns the date range showing which period the subscribed product is
     * good to use.
     *
     * @param context Application context.
     * @return DataRange.
     */
    public DateRange getSubscribedPeriod(Context context) {
        // Only subscription and bundled products have a period. It runs from the stored purchase
        // date to one calendar year later via DateUtils.add, and is null when no purchase date is
        // stored.
        if (isSubscription() || isBundledPackage()) {
            Date start = Preferences.getPurchaseDate(context, this);
            if (start == null) {
                return null;
            }
            final Date end = DateUtils.add(start, Calendar.YEAR, 1);
            return new DateRange(start, end);
        } else {
            return null;
        }
    }

    /**
     * Returns the date range showing which period the cloud storage is good to
     * use.
     *
     * @param context Application context.
     * @return DataRange.
     */
    public static DateRange getCloudStorageSubscribedPeriod(Context context) {
        // Cloud Storage's own purchase takes precedence. Otherwise the first bundled entry with a
        // stored purchase date, in BUNDLED_PACKAGES order, supplies the period.
        DateRange range = cloud_storage.getSubscribedPeriod(context);
        if (range != null) {
            return range;
        } else {
            for (BillingProduct bp : BillingProduct.BUNDLED_PACKAGES) {
                range = bp.getSubscribedPeriod(context);
                if (range != null) {
                    return range;
                }
            }
            return null;
        }
    }

    /**
     * Set once price text has been appended, so later calls to either populate method return early
     * and subtitles are not extended twice.
     */
    private static boolean pricingPopulated;

    private static final String PRICING_URL = "https://vendor.example/app-pricing";

    public static void populatePricing() {
        if (pricingPopulated) {
            return;
        }

        // An IOException leaves data null, which falls through to the default prices below.
        String data = null;
        try {
            data = NetUtils.httpGet(PRICING_URL);
        } catch (IOException e) {
        }
        // An empty body, or a body of "Not Found" compared case-insensitively, also selects the
        // defaults.
        if (StringUtils.isEmpty(data) || "Not Found".equalsIgnoreCase(data)) {
            populateDefaultPricing();
            return;
        }

        // Each call returns the index just past the START: marker it examined, so the next search
        // resumes after it. The value -1 ends the walk once a section is applied, a date fails to
        // parse or no marker remains. If every section is dated in the future, no price text is
        // appended and pricingPopulated stays false.
        int index = 0;
        while (index != -1) {
            index = populatePricingByDate(data, index);
        }
    }

    /**
     * Month/day/year with no required zero padding, parsed in the device's default locale.
     */
    private static final DateFormat PRICING_DATE_FORMAT = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());

    /**
     * @return Index for the next START:date section.
     */
    private static int populatePricingByDate(String data, int fromIndex) {
        final int p = data.indexOf("START:", fromIndex);
        if (p == -1) {
            return -1;
        }
        // The date text runs from just after the six-character START: marker to the next newline.
        final int endDate = data.indexOf("\n", p + 6);
        String dateStr = data.substring(p + 6, endDate);
        Date date;
        try {
            date = PRICING_DATE_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            // A malformed date abandons the remote file and applies the default prices to every
            // product.
            populateDefaultPricing();
            return -1;
        }

        // Only a section whose start date has already passed is applied, and a future-dated
        // section is skipped. So the first past-dated section in the file wins.
        if (System.currentTimeMillis() > date.getTime()) {
            for (BillingProduct bp : values()) {
                // The search for each constant name starts at the end of the date line. The value
                // begins one character after the name and runs to the newline, so a line
                // cloud_storage:2.99/yr appends 2.99/yr to that subtitle.
                int begin = data.indexOf(bp.name(), endDate) + bp.name().length() + 1;
                int end = data.indexOf("\n", begin);
                bp.subtitle += data.substring(begin, end);
                // A literal backslash-n in the file becomes a real line break in the subtitle.
                bp.subtitle = bp.subtitle.replace("\\n", "\n");
            }
            pricingPopulated = true;
            return -1;
        }
        return p + 6;
    }

    private static void populateDefaultPricing() {
        if (pricingPopulated) {
            return;
        }
        // Price text is appended to the base subtitle. For example, bundled_package becomes "All
        // features - US$9.99" and bundled_package_upgrade1 becomes "All features - US$4.99
        // Upgrade".
        bundled_package.subtitle += "9.99";
        bundled_package_upgrade1.subtitle += "4.99 Upgrade";
        bundled_package_upgrade2.subtitle += "4.99 Upgrade";
        bundled_package_upgrade3.subtitle += "6.99 Upgrade";
        bundled_package_upgrade4.subtitle += "0.99 Upgrade";
        bundled_package_upgrade5.subtitle += "1.99 Upgrade";
        bundled_package_upgrade6.subtitle += "1.99 Upgrade";

        power_user_package.subtitle += "4.99";
        executive_package.subtitle += "4.99";
        cloud_storage.subtitle += "2.99/yr";
        reports_2014.subtitle += "0.99";
        reports_2013.subtitle += "0.99";
        reports_2012.subtitle += "0.99";
        reports_2011.subtitle += "0.99";
        pricingPopulated = true;
    }

    private static boolean purchasedPowerExecutiveCloud(Context context, boolean pow, boolean exe, boolean cloud) {
        // Requires an exact match for all three packages. So (true, false, false) means Power User
        // is owned and the other two are not, and (false, false, false) means none of them is
        // owned.
        return Preferences.isPurchased(context, power_user_package, true) == pow
                && Preferences.isPurchased(context, executive_package, true) == exe
                && Preferences.isPurchased(context, cloud_storage, true) == cloud;
    }

    /**
     * Holds bundled_package and all six upgrade entries, and this order sets the lookup order in
     * getCloudStorageSubscribedPeriod.
     */
    public static final BillingProduct[] BUNDLED_PACKAGES = {bundled_package, bundled_package_upgrade1,
            bundled_package_upgrade2, bundled_package_upgrade3, bundled_package_upgrade4,
            bundled_package_upgrade5, bundled_package_upgrade6};
}
