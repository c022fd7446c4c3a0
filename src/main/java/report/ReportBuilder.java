/*
 * Turns the rows of a database cursor into a table inside one report section. The add methods
 * first collect the columns into four parallel lists. Then write looks up each field's cursor
 * index once, sets the column widths and writes an optional header row. It walks the cursor from
 * its first record and lets an optional ReportCallback take over or restyle each cell. write moves
 * the cursor, so afterwards it sits past the last record.
 */
package report;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import report.ReportDocument.CellStyle;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportCell;
import report.ReportDocument.ReportSection.ReportRow;

/**
 * Writes a cursor as a table: one report column per added cursor column, a header row with the
 * titles (when showHeader), then one row per record. Numbers stay numbers unless the column was
 * added with addTextColumn; highlightRows shades every second record.
 */
public class ReportBuilder {
    private final Context context;
    private final Cursor cursor;
    public boolean showHeader = true;
    public boolean highlightRows;
    /**
     * Parallel lists: entry i of fields, titles, widths and textOnly together describe report
     * column i, so add must append to all four.
     */
    private final List<String> fields = new ArrayList<String>();
    private final List<String> titles = new ArrayList<String>();
    private final List<Float> widths = new ArrayList<Float>();
    private final List<Boolean> textOnly = new ArrayList<Boolean>();

    public ReportBuilder(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    /** width in centimetres (about five character widths each). */
    public void addColumn(String field, String title, float width) {
        add(field, title, width, false);
    }

    public void addColumn(String field, int titleRes, float width) {
        addColumn(field, context.getString(titleRes), width);
    }

    public void addColumnResource(String field, int titleRes, float width) {
        addColumn(field, titleRes, width);
    }

    public void addTextColumn(String field, String title, float width) {
        add(field, title, width, true);
    }

    private void add(String field, String title, float width, boolean text) {
        fields.add(field);
        titles.add(title);
        widths.add(width);
        textOnly.add(text);
    }

    /** Writes the table into section from section.nextRow on; callback may be null. */
    public void write(ReportSection section, ReportCallback callback) {
        // Cursor column index per report column, looked up once rather than per record. It is -1
        // when the cursor is null or has no such field, and writeValue then leaves that cell
        // empty.
        int[] index = new int[fields.size()];
        for (int i = 0; i < index.length; i++) {
            index[i] = cursor == null ? -1 : cursor.getColumnIndex(fields.get(i));
            // Converts centimetres to the character widths setColumnWidth expects, e.g. 2.5 cm
            // becomes 12.5.
            section.setColumnWidth(i, widths.get(i) * 5);
        }
        if (showHeader) {
            // Every header cell shares one style object, so a callback that changes its fields
            // changes them for the whole header.
            CellStyle headerStyle = section.createHeaderStyle();
            ReportRow header = section.newRow();
            for (int i = 0; i < index.length; i++) {
                ReportCell cell = header.setCell(i, titles.get(i)).setStyle(headerStyle);
                // Runs before moveToFirst, so the cursor is not on a record yet here and may even
                // be null.
                if (callback != null) callback.styleCell(section, cursor, index[i], cell, header);
            }
        }
        // A null or empty cursor leaves only the header, if one was written.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        int record = 0;
        do {
            ReportRow row = section.newRow();
            for (int i = 0; i < index.length; i++) {
                // A callback returning true replaces the default writing; styleRow still runs
                // afterwards either way.
                if (callback == null || !callback.handleCell(section, cursor, index[i], i, row)) {
                    writeValue(row, i, index[i], textOnly.get(i));
                }
                if (callback != null) callback.styleRow(section, cursor, index[i], i, row);
            }
            // record starts at 0 and is only counted while highlightRows is set, so the 2nd, 4th,
            // 6th and later even records are shaded across all report columns.
            if (highlightRows && record++ % 2 == 1) {
                row.highlight(0, index.length);
            }
        } while (cursor.moveToNext());
    }

    private void writeValue(ReportRow row, int column, int field, boolean text) {
        // An empty cell is still created, so highlighting and callbacks find it.
        if (field < 0 || cursor.isNull(field)) {
            row.cell(column);
        } else if (!text && cursor.getType(field) == Cursor.FIELD_TYPE_INTEGER) {
            row.setNumber(column, cursor.getLong(field));
        } else if (!text && cursor.getType(field) == Cursor.FIELD_TYPE_FLOAT) {
            row.setNumber(column, cursor.getDouble(field));
        } else {
            row.setCell(column, cursor.getString(field));
        }
    }
}
