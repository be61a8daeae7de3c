/*
 * Converts between coordinates and address text and measures distances and travel times by
 * building request URLs for Mapbox, LocationIQ and Google Maps, fetching them with
 * NetUtils.httpGet, and pulling single values out of the raw JSON text with substring scans
 * instead of a parser. Public entry points pick a provider by region: inputs that inUSCAAU places
 * in the US, Canada or Australia go to LocationIQ, and other inputs go to Mapbox; address-based
 * distance and directions go to Google Maps. All state is static: two formatters and a key decoded
 * once in the static initializer. Most failures come back as null or as a Pair of nulls, but
 * findAddress and the String overloads of findCity and findState throw Exception when nothing is
 * found. The JSON helpers take the first match after a key, so results depend on the order of
 * fields in each response.
 */
package com.ralveto.util;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.vel.domain.State;
import com.ralveto.type.NameAndAddress;
import com.ralveto.type.Pair;
import com.ralveto.type.Point;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Geocoding, reverse geocoding, distances and directions through Mapbox, LocationIQ and Google Maps.
 * Mapbox uses two tokens: one for Android and one for the server (Web).
 **/
public class LocationUtils {

    /**
     * Used only for the timestamp prefix of the log line printed by findCity, for example "3/7
     * 14:05:09 " (month/day, 24-hour time, trailing space).
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d H:mm:ss ", Locale.US);

    private static final String GOOGLE_MAPS_FOR_WORK_CLIENT_ID = "YOUR_GOOGLE_MAPS_CLIENT_ID";
    private static final String GOOGLE_MAPS_FOR_WORK_PRIVATE_KEY = "YOUR_GOOGLE_MAPS_PRIVATE_KEY";
    /**
     * queryMapBox chooses between this token and the Web one by checking java.vm.name.
     */
    private static final String MAPBOX_ANDROID_TOKEN = "YOUR_MAPBOX_ANDROID_TOKEN";
    private static final String MAPBOX_WEB_TOKEN = "YOUR_MAPBOX_WEB_TOKEN";

    /**
     * Sent as the key parameter on every LocationIQ call: reverse lookup, search and the driving
     * matrix.
     */
    private static final String LocationIQ_TOKEN = "YOUR_LOCATIONIQ_TOKEN";

    /**
     * Shared by format(); configured in the static block below.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat();

    /**
     * Raw bytes of the Google private key, set by the static block and used as the HMAC key in
     * signRequest; stays null if decoding fails.
     */
    private static byte[] googleKey;

    static {
        // Minimum and maximum are both six, so every value prints with exactly six decimals, e.g.
        // 45.5 becomes "45.500000".
        numberFormat.setMinimumFractionDigits(6);
        numberFormat.setMaximumFractionDigits(6);
        // A decode failure is swallowed, which leaves googleKey null.
        try {
            // the private key is in URL-safe base64
            googleKey = Base64.decode(GOOGLE_MAPS_FOR_WORK_PRIVATE_KEY.replace('-', '+').replace('_', '/'));
        } catch (Base64.Base64DecodeException e) {
        }
    }

    /**
     * Country codes that inUSCAAU(String) compares the result of State.getCountry against.
     */
    private static final List<String> CountryList = Arrays.asList("US", "CA", "AU");
    /**
     * Compared exactly and case-sensitively with the last whitespace- or comma-separated token of
     * an address in inUSCAAU(String).
     */
    private static final String[] CountryArray = new String[]{"US", "USA", "United States", "CA", "Canada", "AU", "Australia", "SA", "South Africa"};
    private static final double DEG2RAD = Math.PI / 180;

    /**
     * Formats to six decimals, then turns any comma into a dot so locales with a comma decimal
     * separator still produce "41.878100" rather than "41,878100".
     */
    public static String format(double val) {
        return numberFormat.format(val).replace(',', '.');
    }

