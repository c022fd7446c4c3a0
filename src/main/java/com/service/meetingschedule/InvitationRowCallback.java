/*
 * Formats the cells of the invitation table export, replacing the default text for the date,
 * congregation, coordinator, number, title and speaker fields. Rows whose _id is 0 are date group
 * headers: they get a short date and plain-styled, otherwise empty cells. Other rows get an
 * indented full date, bold fallbacks for missing or unconfirmed values, and left-aligned titles.
 * The styles and the cached _id index are only assigned in styleCell when it meets the StudentName
 * field, so handleCell depends on that call having run before it styles group or speaker cells.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import com.service.common.RecordFactory;

import report.ReportCallback;
import report.ReportDocument;
import util.StringUtils;

class InvitationRowCallback implements ReportCallback {
	/**
	 * Null until styleCell has seen the StudentName field; each such call replaces all three.
	 */
	ReportDocument.CellStyle boldStyle, leftStyle, plainStyle;
	int idColumn;
	final InvitationTableRunnable runnable;
	InvitationRowCallback(InvitationTableRunnable runnable) {
		this.runnable=runnable;
	}
	@Override
	public boolean handleCell(ReportDocument.ReportSection section, Cursor cursor, int field, int column, ReportDocument.ReportSection.ReportRow row) {
		// Date group rows are 4 units high and show the short date; meeting rows show the full
		// date after four spaces, so they read as indented under their group.
		if (field == cursor.getColumnIndex("Year")) {
			RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor);
			if (cursor.getLong(cursor.getColumnIndex("_id"))==0) { // Date
				row.setHeight(4f);
				row.setCell(column, date.formatShort(runnable.activity)).setStyle(plainStyle);
			} else {
				row.setCell(column, "    ".concat(date.formatFull(runnable.activity)));
			} return true;
		} else if (field == cursor.getColumnIndex("Congregation")) {
			if (cursor.getLong(idColumn)==0) { // Group header row
				row.cell(column).setStyle(plainStyle); return true;
			} else if (cursor.getLong(cursor.getColumnIndex("idCongregation"))==0) { // Custom value
				row.setCell(column, runnable.activity.getString(R.string.text_other)).setStyle(boldStyle); return true;
			}
		} else if (field == cursor.getColumnIndex("Coordinator")) {
			row.setCell(column, StringUtils.joinNonBlank(cursor.getString(field),
					cursor.getString(cursor.getColumnIndexOrThrow("Contact"))));
			return true;
		} else if (field == cursor.getColumnIndex("Number")) {
			if (cursor.getLong(idColumn)==0) { // Group header row
				row.cell(column).setStyle(plainStyle); return true;
			} else if (cursor.getInt(field) == 0) { // Leave empty instead of 0
				return true;
			}
		} else if (field == cursor.getColumnIndex("Title")) {
			if (cursor.getLong(idColumn)==0) { // Group header row
				row.cell(column).setStyle(plainStyle); return true;
			} else if (cursor.isNull(field)) {
				row.setCell(column, runnable.activity.getString(R.string.text_no_meeting)).setStyle(boldStyle); return true;
			} else {
				row.setCell(column, cursor.getString(field)).setStyle(leftStyle); return true;
			}
		} else if (field == cursor.getColumnIndex("StudentName")) {
			if (cursor.getLong(idColumn)==0) { // Group header row
				row.cell(column).setStyle(plainStyle); return true;
			} else if (cursor.getInt(cursor.getColumnIndex("Confirmed")) == 0) {
				String text = StringUtils.formatPair(runnable.activity, runnable.activity.getString(R.string.text_unconfirmed), cursor.getString(field));
				row.setCell(column, text).setStyle(boldStyle); return true;
			}
		} return false; // Use default
	}
	@Override
	public void styleCell(ReportDocument.ReportSection section, Cursor cursor, int field, ReportDocument.ReportSection.ReportCell cell, ReportDocument.ReportSection.ReportRow row) {
		if (field == cursor.getColumnIndex("StudentName")) {
			// Cached here for the group header checks in handleCell. Until this runs, idColumn is
			// 0.
			idColumn=cursor.getColumnIndex("_id");
			boldStyle=section.newEmptyStyle();
			boldStyle.border=section.styles.createBorder();
			boldStyle.border.bold=true;
			boldStyle.alignment = new ReportDocument.CellAlignment();
			boldStyle.alignment.indent=1;
			leftStyle=section.newEmptyStyle();
			leftStyle.alignment=new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Left);
			leftStyle.alignment.indent=1;
			plainStyle=section.newEmptyStyle();
			plainStyle.border=section.styles.createNoBorder();
		} else if (field == cursor.getColumnIndex("Title")) {
			// Merge with the number column
			section.mergeCells(cell.column-1, row.index, cell.column, row.index);
		}
	}
	@Override
	public void styleRow(ReportDocument.ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportDocument.ReportSection.ReportRow row) {
	}
}
