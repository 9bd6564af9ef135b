/*
 * Holds one shared time zone constant, which is set to UTC.
 */
package com.oblevex.commons;

import java.util.TimeZone;

public class TimeZones {

    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");
}
