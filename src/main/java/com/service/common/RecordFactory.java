package com.service.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the schedules and the periods built on them. A period type ("option", "unit") is one of
 * 6 week (Monday to Sunday), 1 month, 8 two months, 2 quarter, 3 half-year, 4 year and -10 from the
 * date on; any other value counts as a month.
 */
public class RecordFactory {
    public static final int PERIOD_WEEK = 6;
    public static final int PERIOD_MONTH = 1;
    public static final int PERIOD_TWO_MONTHS = 8;
    public static final int PERIOD_QUARTER = 2;
    public static final int PERIOD_HALF_YEAR = 3;
    public static final int PERIOD_YEAR = 4;
    public static final int PERIOD_FROM_DATE = -10;

    /**
     * Months spanned by a period type; 0 for the week and the open "from date" period.
     */
    static int periodMonths(int type) {
        switch (type) {
            case PERIOD_WEEK:
            case PERIOD_FROM_DATE:
                return 0;
            case PERIOD_TWO_MONTHS:
                return 2;
            case PERIOD_QUARTER:
                return 3;
            case PERIOD_HALF_YEAR:
                return 6;
            case PERIOD_YEAR:
                return 12;
            default:
                return 1;
        }
    }

    public static CalendarDate today() {
        return new CalendarDate(Calendar.getInstance());
    }

    public static CalendarDate firstDate(MeetingQuery query) {
        return query.start.copy();
    }

    /**
     * An empty date means the period has no end (type -10).
     */
    public static CalendarDate lastDate(MeetingQuery query) {
        return query.end.copy();
    }

    /**
     * The Monday of the date's week.
     */
    public static CalendarDate startOf(CalendarDate date) {
        CalendarDate start = date.copy();
        start.normalize();
        return start;
    }

    /**
     * Turns a stored "HH:mm" hour into the 12-hour form ("9:05 PM") when use12h is set. Text that
     * is not an hour is returned as it is; null gives "".
     */
    public static String formatHour(String hour, boolean use12h) {
        if (hour == null) {
            return "";
        }
        if (!use12h) {
            return hour;
        }
        String[] parts = hour.trim().split(":");
        try {
            int h = Integer.parseInt(parts[0]);
            int m = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(c.getTime());
        } catch (NumberFormatException e) {
            return hour;
        }
    }

