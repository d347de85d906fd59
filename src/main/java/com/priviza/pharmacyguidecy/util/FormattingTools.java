/*
 * Turns dates and distances into display strings and parses stored date strings back into Date
 * objects. Every formatter is a shared static instance, so each method reuses the same one. The
 * yyyy-MM-dd pattern is the round-trip format used by both fromString and formatDate.
 */
package com.priviza.pharmacyguidecy.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormattingTools {
  public static final String TAG = "FormattingTools";

  /** Localized date format (based on default locale) */
  public static final DateFormat LOCALIZED_DATE_FORMAT =
      SimpleDateFormat.getDateInstance();

  public static final DateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd");

  public static final DateFormat DAY_FORMAT =
      new SimpleDateFormat("EEE, MMM d");
  
  private static final DecimalFormat mDecimalFormat = new DecimalFormat("#0'm'");
  private static final DecimalFormat kmDecimalFormat = new DecimalFormat("#0.0'Km'");
  
  /**
   * A string that does not match yyyy-MM-dd is logged and rethrown unchecked, so callers get no
   * null result to test.
   */
  public static Date fromString(String dateString) {
    try {
      return DATE_FORMAT.parse(dateString);
    } catch (ParseException e) {
      Log.d(TAG, "Error while parsing: " + dateString, e);
      throw new RuntimeException(e);
    }
  }

  public static String formatDate(Date date) {
    return DATE_FORMAT.format(date);
  }

  public static String formatDay(Date date) {
    return DAY_FORMAT.format(date);
  }
  
	/**
	 * Distances under 100 m round up to the next 10 m (47 becomes 50m). Distances under 1000 m
	 * round down to the hundred (347 becomes 300m). Larger ones show kilometres to one decimal
	 * (1234 becomes 1.2Km).
	 */
	public static String formatDistance(Float meters) {
		if (meters == null) {
			return "Unknown";
		} else if (meters < 100) {
			return mDecimalFormat.format(Math.ceil(meters/10) * 10);
		} else if (meters < 1000) {
			return mDecimalFormat.format(Math.floor(meters/100) * 100);
		} 
		return kmDecimalFormat.format(meters/1000);
	}
}
