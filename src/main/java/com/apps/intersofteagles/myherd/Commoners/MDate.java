package com.apps.intersofteagles.myherd.Commoners;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One point in time, read from the forms the app stores, shows and sends, and written back in each
 * of them: epoch milliseconds, "yyyy-MM-dd" (database), "d/M/yyyy" (date fields and server),
 * getShort() + " " + getMonth(), and "MonthName yyyy" (also "MonthName-yyyy" at the end of an
 * account reference). Empty or null input means now; other text throws IllegalArgumentException.
 */
public class MDate {
    private static final Locale LOCALE = Locale.ENGLISH;
    private static final Pattern MILLIS = Pattern.compile("-?\\d+");
    private static final Pattern DB = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?.*)?");
    private static final Pattern MISC = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
    private static final Pattern DAY_MONTH = Pattern.compile("(?:[A-Za-z]+,? )?(\\d{1,2})(?: [A-Za-z]+)? ([A-Za-z]+)[ -](\\d{4})");
    private static final Pattern MONTH = Pattern.compile("(?:.*[ -])?([A-Za-z]+)[ -](\\d{4})");

    private final Calendar cal = Calendar.getInstance();

    public MDate() {
    }

    public MDate(Long millis) {
        if (millis != null) cal.setTimeInMillis(millis);
    }

    public MDate(Date date) {
        if (date != null) cal.setTime(date);
    }

    public MDate(String text) {
        if (text == null || text.trim().isEmpty()) return;
        String s = text.trim();
        Matcher m;
        if (MILLIS.matcher(s).matches()) {
            cal.setTimeInMillis(Long.parseLong(s));
        } else if ((m = DB.matcher(s)).matches()) {
            set(num(m, 1), num(m, 2), num(m, 3));
            if (m.group(4) != null) {
                cal.set(Calendar.HOUR_OF_DAY, num(m, 4));
                cal.set(Calendar.MINUTE, num(m, 5));
                cal.set(Calendar.SECOND, m.group(6) == null ? 0 : num(m, 6));
            }
        } else if ((m = MISC.matcher(s)).matches()) {
            set(num(m, 3), num(m, 2), num(m, 1));
        } else if ((m = DAY_MONTH.matcher(s)).matches() && month(m.group(2)) > 0) {
            set(num(m, 3), month(m.group(2)), num(m, 1));
        } else if ((m = MONTH.matcher(s)).matches() && month(m.group(1)) > 0) {
            set(num(m, 2), month(m.group(1)), 1);
        } else {
            throw new IllegalArgumentException("Not a date: " + text);
        }
    }

    /**
     * The parts are joined with spaces and read as one text.
     */
    public MDate(String... parts) {
        this(join(parts));
    }

    private static String join(String[] parts) {
        if (parts == null) return null;
        StringBuilder s = new StringBuilder();
        for (String part : parts) {
            if (s.length() > 0) s.append(' ');
            s.append(part);
        }
        return s.toString();
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    /**
     * 1-based month of an English month name or its first three letters, 0 if it is neither.
     */
    private static int month(String name) {
        String[] names = DateFormatSymbols.getInstance(LOCALE).getMonths();
        for (int i = 0; i < 12; i++) {
            if (names[i].equalsIgnoreCase(name) || (name.length() == 3 && names[i].regionMatches(true, 0, name, 0, 3)))
                return i + 1;
        }
        return 0;
    }

    private void set(int year, int month, int day) {
        cal.clear();
        cal.setLenient(false);
        cal.set(year, month - 1, day);
        try {
            cal.getTimeInMillis();
        } finally {
            cal.setLenient(true);
        }
    }

    private String format(String pattern) {
        return new SimpleDateFormat(pattern, LOCALE).format(cal.getTime());
    }

    /**
     * Days from today to this date, by calendar day: -1 is yesterday.
     */
    private int daysFromToday() {
        Calendar today = startOfDay(Calendar.getInstance());
        Calendar day = startOfDay((Calendar) cal.clone());
        return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / 86400000d);
    }

    private static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public MDate add(int days) {
        Calendar c = (Calendar) cal.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new MDate(c.getTime());
    }

    /**
     * "Today", "Yesterday", "Tomorrow", else "Mon, 5 Feb" this year and "5 Feb 2023" in others.
     */
    public String smartDate() {
        switch (daysFromToday()) {
            case 0: return "Today";
            case -1: return "Yesterday";
            case 1: return "Tomorrow";
        }
        return cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? format("EEE, d MMM") : format("d MMM yyyy");
    }

    /**
     * Time since this moment for posts: "Just now", "5 min ago", "3 hrs ago", else smartDate().
     */
    public String smartestDate() {
        long minutes = (System.currentTimeMillis() - cal.getTimeInMillis()) / 60000;
        if (minutes >= 0 && minutes < 1) return "Just now";
        if (minutes >= 0 && minutes < 60) return minutes + " min ago";
        if (minutes >= 0 && daysFromToday() == 0) return minutes / 60 + (minutes < 120 ? " hr ago" : " hrs ago");
        return smartDate();
    }

    /**
     * "d/M/yyyy", the form of the date fields and of the dates sent to the server.
     */
    public String getMisc() {
        return format("d/M/yyyy");
    }

    /**
     * "yyyy-MM-dd", the form stored in the database.
     */
    public String getDBdate() {
        return format("yyyy-MM-dd");
    }

    /**
     * "Mon 5 Feb"; read back with getMonth() after it.
     */
    public String getShort() {
        return format("EEE d MMM");
    }

    public String getMonthDay() {
        return format("MMM d");
    }

    /**
     * Heading of a day's rows in a list: "Today", "Yesterday", else "Monday, 5 February 2024".
     */
    public String getDateViewDate() {
        switch (daysFromToday()) {
            case 0: return "Today";
            case -1: return "Yesterday";
        }
        return format("EEEE, d MMMM yyyy");
    }

    /**
     * "February 2024".
     */
    public String getMonth() {
        return format("MMMM yyyy");
    }

    public String getMonthName() {
        return format("MMMM");
    }

    /**
     * The month's key, "February 2024".
     */
    public String uniqueDate() {
        return getMonth();
    }

    /**
     * uniqueDate() with dashes for spaces, "February-2024", as it goes into an account reference.
     */
    public String getPayFormat() {
        return uniqueDate().replace(" ", "-");
    }

    /**
     * The week's first day, "yyyy-MM-dd": equal for all days of one week.
     */
    public String getWeekFormat() {
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return new MDate(c.getTime()).getDBdate();
    }

    /**
     * "yyyy-MM-dd_HH-mm-ss", for file names.
     */
    public String getSaveDate() {
        return format("yyyy-MM-dd_HH-mm-ss");
    }

    /**
     * The day's key among the adverts: "yyyy-MM-dd" (no character a database key refuses).
     */
    public String getAdsDate() {
        return format("yyyy-MM-dd");
    }

    public int getDayOfYear() {
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public long getTimeValue() {
        return cal.getTimeInMillis();
    }

    public Calendar getCal() {
        return (Calendar) cal.clone();
    }
}