    /**
     * Haversine great-circle distance in meters on a sphere of radius 6,373,000 m, returning
     * Float.MAX_VALUE when either point fails isValid. For example, one degree of latitude at the
     * same longitude gives a ≈ 7.615e-5, c ≈ 0.017453 rad, and about 111,230 m.
     */
    public static float getSimpleDistance(double latitude, double longitude, double latitude2, double longitude2) {
        float ret = Float.MAX_VALUE;

        if (!isValid(latitude, longitude) || !isValid(latitude2, longitude2)) {
            return ret;
        }
        // Identical points return exactly 0 without running the trigonometry.
        if (latitude == latitude2 && longitude == longitude2) {
            ret = 0;
        }
        else {
            final double radius = 6373000;// sphere radius around the earth in meters
            double //
                deltaLatitude = Math.sin(DEG2RAD * (latitude2 - latitude) / 2), //
                deltaLongitude = Math.sin(DEG2RAD * (longitude2 - longitude) / 2);
            // a is sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), which stays in [0, 1]; c is
            // the central angle in radians.
            double a = deltaLatitude * deltaLatitude + Math.cos(DEG2RAD * latitude) * Math.cos(DEG2RAD * latitude2) * deltaLongitude * deltaLongitude;
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            ret = (float) Math.abs(c * radius);
        }
        return ret;
    }

    /**
     * @return - distances in meters and durations in seconds
     * @throws IOException
     */
    public static Pair<Long> findDistanceTime(double latitude, double longitude, double latitude2, double longitude2, boolean avoidTolls) throws IOException {
        // Returns meters and seconds as a Pair, or two nulls for invalid points or a failed
        // request. Below 1 km both values come from getSimpleDistance with no network call, and at
        // 1 km or more they come from the LocationIQ driving matrix.
        Pair<Long> ret;
        if (!isValid(latitude, longitude) || !isValid(latitude2, longitude2)) {
            ret = new Pair<>(null, null);
        }
        else {
            // Inputs are already validated, so getSimpleDistance cannot return its MAX_VALUE
            // sentinel here; the float is rounded to whole meters.
            Long meters = (long) Math.round(getSimpleDistance(latitude, longitude, latitude2, longitude2)), secs;
            if (meters < 1000) {
                // for short distances just approximate the time from the distance
                secs = Math.round(meters * .005);
                // Worked case: 800 m gives Math.round(800 × 0.005) = 4 seconds.
                ret = new Pair<>(meters, secs);
            } else {
                // Each entry becomes a query parameter in queryLocationIQ, appended in HashMap
                // iteration order without encoding.
                Map options=new HashMap();
                // Indices 0 and 1 refer to the two coordinate pairs in the path, so the matrix
                // holds a single cell from the first point to the second.
                options.put("sources", "0");
                options.put("destinations", "1");
                options.put("annotations", "duration,distance");
                if (avoidTolls) {
                    // Added only when tolls should be avoided; otherwise the parameter is left
                    // out.
                    options.put("exclude", "toll");
                }
                // coordinates are given as lon,lat
                String s = queryLocationIQ("matrix/driving/" + longitude + "," + latitude + ";" + longitude2 + "," + latitude2, options);
                // queryLocationIQ returns null only after repeated "Rate Limited" errors.
                if (s == null) {
                    ret = new Pair<>(null, null);
                }
                else {
                    // Section "{" starts the search at the first brace, so each value is the first
                    // number after the first "distances" or "durations" key, rounded, e.g.
                    // [[12345.6]] gives 12346. A missing key gives null.
                    meters = getJsonLongValue(s, "{", "distances");
                    secs = getJsonLongValue(s, "{", "durations");
                    ret = new Pair<>(meters, secs);
                }
            }
        }
        return ret;
    }

    /**
     * Address-to-address variant using the Google distance matrix; an empty start or stop, or an
     * OVER_QUERY_LIMIT response, gives a Pair of nulls.
     */
    public static Pair<Long> distanceMetersSeconds(String start, String stop, boolean avoidTolls) throws IOException {
        Pair<Long> ret;
        if (StringUtils.isEmpty(start) || StringUtils.isEmpty(stop)) {
            ret = new Pair<>(null, null);
        } else {
            // Both addresses are URL-encoded, and their newlines become ", " first.
            String query = "origins=" + encodeAddressURL(start) + "&destinations=" + encodeAddressURL(stop) + (avoidTolls ? "&avoid=tolls" : "");
            String ans = queryGoogleMaps("/maps/api/distancematrix/json", query);
            if (ans == null) {
                ret = new Pair<>(null, null);
            }
            else {
                Long meters, secs;
                // Takes the first number after "value" that follows the first "distance" section,
                // and likewise for "duration".
                meters = getJsonLongValue(ans, "distance", "value");
                secs = getJsonLongValue(ans, "duration", "value");
                ret = new Pair<>(meters, secs);
            }
        }
        return ret;
    }

