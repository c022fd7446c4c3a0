package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;

import com.service.common.RecordFactory;

import app.base.CursorListFragment;
import data.CursorListAdapter;

/**
 * A page of the main screen that lists the rows of a period (option and date) through its own
 * loader: the midweek and attendants pages, which add their filters and rows.
 */
public abstract class PeriodListFragment extends CursorListFragment {
    protected int option = RecordFactory.PERIOD_MONTH;
    protected RecordFactory.CalendarDate date;
    public boolean showAll = true;

    protected void setPeriod(int option, RecordFactory.CalendarDate date, boolean showAll) {
        this.option = option;
        this.date = date.copy();
        this.showAll = showAll;
    }

    /** Shows another period; nothing is reloaded when it is the one shown. */
    public void changeOption(int option, RecordFactory.CalendarDate date) {
        if (this.option != option || this.date == null || !this.date.isSameDate(date)) {
            this.option = option;
            this.date = date.copy();
            refreshAll();
        }
    }

    /** Rebuilds the rows for the current filter and reloads them. */
    public void refreshAll() {
        bindAdapter(createAdapter());
        loadCursor(false, buildStateBundle());
    }

    protected abstract CursorListAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCount = false;
    }

    @Override
    public void onViewsReady() {
        bindAdapter(createAdapter());
        initLoaderOnce(buildStateBundle());
    }

    @Override
    public void saveExtraState(Bundle out) {
        date.saveTo(out);
        out.putInt("Option", option);
        out.putBoolean(ActivityHelper.sortKey, showAll);
    }

    @Override
    public void restoreExtraState(Bundle in) {
        date = new RecordFactory.CalendarDate(in);
        option = in.getInt("Option");
        showAll = in.getBoolean(ActivityHelper.sortKey);
    }

    /** Loads the page's rows of the period that the loader's arguments hold. */
    protected abstract static class PeriodCursorLoader extends CursorLoader {
        protected final int option;
        protected final boolean showAll;
        protected final RecordFactory.CalendarDate date;

        protected PeriodCursorLoader(Context context, Bundle args) {
            super(context);
            date = new RecordFactory.CalendarDate(args);
            option = args.getInt("Option");
            showAll = args.getBoolean(ActivityHelper.sortKey);
        }

        protected abstract Cursor load(DatabaseSession db);

        @Override
        public Cursor loadInBackground() {
            DatabaseSession db = new DatabaseSession(getContext(), true);
            try {
                db.open();
                Cursor cursor = load(db);
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            } finally {
                db.close();
            }
        }
    }
}
