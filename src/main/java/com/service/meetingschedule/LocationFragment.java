/*
 * Shows a single location as read-only text in a scrolling view, keyed by the "_id" in the
 * fragment's arguments. onCreateView builds the view and show loads the row. refreshData merges
 * new values into the arguments and redraws. Edit and export load the location again by the same
 * id, so every action follows the current arguments.
 */
package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import export.ExportManager;
import fragments.ItemFragment;
import report.ReportBuilder;
import util.ErrorHandler;

/**
 * Page 0 of LocationDetailActivity: the fields of the location whose "_id" the screen got. Edit and add open
 * LocationDetailSave; export, share and send hand the location to ExportManager.
 */
public class LocationFragment extends ItemFragment {
    /**
     * Stays null until onCreateView runs, which is why refreshData checks it before redrawing.
     */
    private TextView text;

    /**
     * The arguments must be set before the view or any action runs, since getLocationId reads
     * "_id" from them.
     */
    public void setArgs(Bundle args) {
        setArguments(args);
    }

    private long getLocationId() {
        // Bundle.getLong gives 0 when "_id" is missing.
        return getArguments().getLong("_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(getActivity());
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px on every side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        show();
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }

    private void show() {
        // The row is loaded again on every call. If no row comes back, the previous text stays on
        // screen.
        Bundle row = ActivityHelper.loadLocationBundle(getLocationId(), getActivity());
        if (row != null) {
            text.setText(RecordDetailActivity.describe(row));
        }
    }

    @Override
    public void refreshData(Bundle data) {
        // Merging keeps the existing keys. A new "_id" in data changes which location later loads
        // and exports use. Without a view, the next onCreateView shows the data instead.
        getArguments().putAll(data);
        if (text != null) {
            show();
        }
    }

    public void startEdit(int requestCode) {
        // Edit opens on freshly loaded values, not on what the TextView currently shows.
        Bundle row = ActivityHelper.loadLocationBundle(getLocationId(), getActivity());
        ActivityHelper.openLocationSave(getActivity(), row, requestCode);
    }

    public void startAdd(int requestCode) {
        ActivityHelper.openLocationNew(getActivity(), 0L, requestCode);
    }

    public void runExport(ExportManager.ExportAction action, int menuId, String itemName) {
        // The session is opened inside try, so the finally block closes it whether the query or
        // the export fails. Any exception is passed to ErrorHandler instead of propagating.
        DatabaseSession database = new DatabaseSession(getActivity(), true);
        try {
            database.open();
            Cursor cursor = database.loadLocation(getLocationId());
            ReportBuilder builder = new ReportBuilder(getActivity(), cursor);
            // The numbers after each title are relative column widths, here 4 : 6 : 6.
            builder.addColumn("Name", 2131755724, 4f);
            builder.addColumn("Address", R.string.location_place, 6f);
            builder.addColumn("Notes", R.string.general_hint_notes, 6f);
            ExportManager.exportCursor(action, cursor, builder, null, null, getActivity(), itemName,
                    getString(2131755725), ActivityHelper.getCodeFor6000(getLocationId()),
                    R.drawable.field_meetings_icon, null, ActivityHelper.getMeetingsLabel(getActivity()));
        } catch (Exception e) {
            ErrorHandler.handleException(e, getActivity());
        } finally {
            database.close();
        }
    }
}