    /**
     * Reverse geocodes through LocationIQ inside the US/CA/AU boxes and through Mapbox elsewhere.
     * Invalid coordinates and empty lookups both end in the exception below, so callers never
     * receive null. The result is reshaped by formatAddress.
     */
    public static String findAddress(double lat, double lng) throws Exception {
        String ret;
        if (!isValid(lat, lng)) {
            ret = null;
        }
        else {
            NameAndAddress nna;
            if (inUSCAAU(lat, lng)) {
                nna = findAddressByLocationIQ(lat, lng);
            }
            else {
                nna = findAddressByMapbox(lat, lng);
            }
            ret = nna != null ? nna.getAddress() : null;
        }
        if (ret == null) {
            throw new Exception("No address found at " + lat + "," + lng);
        }
        return formatAddress(ret);
    }

    /**
     * Puts the first ", " on a new line and drops everything after the last comma. For example,
     * "12 Main St, Springfield, IL 62701, United States" becomes "12 Main St\nSpringfield, IL
     * 62701". With a single comma, "A, B" becomes "A\nB" and is otherwise left alone. Null and
     * empty strings are returned unchanged.
     */
    static String formatAddress(String ret) {
        if (StringUtils.isEmpty(ret)) {
            return ret;
        }
        int idx = ret.indexOf(", ");
        if (idx != -1) {
            ret = ret.substring(0, idx) + '\n' + ret.substring(idx + 2);
        }
        idx = ret.lastIndexOf(',');
        if (idx != -1) {
            ret = ret.substring(0, idx);
        }
        return ret;
    }

