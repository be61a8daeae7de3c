/*
 * Maps postal codes to their country: each constant carries a country code, which is "US" unless
 * its constructor names another, and getCountry looks a code up by constant name.
 */
package com.ralveto.vel.domain;

/**
 * States and provinces by postal code: US states (and DC), Canadian provinces and territories,
 * and Australian states and territories. Stored and synced by name. WA and NT stand once, for
 * Washington and the Northwest Territories, although Australia uses them too.
 */
public enum State {
    AL, AK, AZ, AR, CA, CO, CT, DE, DC, FL, GA, HI, ID, IL, IN, IA, KS, KY, LA, ME, MD, MA, MI, MN, MS,
    MO, MT, NE, NV, NH, NJ, NM, NY, NC, ND, OH, OK, OR, PA, RI, SC, SD, TN, TX, UT, VT, VA, WA, WV, WI, WY,
    AB("CA"), BC("CA"), MB("CA"), NB("CA"), NL("CA"), NS("CA"), NT("CA"), NU("CA"), ON("CA"), PE("CA"),
    QC("CA"), SK("CA"), YT("CA"),
    ACT("AU"), NSW("AU"), QLD("AU"), SA("AU"), TAS("AU"), VIC("AU");

    private final String country;

    /**
     * Constants listed without an argument, the US states and DC, take this constructor.
     */
    State() {
        this("US");
    }

    State(String country) {
        this.country = country;
    }

    /** "US", "CA" or "AU" for a state code, or null when code is none of them. */
    public static String getCountry(String code) {
        // Matches by name rather than through valueOf, so an unknown or null code returns null
        // instead of throwing. For example, getCountry("WA") gives "US" and getCountry("NSW")
        // gives "AU".
        for (State state : values()) {
            if (state.name().equals(code)) {
                return state.country;
            }
        }
        return null;
    }
}
