// Stand-in for Chilkat's SYSTEMTIME (no registry serves Chilkat's classes): a date and time in the local time zone.
package com.chilkatsoft;

import java.util.Calendar;

public class SYSTEMTIME {
    private final Calendar time = Calendar.getInstance();

    void setMillis(long millis) {
        time.setTimeInMillis(millis);
    }

    public int getWYear() { return time.get(Calendar.YEAR); }
    public int getWMonth() { return time.get(Calendar.MONTH) + 1; }
    public int getWDay() { return time.get(Calendar.DAY_OF_MONTH); }
    public int getWHour() { return time.get(Calendar.HOUR_OF_DAY); }
    public int getWMinute() { return time.get(Calendar.MINUTE); }
    public int getWSecond() { return time.get(Calendar.SECOND); }
}
