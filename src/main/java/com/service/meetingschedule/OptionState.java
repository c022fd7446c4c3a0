package com.service.meetingschedule;

import android.os.Bundle;

import com.service.common.RecordFactory.CalendarDate;

import data.GroupSelector;

/**
 * One step of period history: after a jump to another period (a header or hall tap, today), Back
 * returns to the period type, its date and the drawer items held here.
 */
public class OptionState {
    private static final String KEY_DATE = "LastOption";

    public boolean lastChanged;
    /** The period type left by the jump. */
    public int option;
    /** The drawer positions to select again, -1 when none. */
    public int midweek = -1;
    public int hall = -1;
    /** The date of the period left by the jump. */
    public CalendarDate lastDate;

    public void restoreState(Bundle bundle) {
        lastChanged = bundle.getBoolean("lastChanged", false);
        option = bundle.getInt("lastOption");
        midweek = bundle.getInt("lastMidweek", -1);
        hall = bundle.getInt("lastHall", -1);
        lastDate = bundle.containsKey("Year" + KEY_DATE) ? new CalendarDate(bundle, KEY_DATE) : null;
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("lastChanged", lastChanged);
        bundle.putInt("lastOption", option);
        bundle.putInt("lastMidweek", midweek);
        bundle.putInt("lastHall", hall);
        if (lastDate != null) {
            lastDate.save(bundle, KEY_DATE);
        }
    }

    /**
     * Puts the saved date back into date (the period's date object) and selects the saved period
     * type, which tells the selector's listener.
     */
    public void applyOption(GroupSelector selector, CalendarDate date) {
        lastChanged = false;
        if (lastDate != null && date != null && lastDate != date) {
            date.year = lastDate.year;
            date.month = lastDate.month;
            date.day = lastDate.day;
        }
        selector.selectGroup(option, false);
    }
}
