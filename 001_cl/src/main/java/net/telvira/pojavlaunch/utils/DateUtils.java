/*
 * Refuses every release-date query: parsing always throws a ParseException at offset 0, and
 * comparing dates always throws UnsupportedOperationException.
 */
package net.telvira.pojavlaunch.utils;

import java.text.ParseException;
import java.util.Date;

/** Not offered: dates of game releases. */
public final class DateUtils {
    private DateUtils() {}

    public static Date parseReleaseDate(String releaseTime) throws ParseException {
        throw new ParseException("Game releases are not offered", 0);
    }

    public static boolean dateBefore(Date date, int year, int month, int day) {
        throw new UnsupportedOperationException("Game releases are not offered");
    }
}
