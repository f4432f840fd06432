/*
 * Static helpers for forgiving whole-number parsing, UTC date formatting and reformatting, and
 * deleting old files from the app's cache folder. The date methods share utcFormat, which builds a
 * new formatter on every call. They also share reformat, which parses strictly and falls back to
 * the input text.
 */
package com.zalrerel.hcm.askadoctor.standard.util;

import android.content.Context;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**	comment  : Utils class - number, date and cache helpers
 *  Utils class 
 */
public class Utils {

	/**
	 * An optional sign followed by digits, anchored at the start: "10.0" yields "10", and "abc"
	 * yields no match.
	 */
	private static final Pattern LEADING_INT = Pattern.compile("^[+-]?\\d+");
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * @param : text starting with a whole number, e.g. "3 ", "10.0", "-2"
	 * @return: that number, 0 when there is none or it does not fit an int
	 */
	public static int stringToInt(String pText) {
		if (pText == null)
			return 0;
		// Trimming first lets " 3" match, since the pattern is anchored to the start.
		Matcher m = LEADING_INT.matcher(pText.trim());
		if (!m.find())
			return 0;
		try {
			// Digits that overflow an int, such as "99999999999", still match the pattern;
			// parseInt then throws and 0 is returned.
			return Integer.parseInt(m.group());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return: now in UTC as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDefaultUTCTime() {
		return utcFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * @param : "yyyy-MM-dd HH:mm:ss" stamp
	 * @return: English date and time, e.g. "Mar 7, 2026 3:04 PM", or the input when it does not parse
	 */
	public static String getEnStringDateTime(String pStamp) {
		return reformat(pStamp, "yyyy-MM-dd HH:mm:ss", "MMM d, yyyy h:mm a");
	}

	/**
	 * @param : "yyyy-MM-dd" date, or a stamp starting with one
	 * @return: English date, e.g. "Mar 7, 2026", or the input when it does not parse
	 */
	public static String getEnStringDate(String pDate) {
		return reformat(pDate, "yyyy-MM-dd", "MMM d, yyyy");
	}

	/**
	 * Deletes the app's cache files last modified more than pDays days ago
	 * @param : context of the app
	 * @param : age in days, 0 for all
	 * @return: number of files deleted
	 */
	public static int clearCache(Context pContext, int pDays) {
		// DAY_MS is a long, so the product is a long. Two days gives now minus 172800000 ms, and 0
		// days gives now, so every file older than this moment goes.
		long before = System.currentTimeMillis() - pDays * DAY_MS;
		return clearDir(pContext.getCacheDir(), before);
	}

	private static int clearDir(File pDir, long pBefore) {
		int count = 0;
		File[] files = (pDir == null) ? null : pDir.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			if (f.isDirectory()) {
				// Sub folders are searched whatever their age; only deleted files are counted, not
				// folders.
				count += clearDir(f, pBefore);
				// an emptied sub folder goes too
				String[] left = f.list();
				if (left != null && left.length == 0)
					f.delete();
			} else if (f.lastModified() < pBefore && f.delete()) {
				count++;
			}
		}
		return count;
	}

	// Both sides in UTC: the text is only reformatted, never shifted to another zone.
	private static String reformat(String pText, String pIn, String pOut) {
		if (pText == null)
			return null;
		SimpleDateFormat in = utcFormat(pIn);
		// Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
		// them over.
		in.setLenient(false);
		// Parsing with a ParsePosition returns null on failure instead of throwing, and it ignores
		// text after the match, so a full stamp also parses with the date-only pattern.
		Date date = in.parse(pText.trim(), new ParsePosition(0));
		if (date == null)
			return pText;
		return utcFormat(pOut).format(date);
	}

	private static SimpleDateFormat utcFormat(String pPattern) {
		// Locale.US keeps month names and AM/PM in English, whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat(pPattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
