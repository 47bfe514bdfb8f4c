package com.brineno.app.charge.network;

public class DateFormatter {

    // Days before the first of each Gregorian month in a common year.
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * Turns a Gregorian "Y/M/D" date, as G.currentDate() gives, into the Solar Hijri (Jalali) date
     * in the same form, e.g. "2024/3/20" gives "1403/1/1".
     */
    public static String format(String gregorianDate) {
        String[] parts = gregorianDate.split("/");
        int year = Integer.parseInt(parts[0].trim());
        int month = Integer.parseInt(parts[1].trim());
        int day = Integer.parseInt(parts[2].trim());

        // Days counted from the Jalali epoch; leap days of the current year count only after
        // February.
        int leapYear = month > 2 ? year + 1 : year;
        long days = 355666 + 365L * year + (leapYear + 3) / 4 - (leapYear + 99) / 100
                + (leapYear + 399) / 400 + day + DAYS_BEFORE_MONTH[month - 1];

        // 33-year cycles of 12053 days, then 4-year groups of 1461 days.
        long jalaliYear = -1595 + 33 * (days / 12053);
        days %= 12053;
        jalaliYear += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jalaliYear += (days - 1) / 365;
            days = (days - 1) % 365;
        }

        // The first six months have 31 days, the next five 30, and Esfand the rest.
        long jalaliMonth;
        long jalaliDay;
        if (days < 186) {
            jalaliMonth = 1 + days / 31;
            jalaliDay = 1 + days % 31;
        } else {
            jalaliMonth = 7 + (days - 186) / 30;
            jalaliDay = 1 + (days - 186) % 30;
        }
        return jalaliYear + "/" + jalaliMonth + "/" + jalaliDay;
    }
}