    /**
     * The weekday name of a java.util.Calendar day number (1 Sunday to 7 Saturday); "" for others.
     */
    public static String getDayName(Context context, int day) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            return "";
        }
        return DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getWeekdays()[day];
    }

    /**
     * The title of the period of the given type that holds the date, such as "January 2024",
     * "Jan 1 – 7, 2024", "January – March 2024" or "2024".
     */
    public static CharSequence getTypeTitle(Context context, CalendarDate date, int type) {
        if (date.isEmpty()) {
            return "";
        }
        MeetingQuery query = new MeetingQuery(date, type);
        long start = query.start.toMillis();
        switch (type) {
            case PERIOD_WEEK:
                return DateUtils.formatDateRange(context, start, query.end.toEndMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            case PERIOD_FROM_DATE:
                return date.format(context);
            case PERIOD_YEAR:
                return String.valueOf(query.start.year);
            default:
                if (periodMonths(type) == 1) {
                    return DateUtils.formatDateTime(context, start,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
                }
                return DateUtils.formatDateRange(context, start, query.end.toEndMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
        }
    }

    /**
     * "first – last" of the query; an open end gives "first ➝".
     */
    public static CharSequence buildSummary(Context context, MeetingQuery query) {
        if (query.start.isEmpty()) {
            return "";
        }
        if (query.end.isEmpty()) {
            return query.start.format(context) + " ➝";
        }
        return DateUtils.formatDateRange(context, query.start.toMillis(), query.end.toEndMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDate(Context context, Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * How the start dates of the periods are chosen: with the midweek meeting the periods follow
     * its weeks, so they start at the Monday of the current week; otherwise at today.
     */
    public static final class Records {
        final boolean weekAligned;

        Records(boolean weekAligned) {
            this.weekAligned = weekAligned;
        }
    }

    public static Records fullRecords() {
        return new Records(true);
    }

    public static Records basicRecords() {
        return new Records(false);
    }

    /**
     * Sets the six period dates to the current date (see Records), each with its period type:
     * week, month, two months, quarter, half-year and year, in that order.
     */
    public static void fillDates(Records records, CalendarDate week, CalendarDate month, CalendarDate twoMonths,
                                 CalendarDate quarter, CalendarDate halfYear, CalendarDate year) {
        CalendarDate base = today();
        if (records.weekAligned) {
            base.normalize();
        }
        CalendarDate[] targets = {week, month, twoMonths, quarter, halfYear, year};
        int[] units = {PERIOD_WEEK, PERIOD_MONTH, PERIOD_TWO_MONTHS, PERIOD_QUARTER, PERIOD_HALF_YEAR, PERIOD_YEAR};
        for (int i = 0; i < targets.length; i++) {
            targets[i].set(base.year, base.month, base.day);
            targets[i].unit = units[i];
            targets[i].refresh();
        }
    }

    /**
     * Moves the date to the next period of the type.
     */
    public static void selectAll(CalendarDate date, int type) {
        date.shift(type, 1);
    }

    /**
     * Moves the date to the previous period of the type.
     */
    public static void deselectAll(CalendarDate date, int type) {
        date.shift(type, -1);
    }

    /**
     * A date (year, month 1-12, day); 0/0/0 is the empty date. Columns and keys are "Year",
     * "Month", "Day", or with a suffix after each part ("YearWeek", "MonthWeek", "DayWeek").
     */
    public static class CalendarDate {
        public enum Weekday { monday, tuesday, wednesday, thursday, friday, saturday, sunday }

        public int year;
        public int month;
        public int day;
        /** The period type that adjust() steps by. */
        public int unit;
        /** The service year (September to August) that holds the date: September 2023 is 2024. */
        public int serviceYear;
        /** The number of weeks (Mondays) in the period of unit that holds the date; 0 without unit. */
        public int count;
        /** The date as a java.util.Date; null when empty. */
        public Date date;

        public CalendarDate() {
        }

        public CalendarDate(int year, int month, int day) {
            set(year, month, day);
            refresh();
        }

        public CalendarDate(Cursor cursor, int yearColumn, int monthColumn, int dayColumn) {
            this(cursor.getInt(yearColumn), cursor.getInt(monthColumn), cursor.getInt(dayColumn));
        }

        public CalendarDate(Cursor cursor) {
            this(cursor, "");
        }

        public CalendarDate(Cursor cursor, String suffix) {
            this(readInt(cursor, "Year" + suffix), readInt(cursor, "Month" + suffix), readInt(cursor, "Day" + suffix));
        }

        public CalendarDate(Bundle bundle) {
            this(bundle, "");
        }

        /**
         * Reads what save(bundle, suffix) wrote, including the period type.
         */
        public CalendarDate(Bundle bundle, String suffix) {
            this(readInt(bundle, "Year" + suffix), readInt(bundle, "Month" + suffix), readInt(bundle, "Day" + suffix));
            unit = readInt(bundle, "Unit" + suffix);
            refresh();
        }

        CalendarDate(Calendar calendar) {
            setFrom(calendar);
        }

        private static int readInt(Cursor cursor, String column) {
            int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
        }

        /**
         * Bundles built from cursors may hold the parts as int, long or text.
         */
        private static int readInt(Bundle bundle, String key) {
            Object value = bundle == null ? null : bundle.get(key);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                try {
                    return Integer.parseInt(((String) value).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return 0;
        }

        void set(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Recomputes serviceYear, date and count from the date and unit.
         */
        void refresh() {
            if (isEmpty()) {
                serviceYear = 0;
                date = null;
                count = 0;
                return;
            }
            serviceYear = month >= 9 ? year + 1 : year;
            date = toCalendar().getTime();
            count = 0;
            if (unit != 0 && unit != PERIOD_FROM_DATE) {
                MeetingQuery query = new MeetingQuery(this, unit);
                Calendar c = query.start.toCalendar();
                c.add(Calendar.DAY_OF_MONTH, (7 - mondayOffset(c)) % 7);
                long last = query.end.toMillis();
                while (c.getTimeInMillis() <= last) {
                    count++;
                    c.add(Calendar.DAY_OF_MONTH, 7);
                }
            }
        }

        Calendar toCalendar() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day);
            return c;
        }

        private void setFrom(Calendar c) {
            set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            refresh();
        }

        long toMillis() {
            return toCalendar().getTimeInMillis();
        }

        /**
         * Noon of the date, so that a range ending here shows this day.
         */
        long toEndMillis() {
            Calendar c = toCalendar();
            c.set(Calendar.HOUR_OF_DAY, 12);
            return c.getTimeInMillis();
        }

        /** Days from the Monday of the week to the date: Monday 0 ... Sunday 6. */
        private static int mondayOffset(Calendar c) {
            return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        }

        public boolean isEmpty() {
            return year <= 0 || month <= 0 || day <= 0;
        }

        /** yyyymmdd, 0 when empty; the order of the codes is the order of the dates. */
        public int getCode() {
            return isEmpty() ? 0 : year * 10000 + month * 100 + day;
        }

        public CalendarDate copy() {
            CalendarDate copy = new CalendarDate();
            copy.set(year, month, day);
            copy.unit = unit;
            copy.refresh();
            return copy;
        }

        public boolean isAfter(CalendarDate other) {
            return getCode() > other.getCode();
        }

        public boolean isSameOrAfter(CalendarDate other) {
            return getCode() >= other.getCode();
        }

        public boolean isSameDate(CalendarDate other) {
            return getCode() == other.getCode();
        }

        /** Same Monday-to-Sunday week; two empty dates count as the same. */
        public boolean sameWeek(CalendarDate other) {
            return RecordFactory.startOf(this).isSameDate(RecordFactory.startOf(other));
        }

        /** Same month of the same year. */
        public boolean isSameGroup(CalendarDate other) {
            return year == other.year && month == other.month;
        }

        /** Days from other to this date (negative when this date is earlier). */
        public int dayDifference(CalendarDate other) {
            return (int) Math.round((toMillis() - other.toMillis()) / (double) DateUtils.DAY_IN_MILLIS);
        }

        /** Before today: the week is already over when its record is made. */
        public boolean isFlagged() {
            return !isEmpty() && RecordFactory.today().isAfter(this);
        }

        /** The java.util.Calendar day of the week: 1 Sunday ... 7 Saturday. */
        public int getWeekday() {
            return isEmpty() ? 0 : toCalendar().get(Calendar.DAY_OF_WEEK);
        }

        /** The ISO week of the year (weeks start on Monday). */
        public int getWeekNumber() {
            if (isEmpty()) {
                return 0;
            }
            Calendar c = toCalendar();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(4);
            return c.get(Calendar.WEEK_OF_YEAR);
        }

        /** Moves the date to the Monday of its week. */
        public void normalize() {
            setWeekday(Weekday.monday);
        }

        /** Moves the date to the given day of its Monday-to-Sunday week. */
        public void setWeekday(Weekday weekday) {
            if (isEmpty()) {
                return;
            }
            Calendar c = toCalendar();
            c.add(Calendar.DAY_OF_MONTH, weekday.ordinal() - mondayOffset(c));
            setFrom(c);
        }

        public void addDays(int days) {
            if (isEmpty()) {
                return;
            }
            Calendar c = toCalendar();
            c.add(Calendar.DAY_OF_MONTH, days);
            setFrom(c);
        }

        /** Moves the date by steps periods of its unit. */
        public void adjust(int steps) {
            shift(unit, steps);
        }

        void shift(int type, int steps) {
            if (isEmpty()) {
                return;
            }
            Calendar c = toCalendar();
            int months = periodMonths(type);
            if (months == 0) {
                c.add(Calendar.DAY_OF_MONTH, 7 * steps);
            } else {
                c.add(Calendar.MONTH, months * steps);
            }
            setFrom(c);
        }

        /** Medium date: "Jan 5, 2024". */
        public String format(Context context) {
            if (isEmpty()) {
                return "";
            }
            return DateUtils.formatDateTime(context, toMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }

        /** Day and month: "Jan 5". */
        public String formatShort(Context context) {
            if (isEmpty()) {
                return "";
            }
            return DateUtils.formatDateTime(context, toMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }

        /** With the weekday: "Friday, January 5, 2024". */
        public String formatFull(Context context) {
            if (isEmpty()) {
                return "";
            }
            return DateUtils.formatDateTime(context, toMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        /** The Monday-to-Sunday week of the date: "Jan 1 – 7, 2024". */
        public String formatWeekRange(Context context) {
            if (isEmpty()) {
                return "";
            }
            CalendarDate start = RecordFactory.startOf(this);
            CalendarDate end = start.copy();
            end.addDays(6);
            return DateUtils.formatDateRange(context, start.toMillis(), end.toEndMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }

        /** Writes "Year", "Month" and "Day". */
        public void saveTo(Bundle bundle) {
            bundle.putInt("Year", year);
            bundle.putInt("Month", month);
            bundle.putInt("Day", day);
        }

        /** Writes "Year", "Month", "Day" and "Unit" followed by the suffix. */
        public void save(Bundle bundle, String suffix) {
            bundle.putInt("Year" + suffix, year);
            bundle.putInt("Month" + suffix, month);
            bundle.putInt("Day" + suffix, day);
            bundle.putInt("Unit" + suffix, unit);
        }

        /** Extras "Year", "Month", "Day" and "Unit", as new CalendarDate(intent.getExtras()) reads them. */
        public void addToIntent(Intent intent) {
            intent.putExtra("Year", year);
            intent.putExtra("Month", month);
            intent.putExtra("Day", day);
            intent.putExtra("Unit", unit);
        }

        /** The date columns "Year", "Month" and "Day". */
        public void fillValues(ContentValues values) {
            putField(values, "");
        }

        /** The date columns with the suffix: putField(values, "Week") writes YearWeek, MonthWeek, DayWeek. */
        public void putField(ContentValues values, String suffix) {
            values.put("Year" + suffix, year);
            values.put("Month" + suffix, month);
            values.put("Day" + suffix, day);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        }
    }

    /**
     * A date range: the period of a type that holds a date, or two given dates. An empty end means
     * no end.
     */
    public static class MeetingQuery {
        public final CalendarDate start;
        public final CalendarDate end;
        /** The period type, or 0 for a range of two dates. */
        public final int option;

        public MeetingQuery(CalendarDate date, int option) {
            this.option = option;
            if (date.isEmpty()) {
                start = new CalendarDate();
                end = new CalendarDate();
                return;
            }
            int months = periodMonths(option);
            if (option == PERIOD_FROM_DATE) {
                start = new CalendarDate(date.year, date.month, date.day);
                end = new CalendarDate();
            } else if (months == 0) {
                start = RecordFactory.startOf(new CalendarDate(date.year, date.month, date.day));
                end = start.copy();
                end.addDays(6);
            } else {
                int firstMonth = (date.month - 1) / months * months + 1;
                start = new CalendarDate(date.year, firstMonth, 1);
                Calendar c = start.toCalendar();
                c.add(Calendar.MONTH, months);
                c.add(Calendar.DAY_OF_MONTH, -1);
                end = new CalendarDate(c);
            }
        }

        public MeetingQuery(CalendarDate start, CalendarDate end) {
            this.option = 0;
            this.start = new CalendarDate(start.year, start.month, start.day);
            this.end = new CalendarDate(end.year, end.month, end.day);
        }
    }
}
