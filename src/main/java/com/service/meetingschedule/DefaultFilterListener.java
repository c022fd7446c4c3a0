/*
 * Button action of the configure-assignments dialog. When run, it reads the fourteen
 * assignment-kind checkboxes and clears those assignments through the activity, starting from the
 * dialog's date.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.service.common.RecordFactory;

import java.util.List;

/**
 * Neutral button of the configure-assignments dialog: closes the dialog and clears the
 * assignments of the checked kinds from the dialog's date on (MainActivity.clearAssignments).
 */
public class DefaultFilterListener extends Presentation {

    /**
     * The constructor only forwards everything to Presentation. The checkbox states are read
     * later, when run executes, so they reflect what the user has ticked at that moment.
     */
    public DefaultFilterListener(MainActivity activity, RecordFactory.CalendarDate date, CheckBox prayers, CheckBox chairman,
                                 CheckBox treasures, CheckBox gems, CheckBox counselors, CheckBox congregationBS, CheckBox readerBS,
                                 CheckBox students10, CheckBox students5, CheckBox weekendPrayer, CheckBox weekendChairman,
                                 CheckBox weekendReader, CheckBox conductors, CheckBox publishers, List taskBoxes, AlertDialog dialog) {
        super(activity, date, prayers, chairman, treasures, gems, counselors, congregationBS, readerBS, students10, students5,
                weekendPrayer, weekendChairman, weekendReader, conductors, publishers, taskBoxes, dialog);
    }

    @Override
    protected void run() {
        // Each index of the superclass's boxes array becomes the flag at the same position of
        // clearAssignments. Reordering either side changes which kind of assignment gets cleared.
        // The taskBoxes list is passed through untouched.
        activity.clearAssignments(date, boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked(),
                boxes[3].isChecked(), boxes[4].isChecked(), boxes[5].isChecked(), boxes[6].isChecked(),
                boxes[7].isChecked(), boxes[8].isChecked(), boxes[9].isChecked(), boxes[10].isChecked(),
                boxes[11].isChecked(), boxes[12].isChecked(), boxes[13].isChecked(), taskBoxes);
    }
}
