/*
 * Keeps the fourteen meeting-part check boxes in one array in a fixed order. On a click it passes
 * their checked states at that moment, with the task boxes, to MainActivity.loadScheduleData.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.RecordFactory;

import java.util.List;

/**
 * OK button of the configure-assignments dialog: closes the dialog and fills the empty
 * assignments of the checked kinds from the dialog's date on (MainActivity.loadScheduleData).
 */
public class Presentation implements View.OnClickListener {
    protected final MainActivity activity;
    protected final RecordFactory.CalendarDate date;
    protected final CheckBox[] boxes;
    /**
     * Passed to loadScheduleData unchanged.
     */
    protected final List taskBoxes;
    private final AlertDialog dialog;

    public Presentation(MainActivity activity, RecordFactory.CalendarDate date, CheckBox prayers, CheckBox chairman,
                        CheckBox treasures, CheckBox gems, CheckBox counselors, CheckBox congregationBS, CheckBox readerBS,
                        CheckBox students10, CheckBox students5, CheckBox weekendPrayer, CheckBox weekendChairman,
                        CheckBox weekendReader, CheckBox conductors, CheckBox publishers, List taskBoxes, AlertDialog dialog) {
        this.activity = activity;
        this.date = date;
        // The array order must match loadScheduleData's parameters, because run reads the boxes by
        // index: 0 is prayers and 13 is publishers.
        this.boxes = new CheckBox[] {prayers, chairman, treasures, gems, counselors, congregationBS, readerBS,
                students10, students5, weekendPrayer, weekendChairman, weekendReader, conductors, publishers};
        this.taskBoxes = taskBoxes;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, then the fill starts.
        dialog.dismiss();
        run();
    }

    /**
     * Checked states are read at click time, not at construction; a subclass can override run
     * while onClick still dismisses the dialog.
     */
    protected void run() {
        activity.loadScheduleData(date, boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked(),
                boxes[3].isChecked(), boxes[4].isChecked(), boxes[5].isChecked(), boxes[6].isChecked(),
                boxes[7].isChecked(), boxes[8].isChecked(), boxes[9].isChecked(), boxes[10].isChecked(),
                boxes[11].isChecked(), boxes[12].isChecked(), boxes[13].isChecked(), taskBoxes);
    }
}
