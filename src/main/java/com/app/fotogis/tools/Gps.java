/*
 * Converts decimal coordinates into the degree/minute/second rational text used in photo metadata,
 * plus the hemisphere letter for each sign.
 */
package com.app.fotogis.tools;

public class Gps {
    /**
     * Shared buffer reused by every call; the synchronized block keeps concurrent calls from
     * mixing their output.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the absolute value of the argument decimal degrees converted to
     * DMS, as an EXIF-friendly rational string.
     */
    public static final String convert(double latitude) {
        synchronized (Gps.class) {
            latitude = Math.abs(latitude);

            int degree = (int) latitude;
            latitude *= 60;
            latitude -= (degree * 60.0d);
            int minute = (int) latitude;
            latitude *= 60;
            latitude -= (minute * 60.0d);
            // Seconds are kept to thousandths. For 52.5 or -52.5: degree 52, minute 30, second 0,
            // giving "52/1,30/1,0/1000,", with the trailing comma included.
            int second = (int) (latitude * 1000.0d);

            sb.setLength(0);
            sb.append(degree);
            sb.append("/1,");
            sb.append(minute);
            sb.append("/1,");
            sb.append(second);
            sb.append("/1000,");
            return sb.toString();
        }
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
