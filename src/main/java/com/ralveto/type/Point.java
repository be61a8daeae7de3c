/*
 * Holds a latitude/longitude pair and converts lists of them to and from Encoded Polyline text.
 * encodePolyline rounds each coordinate to 1e-5 degrees and writes it, through encode, as the
 * signed difference from the previous point. decodePolyline reverses this with decode; the two
 * calls share a one-element index array, so each call resumes where the last one stopped.
 */
package com.ralveto.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A coordinate: x is the latitude and y the longitude. */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The least time in milliseconds between two recorded GPS points. */
    public static long TIME_INTERVAL = 10000L;

    public double x;
    public double y;

    public Point(double lat, double lng) {
        this.x = lat;
        this.y = lng;
    }

    /** "lat,lng", as the map services take it. */
    @Override
    public String toString() {
        return x + "," + y;
    }

    /** Encoded Polyline (1e5 precision, latitude first); null gives null. */
    public static String encodePolyline(List<Point> points) {
        if (points == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        long lat = 0, lng = 0;
        for (Point p : points) {
            // Rounding before taking differences keeps errors from adding up: each decoded point
            // is within 0.000005 degrees of its source, and 37.123456 is stored as 3712346.
            long nextLat = Math.round(p.x * 1e5), nextLng = Math.round(p.y * 1e5);
            encode(sb, nextLat - lat);
            encode(sb, nextLng - lng);
            lat = nextLat;
            lng = nextLng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long value) {
        // Zigzag step: the left shift frees bit 0 for the sign and inverting negatives makes them
        // non-negative, so 1 becomes 2 and -1 becomes 1.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Emits 5 bits at a time, low bits first, sets 0x20 on every chunk but the last and adds
        // 63 to reach printable ASCII; the value 2 from above becomes the single character 'A'.
        while (value >= 0x20) {
            sb.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        sb.append((char) (value + 63));
    }

    /** Reads an Encoded Polyline; null gives null. */
    public static List<Point> decodePolyline(String polyline) {
        if (polyline == null) {
            return null;
        }
        List<Point> points = new ArrayList<Point>();
        // A one-element array lets decode advance the shared position, since Java cannot pass an
        // int by reference.
        int[] index = {0};
        long lat = 0, lng = 0;
        while (index[0] < polyline.length()) {
            lat += decode(polyline, index);
            lng += decode(polyline, index);
            points.add(new Point(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    private static long decode(String s, int[] index) {
        long result = 0;
        int shift = 0, b;
        do {
            // Past the end of the text a chunk reads as 0, which has no continuation bit, so
            // truncated text ends the number instead of throwing.
            b = index[0] < s.length() ? s.charAt(index[0]++) - 63 : 0;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        // Undoes the zigzag step: an odd result was negative, so 1 gives -1 and 2 gives 1.
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
