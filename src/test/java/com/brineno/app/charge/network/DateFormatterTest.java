/*
 * Checks Gregorian-to-Jalali conversion on the last day of 1402 and the first day of 1403.
 */
package com.brineno.app.charge.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void givesJalaliDateEitherSideOfPersianNewYear() {
        assertEquals("1402/12/29", DateFormatter.format("2024/3/19"));
        assertEquals("1403/1/1", DateFormatter.format("2024/3/20"));
    }
}
