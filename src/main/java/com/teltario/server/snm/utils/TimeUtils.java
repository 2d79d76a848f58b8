/*
 * Converts date strings between SimpleDateFormat patterns, with per-service helpers that pick the
 * source pattern from the shape of a birthday string. Each helper returns null for null input, for
 * an unmatched shape, or on a parse failure, since changeDateFormat catches ParseException and
 * returns its null initial value.
 */
package com.teltario.server.snm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	public static String changeDateFormat(String dateS, String originalFormat, String newFormat) {
		// The source is parsed with English month and day names, while the output formatter uses
		// the default locale; parsing may stop before the end of the string.
		SimpleDateFormat formatter = new SimpleDateFormat(originalFormat, Locale.ENGLISH);
		String format_Date = null;
		try {
			Date date = formatter.parse(dateS);
			SimpleDateFormat newformatter = new SimpleDateFormat(newFormat);
			format_Date = newformatter.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return format_Date;
	}

	public static String changeFacebookBirthdayFormat(String originalFormat){
		String format_Date = null;
		if (originalFormat != null){
			String[] outputFormat = originalFormat.split("/");
			// Two slash parts such as "12/25" give "--12-25"; any other count tries MM/dd/yyyy, so
			// "12/25/1990" gives "1990-12-25".
			if (outputFormat.length == 2){
				format_Date = changeDateFormat(originalFormat, "MM/dd", "--MM-dd");
			}else{
				format_Date = changeDateFormat(originalFormat, "MM/dd/yyyy", "yyyy-MM-dd");
			}
		}
		return format_Date;
	}

	public static String changePlurkBirthdayFormat(String originalFormat){
		String format_Date = null;
		if (originalFormat != null ){
			if (originalFormat.contains("GMT")) {
				format_Date = changeDateFormat(originalFormat, "EEE, dd MMM yyyy HH:mm:ss z", "yyyy-MM-dd");
			}else{
				format_Date = changeDateFormat(originalFormat, "EEE, dd MMM ", "--MM-dd");
			}
		}
		return  format_Date;
	}

	public static String changeLinkedinBirthdayFormat(String originalFormat){
		String format_Date = null;
		if (originalFormat != null){
			String[] outputFormat = originalFormat.split("/");
			// Unlike the Facebook helper, part counts other than two or three give null without
			// any parsing.
			if (outputFormat.length == 2){
				format_Date = changeDateFormat(originalFormat, "MM/dd", "--MM-dd");
			}else if (outputFormat.length == 3){
				format_Date = changeDateFormat(originalFormat, "MM/dd/yyyy", "yyyy-MM-dd");
			}
		}
		return format_Date;
	}

	public static String changeTencentBirthdayFormat(String originalFormat){
		String format_Date = null;
		if (originalFormat != null){
			String[] outputFormat = originalFormat.split("-");
			// The dash-part count decides: "12-25" gives "--12-25", while three parts are
			// re-parsed with the same pattern, so "1990-1-5" becomes "1990-01-05".
			if (outputFormat.length == 2){
				format_Date = changeDateFormat(originalFormat, "MM-dd", "--MM-dd");
			}else if (outputFormat.length == 3){
				format_Date = changeDateFormat(originalFormat, "yyyy-MM-dd", "yyyy-MM-dd");
			}
		}
		return format_Date;
	}
}
