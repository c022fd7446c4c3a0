package com.service.meetingschedule;

import android.app.Activity;

import com.service.pdf.PdfWriter;

/**
 * Places of the S-99 form cells, as parts of the form's page: six year columns right of the talk
 * titles, and the rows of talks 1 to 194 split evenly over the pages. The header fields
 * (R.array.concat_name_options, six per page, one per year column) are named on the writer.
 */
class DimenIds {
	private static final int TALKS = 194;
	private static final float HEADER = 0.10f;
	private static final float TOP = 0.12f;
	private static final float BOTTOM = 0.96f;
	private static final float LEFT = 0.55f;
	private static final float RIGHT = 0.97f;

	private final PdfWriter writer;
	private final int rowsPerPage;

	DimenIds(Activity activity, PdfWriter writer) {
		this.writer = writer;
		int pages = writer.getPageCount();
		rowsPerPage = pages == 0 ? 0 : (TALKS + pages - 1) / pages;
		CharSequence[] names = activity.getResources().getTextArray(R.array.concat_name_options);
		for (int i = 0; i < names.length && pages > 0; i++)
			writer.setField(names[i].toString(), position(Math.min(i / 6, pages - 1), i % 6, HEADER));
	}

	/** True when the form has no page to write on. */
	boolean isDisabled() {
		return rowsPerPage == 0;
	}

	PdfWriter.Position positionFor(int yearOffset, int talkNumber) {
		int row = (talkNumber - 1) % rowsPerPage;
		return position((talkNumber - 1) / rowsPerPage, yearOffset, TOP + (BOTTOM - TOP) * (row + 1) / rowsPerPage);
	}

	private PdfWriter.Position position(int page, int column, float top) {
		float[] size = writer.getPageSize(page);
		return new PdfWriter.Position(page, size[0] * (LEFT + (RIGHT - LEFT) * column / 6f), size[1] * top);
	}
}
