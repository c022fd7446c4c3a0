package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

/**
 * A date field: it shows its date and opens a date picker when tapped; the keyboard is not used.
 */
public class EditTextDate extends EditText {
	private CalendarDate date;

	public EditTextDate(Context context) {
		super(context);
		init();
	}

	public EditTextDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextDate(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setFocusable(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});
	}

	/** The picker starts on the field's date, or on today when the field is empty. */
	private void pickDate() {
		CalendarDate start = date == null || date.isEmpty() ? RecordFactory.today() : date;
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				setDate(new CalendarDate(year, month + 1, dayOfMonth));
			}
		}, start.year, start.month - 1, start.day).show();
	}

	public void setDate(CalendarDate date) {
		this.date = date;
		setText(date == null || date.isEmpty() ? "" : date.format(getContext()));
	}

	/** The date shown, null when none was set. */
	public CalendarDate getDate() {
		return date;
	}
}
