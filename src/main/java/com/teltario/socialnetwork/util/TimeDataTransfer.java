/*
 * Converts between timestamp strings, epoch milliseconds and Date objects.
 * TimeStringPlurkToFacebook rewrites a space-separated date into an ISO-like form with a +0000
 * offset, storing each piece in the class's static fields on every call.
 * parserPlurkTimeStampForAndroid8 parses that result. The parsers build a fresh SimpleDateFormat
 * per call; most fall back to the current time when parsing fails, while the event parser returns
 * null.
 */
package com.teltario.socialnetwork.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeDataTransfer {
    private static final String TAG = TimeDataTransfer.class.getSimpleName();
    static String mDay;
    static String mDate;
    static String mMonth;
    static String mYear;
    static String mTime;
    static String mTimeZone;
    /**
     * Parallel arrays: months[i] maps to months_num[i], so index 5 pairs "Jun" with "06".
     */
    static String[] months={ "Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec" };
    static String[] months_num= { "01","02","03","04","05","06","07","08","09","10","11","12" };
    List<Date> DateList = new ArrayList<Date>();

    /**
     * Expects at least six space-separated tokens in the order day, date, month, year, time, zone;
     * fewer throws ArrayIndexOutOfBoundsException. For "Fri, 05 Jun 2009 23:07:13 GMT" the month
     * "Jun" becomes "06" and the result is "2009-06-05T23:07:13+0000". The zone token is read but
     * the offset is always written as +0000, and a month not ending in a listed abbreviation is
     * copied through unchanged.
     */
    public static String TimeStringPlurkToFacebook(String s) {
        String temp_mMonth;
        String[] splitTime = s.split(" ");
        mDay=splitTime[0];
        mDate=splitTime[1];
        mMonth=splitTime[2];
        mYear=splitTime[3];
        mTime=splitTime[4];
        mTimeZone=splitTime[5];

        temp_mMonth = mMonth;
        for (int i = 0; i < 12; i++) {
            if(temp_mMonth.endsWith(months[i])) {
                mMonth = months_num[i];
            }
        }

        return mYear + "-" + mMonth + "-" + mDate + "T" + mTime + "+0000";
    }

    /**
     * Formats epoch milliseconds in GMT with no offset appended, so 0 gives "1970-01-01T00:00:00".
     */
    public static String LongToPlurkTime(Long ltime) {
        DateFormat dfgmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dfgmt.setTimeZone(TimeZone.getTimeZone("gmt"));
        return dfgmt.format(new Date((ltime)));
    }

    /**
     * The Z pattern expects a numeric offset such as +0000; on a parse failure the current time is
     * returned, so callers cannot tell a bad string from now.
     */
    public static Date parserFacebookTimeStamp(String stringTime) {
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dfm.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date();
        try {
            date = dfm.parse(stringTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Tries a full timestamp first, then a date-only "yyyy-MM-dd" form such as "2014-03-05", which
     * is read in the device's default time zone. Empty input, or failure of both patterns, gives
     * null.
     */
    public static Date parserFacebookTimeStampForEvent(String stringTime) {
        if (TextUtils.isEmpty(stringTime))
            return null;

        try {
            SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return dfm.parse(stringTime);
        } catch (ParseException e) {
            try {
                SimpleDateFormat dfm1 = new SimpleDateFormat("yyyy-MM-dd");
                return dfm1.parse(stringTime);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs the input through TimeStringPlurkToFacebook first, so it shares that method's six-token
     * requirement; a parse failure yields the current time.
     */
    public static Date parserPlurkTimeStampForAndroid8(String stringTime) {
        String NewTimeString = TimeStringPlurkToFacebook(stringTime);
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dfm.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date();
        try {
            date = dfm.parse(NewTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Locale.US lets English day and month names parse whatever the device locale, as in "Tue May
     * 31 17:46:55 +0800 2011". Empty input or a parse failure yields the current time.
     */
    public static Date parserWeiboTimeStamp(String stringTime) {

        Date date = null;
        if (TextUtils.isEmpty(stringTime)) {
            date = new Date();
        } else {
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy",
                    Locale.US);

            try {
                date =  format.parse(stringTime);
            } catch (ParseException e) {
                  e.printStackTrace();
                  date = new Date();
            }
        }
        return date;
    }
}