    /**
     * Returns the text between the first '[' after the key and the last ']' anywhere in s, so any
     * later arrays in the response are included too. Returns null for null or empty input, a
     * missing key or a missing bracket.
     */
    private static String getJsonArrValue(String s, String key) {
        String ret;
        if (s != null && s.length() != 0) {
            int idx = s.indexOf(key);
            if (idx == -1) {
                ret = null;
            } else {
                int idx1 = s.indexOf("[", idx);
                if (idx1 == -1) {
                    ret = null;
                }
                else {
                    idx1++;
                    int idx2 = s.lastIndexOf("]");
                    if (idx2 == -1) {
                        ret = null;
                    }
                    else {
                        ret = s.substring(idx1, idx2);
                    }
                }
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Mapbox reverse geocoding; the path takes longitude before latitude. Name is set only for
     * results whose type is "poi", and for US regions the full state name in the address is
     * replaced by its two-letter code.
     */
    static NameAndAddress findAddressByMapbox(double lat, double lng) throws IOException {
        NameAndAddress ret;

        if (!isValid(lat, lng)) {
            ret = null;
        }
        else {
            String s = queryMapBox("geocoding/v5/mapbox.places", lng + "," + lat, null);
            if (s == null) {
                ret = null;
            }
            else {
                String features = getJsonArrValue(s, "features");
                // A feature list of two characters or fewer is treated as having no result.
                if (features.length() <= 2) {
                    ret = null;
                }
                else {
                    // getJsonStringValue takes the first quoted string after the key, so for an
                    // array value such as place_type it yields the first element.
                    String name, addr = getJsonStringValue(features, "place_name"), type = getJsonStringValue(features, "place_type");
                    if (type.equals("poi")) {
                        name = getJsonStringValue(features, "text");
                        // Strips the leading "name, " from a POI address, e.g. "Corner Cafe, 1
                        // Main St, …" becomes "1 Main St, …" when text is "Corner Cafe".
                        if (addr.startsWith(name + ", ")) {
                            addr = addr.substring(name.length() + 2);
                        }
                    } else {
                        name = null;
                    }
                    // for US addresses replace the state name with its short code
                    int idx = features.indexOf("\"region.");
                    // Searches only from the region entry onward, so short_code and text below
                    // belong to the region rather than to earlier entries.
                    String code = idx == -1 ? null : getJsonStringValue(features.substring(idx), "short_code");
                    if (code != null && code.startsWith("US-")) {
                        code = code.substring(3);
                        String shortName = getJsonStringValue(features.substring(idx), "text");
                        idx = addr.lastIndexOf(shortName);
                        if (idx != -1) {
                            // Replaces the last occurrence of the region name, e.g. "…, Los
                            // Angeles, California 90001, United States" with short_code "US-CA"
                            // becomes "…, Los Angeles, CA 90001, United States"; non-US codes
                            // leave the address unchanged.
                            addr = addr.substring(0, idx) + code + addr.substring(idx + shortName.length());
                        }
                    }
                    ret = new NameAndAddress(name, addr);
                }
            }
        }
        return ret;
    }

    /**
     * Google reverse geocoding that keeps only the first formatted_address; a null response flows
     * through getJsonStringValue as null and yields null.
     */
    private static NameAndAddress findAddressByGoogle(double lat, double lng) throws IOException {
        NameAndAddress ret = null;
        if (isValid(lat, lng)) {
            String s = queryGoogleMaps("/maps/api/geocode/json", "latlng=" + lat + "," + lng);
            String addr = getJsonStringValue(s, "formatted_address");
            if (addr != null) {
                ret = new NameAndAddress(null, addr);
            }
        }
        return ret;
    }

    /**
     * Assembles "house road, city, STATE zip, country" from the LocationIQ fields and skips each
     * empty one. For example, 12 / Main St / Springfield / il / 62701 / United States gives "12
     * Main St, Springfield, IL 62701, United States".
     */
    static NameAndAddress findAddressByLocationIQ(double lat, double lng) throws IOException {
        NameAndAddress ret;
        if (!isValid(lat, lng)) {
            ret = null;
        } else {
            String s = getAddressByLocationIQ(lat, lng);
            if (s == null) {
                ret = null;
            } else {
                // Keys are matched as plain substrings of the text from "address" onward, so the
                // first occurrence of each wins.
                String sh = getJsonStringValue(s, "house_number"), st = getJsonStringValue(s, "road");
                String town = getJsonStringValue(s, "city");
                final String state = getJsonStringValue(s, "state_code");
                String zip = getJsonStringValue(s, "postcode");
                final String country = getJsonStringValue(s, "country");

                StringBuilder sb = new StringBuilder();
                if (StringUtils.isNotEmpty(sh)) {
                    sb.append(sh).append(' ');
                }
                if (StringUtils.isNotEmpty(st)) {
                    sb.append(st).append(", ");
                }
                if (StringUtils.isNotEmpty(town)) {
                    sb.append(town).append(", ");
                }
                if (StringUtils.isNotEmpty(state)) {
                    sb.append(state.toUpperCase()).append(" ");
                }
                if (StringUtils.isNotEmpty(zip)) {
                    sb.append(zip);
                }
                if (StringUtils.isNotEmpty(country)) {
                    sb.append(", ").append(country);
                }
                // The name is searched only in the trimmed text starting at "address", so a name
                // field that appears earlier in the response is not seen.
                ret = new NameAndAddress(getJsonStringValue(s, "name"), sb.toString());
            }
        }
        return ret;
    }

    /**
     * Shared reverse lookup behind findAddressByLocationIQ, findCity and findState. The statecode
     * and normalizecity flags request the state_code and city fields those callers read.
     */
    private static String getAddressByLocationIQ(double lat, double lng) throws IOException {
        HashMap options = new HashMap();
        options.put("lat", lat);
        options.put("lon", lng);
        options.put("format", "json");
        options.put("normalizecity", "1");
        options.put("statecode", "1");
        options.put("source", "v3");
        String s =queryLocationIQ("reverse.php", options);
        if (s == null) {
            return null;
        } else {
            int idx= s.indexOf("address");
            if (idx == -1) {
                return null;
            }
            // Returning the tail from "address" makes later key searches land inside the address
            // block.
            return s.substring(idx);//skip everything before the address
        }
    }

    /**
     * Returns null, rather than throwing, for invalid coordinates, a failed request or a missing
     * city.
     */
    public static String findCity(double lat, double lng) throws Exception {
        String ret;
        if (!isValid(lat, lng)) {
            ret = null;
        }
        else {
            System.out.println(dateFormat.format(new Date()) + "[LocationIQ] [LocationUtils] [findCity] [latlng]");
            String s =getAddressByLocationIQ(lat, lng);
            if (s == null) {
                ret = null;
            } else {
                ret = getJsonStringValue(s, "city");
            }
        }
        return ret;
    }

    /**
     * Needs at least five characters once spaces, commas, dots, dashes and line breaks are
     * removed; "Springfield, IL 62701" leaves "SpringfieldIL62701", which is 18 characters. Takes
     * the text of the first "place." entry from a Mapbox postcode search. A missing entry returns
     * null, while a short input or a missing text throws.
     */
    private static String findCity(String addressInclStateZip) throws Exception {
        String ret = null;
        if (addressInclStateZip != null && StringUtils.removeAny(addressInclStateZip, " ,.-\n\r").length() >= 5) {
            String s = queryMapBox("geocoding/v5/mapbox.places", encodeAddressURL(addressInclStateZip), "types=postcode");
            int idx = s.indexOf("\"place.");
            if (idx == -1) {
                return null;
            } else {
                ret = getJsonStringValue(s.substring(idx), "text");
            }
        }
        if (ret == null) {
            throw new Exception("No city found at " + addressInclStateZip);
        }
        return ret;
    }

    /**
     * Uppercases LocationIQ's state_code, e.g. "il" becomes "IL"; returns null on any failure.
     */
    private static String findState(double lat, double lng) throws Exception {
        String ret;
        if (!isValid(lat, lng)) {
            ret = null;
        }
        else {
            String s =getAddressByLocationIQ(lat, lng);
            if (s == null) {
                ret = null;
            } else {
                String code = getJsonStringValue(s, "state_code");
                ret = code == null ? null : code.toUpperCase();
            }
        }
        return ret;
    }

    /**
     * Same length gate and Mapbox postcode search as findCity(String), but reads the region
     * short_code and strips "US-", so "US-IL" becomes "IL" while "CA-ON" is kept whole.
     */
    private static String findState(String addressInclZip) throws Exception {
        String ret = null;
        if (addressInclZip != null && StringUtils.removeAny(addressInclZip, " ,.-\n\r").length() >= 5) {
            String s = queryMapBox("geocoding/v5/mapbox.places", encodeAddressURL(addressInclZip), "types=postcode");
            int idx = s.indexOf("\"region.");
            if (idx == -1) {
                return null;
            } else {
                ret = getJsonStringValue(s.substring(idx), "short_code");
            }
        }
        if (ret == null) {
            throw new Exception("No state found at " + addressInclZip);
        }
        if (ret.startsWith("US-")) {
            ret = ret.substring(3);
        }
        return ret;
    }

    /**
     * Walks the objects after "address_components". For each '{' it reads the first quoted string
     * after the next "types" colon and compares it with type. On a mismatch it resumes just past
     * that string's opening quote. After a match it returns the first quoted value after key,
     * searching from the matched object's '{'. For example, type "locality" and key "long_name" on
     * {"long_name":"Springfield",…,"types":["locality"]} give "Springfield".
     */
    private static String getJsonCityStringValue(String json, String type, String key) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        int idx1 = json.indexOf("address_components");
        if (idx1 == -1) {
            return null;
        }
        boolean found= false;
        while (!found) {
            idx1 = json.indexOf("{", idx1);
            if (idx1 == -1) {
                return null;
            }
            int idx2 = json.indexOf("types", idx1);
            if (idx2 == -1) {
                return null;
            }
            int idx3 = json.indexOf(":", idx2);
            if (idx3 == -1) {
                return null;
            }
            idx3++;
            int idx4 = json.indexOf("\"", idx3);
            if (idx4 == -1) {
                return null;
            }
            idx4++;
            int idx5 = json.indexOf("\"", idx4);
            String s = json.substring(idx4, idx5);
            if (s.equals(type)) {
                found = true;

            } else {
                idx1 = idx4;
            }
        }
        if (idx1 == -1) {
            return null;
        }
        int idx6 = json.indexOf(key, idx1);
        if (idx6 == -1) {
            return null;
        }
        int idx7 = json.indexOf(":", idx6);
        if (idx7 == -1) {
            return null;
        }
        int idx8 = json.indexOf("\"", idx7 + 1);
        if (idx8 == -1) {
            return null;
        }
        idx8++;
        int idx9 = json.indexOf("\"", idx8);
        if (idx9 == -1) {
            return null;
        }
        return json.substring(idx8, idx9);
    }

    /**
     * Rejects addresses with fewer than five significant characters, then routes by the address
     * text: LocationIQ for US/CA/AU, Mapbox otherwise.
     */
    public static Point findCoordinates(String addressInclZip) throws IOException {
        Point ret;
        if (addressInclZip == null || StringUtils.removeAny(addressInclZip, " ,.-\n\r").length() < 5) {
            ret = null;
        }
        else {
            if (inUSCAAU(addressInclZip)) {
                ret = findCoordinatesByLocationIQ(addressInclZip);
            } else {
                ret = findCoordinatesByMapbox(addressInclZip);
            }
        }
        return ret;
    }

    private static Point findCoordinatesByMapbox(String addressInclZip) throws IOException {
        Point ret;
        String body = queryMapBox("geocoding/v5/mapbox.places", encodeAddressURL(addressInclZip), null);
        if (body == null) {
            ret = null;
        } else {
            int idx0 = body.indexOf("\"center\"");
            if (idx0 == -1) {
                ret = null;
            }
            else {
                Double lat, lng;
                // The first number after "center" goes into lat and the number after the next
                // comma into lng; the Point then receives them in reverse order, with the second
                // value first.
                lat = StringUtils.nextDouble(body, idx0);
                if (lat == null) {
                    ret = null;
                }
                else {
                    lng = StringUtils.nextDouble(body, body.indexOf(',', idx0));
                    ret = lng == null ? null : new Point(lng, lat);
                }
            }
        }
        return ret;
    }

    /**
     * Uses Google geocoding and reads the first "lat" and "lng" after the first "location".
     * OVER_QUERY_LIMIT gives null, while a response without coordinates throws IOException.
     */
    private static Point findCoordinatesByGoogle(String addressInclZip) throws IOException {
        Point ret;
        String body = "address=" + encodeAddressURL(addressInclZip);
        String result = queryGoogleMaps("/maps/api/geocode/json", body);
        if (result == null) {
            ret = null;
        }
        else {
            Double lat = getJsonDoubleValue(result, "location", "lat");
            Double lon = getJsonDoubleValue(result, "location", "lng");
            if (lat == null || lon == null) {
                throw new IOException("No coordinates found at " + addressInclZip);
            }
            ret = new Point(lat, lon);
        }
        return ret;
    }

    /**
     * @param addressInclZip - address to look up
     * @return the coordinates as lat, lon
     * @throws IOException
     */
    private static Point findCoordinatesByLocationIQ(String addressInclZip) throws IOException {
        // LocationIQ forward search; the first "lat" and the first "lon" after it are used, so
        // only the first result counts, and the Point is built as (lat, lng).
        Point ret;
        HashMap options = new HashMap();
        // Encoded here because queryLocationIQ appends option values as they are.
        options.put("q", encodeAddressURL(addressInclZip));
        options.put("format", "json");
        options.put("source", "v3");
        String body = queryLocationIQ("search.php", options);
        if (body == null) {
            ret = null;
        }
        else {
            int idx0 = body.indexOf("\"lat\"");
            if (idx0 == -1) {
                return null;
            }
            Double lat = StringUtils.nextDouble(body, idx0);
            if (lat == null) {
                return null;
            }
            Double lng = StringUtils.nextDouble(body, body.indexOf("\"lon\"", idx0));
            if (lng == null) {
                return null;
            }
            ret = new Point(lat, lng);
        }
        return ret;
    }

    /**
     * Fetches a Google driving route and decodes its overview polyline into points. Start and stop
     * go into the query through their toString, and waypoints are joined with "%7C", the encoded
     * '|'. isValid is applied to (x, y).
     */
    public static List<Point> findDirections(Point start, Point stop, List<Point> coordinates1) throws IOException {
        List<Point> ret;
        if (start == null || stop == null || !isValid(start.x, start.y) || !isValid(stop.x, stop.y)) {
            ret = null;
        } else {
            String query = "origin=" + start + "&destination=" + stop;
            if (CollectionUtils.isNotEmpty(coordinates1)) {
                query += "&waypoints=" + StringUtils.join(coordinates1, "%7C");
            }
            String body = queryGoogleMaps("/maps/api/directions/json", query);
            if (body == null) {
                ret = null;
            } else {
                int idx = body.indexOf("overview_polyline");
                if (idx == -1) {
                    ret = null;
                } else {
                    ret = Point.decodePolyline(getJsonStringValue(body.substring(idx), "points"));
                }
            }
        }
        return ret;
    }

    /**
     * Uses the Web token when running on a server VM, otherwise the Android token.
     *
     * @param service
     * @param query
     * @param options
     * @return
     * @throws IOException
     */
    public static String queryMapBox(String service, String query, String options) throws IOException {
        // A JVM whose name contains "Server" selects the Web token; any other JVM, or a missing
        // property, selects the Android token.
        String ps = System.getProperty("java.vm.name");
        boolean server = ps != null && ps.contains("Server");
        String serverKey = server ? MAPBOX_WEB_TOKEN : MAPBOX_ANDROID_TOKEN;
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.mapbox.com/").append(service).append('/').append(query) //
            .append(".json").append("?access_token=").append(serverKey);
        if (options != null) {
            sb.append('&').append(options);
        }
        String url = sb.toString();

        return NetUtils.httpGet(url);
    }

    /**
     * Issues exactly one request, because the loop either returns or breaks on its first pass.
     * OVER_QUERY_LIMIT yields null, and every other status, including errors, returns the raw
     * body.
     */
    public static String queryGoogleMaps(String api, String query) throws IOException {
        String url = signGoogleMapsUrl(api, query);
        String s, status;
        while (true) {
            s = NetUtils.httpGet(url);
            status = getJsonStringValue(s, "status");
            if ("OVER_QUERY_LIMIT".equals(status)) {
                return null;
            }
            break;
        }
        return s;
    }

    /**
     * @param api     : need to append the top level part of the query
     * @param options : specific options including optional params
     * @return
     * @throws IOException
     */
    public static String queryLocationIQ(String api, Map<String, Object> options) throws IOException {
        // Builds base/v1/{api}?key=… followed by "&k=v" for each option in map order, with values
        // appended via toString and not encoded.
        StringBuilder query = new StringBuilder();
        String key = "key=" + LocationIQ_TOKEN;
        String baseUrl = "https://locationiq.com/v1/";
        // the server setting points this at the stand-in server's routing path
        if (CommonPreferences.getServerUrl() != null) {
            baseUrl = CommonPreferences.getServerUrl() + "/v1/";
        }
        query.append(baseUrl).append(api).append('?').append(key);
        if (options != null) {
            for (String k : options.keySet()) {
                query.append('&').append(k).append("=").append(options.get(k));
            }
        }
        String s, error;
        int howManyErrors = 0;
        // Only errors beginning "Rate Limited" are retried, with a 100 ms pause. The tenth such
        // error returns null, so there are at most ten requests and about 0.9 s of sleep. Any
        // other error breaks out and returns the body that contains it.
        while (true) {
            s = NetUtils.httpGet(query.toString());

            error = getJsonStringValue(s, "error");
            if (error == null) {
                break;
            }
            if (error.startsWith("Rate Limited")) {
                if (++howManyErrors < 10) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException e) {
                        // On interrupt the loop stops and returns the last rate-limited body
                        // instead of null.
                        break;
                    }
                }
                return null;
            }
            break;
        }
        return s;
    }

