/*
 * Gives dates offset from now by whole 24-hour steps, and tests the current local hour against
 * evening and early-morning ranges using the default Calendar.
 */
package com.priviza.pharmacyguidecy.util;

import java.util.Calendar;
import java.util.Date;

public class TimeTools {

	/**
	 * Equals 86,400,000, which stays within int range before being widened to long.
	 */
	public static final long MILLISECONDS_IN_A_DAY = 1000*60*60*24;
	
	public static Date getToday() {
		return new Date();
	}

	/**
	 * Adds exactly 24 hours rather than a calendar day, so across a daylight-saving change the
	 * time of day shifts by an hour.
	 */
	public static Date getTomorrow() {
		return new Date(new Date().getTime() + MILLISECONDS_IN_A_DAY);
	}

	public static Date getDayBeforeYesterday() {
		return new Date(new Date().getTime() - 2 * MILLISECONDS_IN_A_DAY);
	}
	
	public static Date getYesterday() {
		return new Date(new Date().getTime() - MILLISECONDS_IN_A_DAY);
	}
	
	/**
	 * True from 19:00 through 23:59 local time.
	 */
	public static boolean isEvening() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
		return (hours >= 19) && (hours <= 23); 
	}

	/**
	 * True from 00:00 through 07:59 local time.
	 */
	public static boolean isAfterMidnight() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
		return (hours >= 0) && (hours < 8); 
	}

}
