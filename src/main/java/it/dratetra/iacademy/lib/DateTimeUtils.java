package it.dratetra.iacademy.lib;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils
{
    private static final String UTC_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private DateTimeUtils()
    {
    }

    private static SimpleDateFormat utcFormat(String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * UTC timestamp as the server takes it, e.g. 2024-05-01T08:30:00.123Z.
     */
    public static String getUTCDateTimeStringWithMillis(long millis)
    {
        return utcFormat(UTC_WITH_MILLIS).format(new Date(millis));
    }

    /**
     * Epoch milliseconds of a UTC timestamp with or without milliseconds; 0 for null or an
     * unreadable value.
     */
    public static long getLocaleDateTime(String utc)
    {
        if (utc == null)
            return 0;
        for (String pattern : new String[]{UTC_WITH_MILLIS, UTC})
        {
            try
            {
                return utcFormat(pattern).parse(utc).getTime();
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        return 0;
    }

    /**
     * Date and time in the device's locale and time zone.
     */
    public static String getLocaleDateTime(long millis)
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    public static String getLocaleDateTimeWithSeconds(long millis)
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(millis));
    }

    public static String getMessageDate(long millis)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }
}