    /**
     * Rounds with Math.round, e.g. 12345.6 gives 12346 and 2.5 gives 3.
     */
    private static Long getJsonLongValue(String json, String section, String key) {
        Double d = getJsonDoubleValue(json, section, key);
        return d == null ? null : Long.valueOf(Math.round(d.doubleValue()));
    }

    /**
     * Finds section, then key after it, then the run of StringUtils.REAL_NUMBERS characters
     * following the key. Text that does not parse gives null instead of an exception.
     */
    private static Double getJsonDoubleValue(String json, String section, String key) {
        if (json == null) {
            return null;
        }
        int idx = json.indexOf(section);
        if (idx == -1) {
            return null;
        }
        int idx1 = json.indexOf(key, idx);
        if (idx1 == -1) {
            return null;
        }
        String s = json.substring(idx1);
        int start = StringUtils.indexOfAny(s, StringUtils.REAL_NUMBERS);
        if (start == -1) {
            return null;
        }
        s = s.substring(start);
        int end = StringUtils.indexOfAnyBut(s, StringUtils.REAL_NUMBERS);
        if (end == -1) {
            end = s.length();
        }
        try {
            return Double.valueOf(s.substring(0, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Uses the first occurrence of key anywhere, then the first quoted string after the next
     * colon; for an unquoted value it skips ahead to whatever quoted string comes next.
     */
    private static String getJsonStringValue(String json, String key) {
        if (json == null || json.length() == 0) {
            return null;
        }
        int idx = json.indexOf(key);
        if (idx == -1) {
            return null;
        }
        int idx1 = json.indexOf(":", idx);
        if (idx1 == -1) {
            return null;
        }
        idx1++;
        int idx2 = json.indexOf("\"", idx1);
        if (idx2 == -1) {
            return null;
        }
        idx2++;
        int idx3 = json.indexOf("\"", idx2);
        if (idx3 == -1) {
            return null;
        }
        return json.substring(idx2, idx3);
    }

    /**
     * Newlines become ", " before UTF-8 form encoding, so "12 Main St\nSpringfield" becomes
     * "12+Main+St%2C+Springfield". Null and empty input are returned as given.
     */
    public static String encodeAddressURL(String addr) {
        if (StringUtils.isEmpty(addr)) {
            return addr;
        }
        try {
            return URLEncoder.encode(addr.replace("\n", ", "), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return addr;
        }
    }

    /**
     * Appends a key parameter chosen by the same JVM-name test as queryMapBox; no signature is
     * computed here.
     */
    private static String signGoogleMapsUrl(String api, String query) throws IOException {
        String ps = System.getProperty("java.vm.name");
        boolean server = ps != null && ps.contains("Server");
        return "https://maps.googleapis.com" + api + "?" + query + "&key=" + (server
            ? "YOUR_GOOGLE_MAPS_SERVER_KEY" : "YOUR_GOOGLE_MAPS_ANDROID_KEY");
    }

    /**
     * HMAC-SHA1 over "path?query" with googleKey; url.getBytes() uses the platform default
     * charset, and the signature is appended as a parameter.
     */
    private static String signRequest(String path, String query) throws Exception {
        String url = path + '?' + query;
        SecretKeySpec key = new SecretKeySpec(googleKey, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        // the signature is in URL-safe base64
        String signature = Base64.encode(mac.doFinal(url.getBytes())).replace('+', '-').replace('/', '_');
        return url + "&signature=" + signature;
    }

    /**
     * Two rectangles rather than borders, so they also cover neighbouring areas such as most of
     * Mexico. For example, (-33.9, 151.2) is true and (51.5, -0.1) is false.
     */
    public static boolean inUSCAAU(double latitude, double longitude) {
        return (17.8 < latitude && latitude < 71.4 && -179.2 < longitude && longitude < -65.2) //US and Canada
            || (-43.8 < latitude && latitude < -11.4 && 113 < longitude && longitude < 153.8);//AUSTRALIA
    }

    /**
     * Splits on spaces, commas and line breaks. A last token listed in CountryArray is enough;
     * otherwise the last three tokens at most are mapped through State.getCountry and compared
     * with CountryList. Null or empty input gives false.
     */
    public static boolean inUSCAAU(String addr) {
        String[] sa = StringUtils.split(addr, " ,\n\r");
        boolean ret;
        if (sa == null || sa.length == 0) {
            ret = false;
        } else if (ArrayUtils.contains(CountryArray, sa[sa.length - 1])) {
            ret = true;
        } else {
            ret = false;
            // The loop stops at the first match or after three tokens, and never goes below index
            // 0 for short addresses.
            for (int i = sa.length - 1; !ret && i >= 0 && i >= sa.length - 3; --i) {
                if (CountryList.contains(State.getCountry(sa[i]))) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Both zero checks mean points exactly on the equator or prime meridian are rejected, e.g. (0,
     * 10) is false.
     */
    public static boolean isValid(double lat, double lng) {
        // lat, lng must be strictly inside their bounds and not zero
        return -90 < lat && lat < 90 && -180 < lng && lng < 180 && lat != 0 && lng != 0;
    }

}
