package report;

import android.database.Cursor;

import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportCell;
import report.ReportDocument.ReportSection.ReportRow;

/**
 * Hooks of ReportBuilder. fieldIndex is the cursor column, columnIndex the report column.
 */
public interface ReportCallback {
    /** Called for each data cell; true when the cell was written (or left empty) here. */
    boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row);

    /** Called for each header cell, before any data row is written; by default the cell keeps its style. */
    default void styleCell(ReportSection section, Cursor cursor, int fieldIndex, ReportCell cell, ReportRow row) {
    }

    /** Called after each data cell is written; by default the row keeps its style. */
    default void styleRow(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
    }
}
