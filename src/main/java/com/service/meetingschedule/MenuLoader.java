/*
 * Runs on the loader's background thread in two stages. First it reads the favourite students and,
 * when the CBE flag is on, the favourite speakers, then closes the session. Then it appends drawer
 * entries in a fixed order and records each section's start and end as list sizes in a
 * MainActivity.ScheduleState. A section whose flag is off records equal start and end, so its
 * range is empty. The four general actions come last and lie in no range.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import data.ScheduleParams;
import loader.AsyncLoader;

/**
 * Builds the entries of the main screen's drawer and the index ranges of its sections
 * (MainActivity.ScheduleState): per enabled profile its filters and the favourite people, then
 * the general actions. Each section ends with a divider (id 0, no title), which lies inside the
 * section's range.
 */
public class MenuLoader extends AsyncLoader<MainActivity.ScheduleState> {
    /**
     * Fixed for the loader's life: every load decides its sections from these flags.
     */
    private final ActivityHelper.ProfileFlags flags;

    public MenuLoader(Context context, ActivityHelper.ProfileFlags flags) {
        super(context);
        this.flags = flags;
    }

    @Override
    public MainActivity.ScheduleState loadInBackground() {
        Context context = getContext();
        List<ScheduleParams.AssignmentState> persons = new ArrayList<>();
        List<ScheduleParams.AssignmentState> speakers = new ArrayList<>();
        DatabaseSession db = new DatabaseSession(context, true);
        // The session is closed in the finally block even when a query throws, and both people
        // lists are filled before any entry is built.
        try {
            db.open();
            readPeople(db.queryFavoriteStudents(), persons);
            // Speakers are read only with CBE on, so otherwise this list stays empty and the
            // contacts section below adds nothing.
            if (flags.cbeEnabled) {
                readPeople(db.queryFavoriteSpeakers(), speakers);
            }
        } finally {
            db.close();
        }

        MainActivity.ScheduleState state = new MainActivity.ScheduleState();
        List<ScheduleParams.AssignmentState> entries = new ArrayList<>();
        state.entries = entries;
        entries.add(new ScheduleParams.AssignmentState(0, context.getString(R.string.app_name)));
        // The header entry sits at index 0, so headerEndIndex is 1.
        state.headerEndIndex = entries.size();

        state.midweekStart = entries.size();
        // With LMMO on, this section takes indexes 1 to 5 (title, three pages, divider), so
        // midweekStart is 1 and midweekEnd is 6.
        if (flags.lmmoEnabled) {
            add(entries, 0, context.getString(R.string.nav_midweek));
            add(entries, -2, context.getString(R.string.nav_program));
            add(entries, -3, context.getString(R.string.nav_brothers_parts));
            add(entries, -4, context.getString(R.string.nav_student_parts));
            add(entries, 0, "");
        }
        state.midweekEnd = entries.size();

        state.hallsStart = entries.size();
        // firstHallIndex starts at hallsStart so it still has a value when the hall section is
        // left out.
        state.firstHallIndex = entries.size();
        if (flags.lmmoEnabled) {
            int halls = LocalCongregationPreference.getHalls(context);
            add(entries, 0, context.getString(R.string.nav_halls));
            add(entries, -5, context.getString(R.string.nav_all_halls));
            // hall 0 of a row (the main hall) is the entry at firstHallIndex, halls 1 and 2 follow it
            state.firstHallIndex = halls >= 1 ? entries.size() : entries.size() - 1;
            // halls 1 adds two hall entries and halls 2 or more adds a third;
            // MidweekListFragment.hallOf turns ids -6 to -8 into hall numbers 0 to 2.
            if (halls >= 1) {
                add(entries, -6, context.getString(R.string.text_hall1));
                add(entries, -7, context.getString(R.string.text_hall2));
            }
            if (halls >= 2) {
                add(entries, -8, context.getString(R.string.text_hall3));
            }
            add(entries, 0, "");
        }
        state.hallLimit = entries.size();

        state.weekendStart = entries.size();
        // The weekend section appears with either CBE or PTC, but its public-talk and invitation
        // entries need CBE.
        if (flags.cbeEnabled || flags.ptcEnabled) {
            add(entries, 0, context.getString(R.string.title_weekend));
            if (flags.cbeEnabled) {
                add(entries, -9, context.getString(R.string.nav_public_talks));
            }
            add(entries, -10, context.getString(R.string.up_mnu_weekend_mtg));
            if (flags.cbeEnabled) {
                add(entries, -11, context.getString(R.string.nav_invitations));
            }
            add(entries, 0, "");
        }
        state.weekendEnd = entries.size();

        state.fieldServiceStart = entries.size();
        if (flags.soEnabled) {
            add(entries, 0, context.getString(R.string.title_field_service));
            add(entries, -15, context.getString(R.string.nav_all_meetings));
            add(entries, -16, context.getString(R.string.nav_service_meetings));
            add(entries, -17, context.getString(R.string.schedule_public_witnessing));
            add(entries, 0, "");
        }
        state.fieldServiceEnd = entries.size();

        state.attendantsStart = entries.size();
        if (flags.cbeEnabled) {
            add(entries, 0, context.getString(R.string.nav_attendants));
            add(entries, -18, context.getString(R.string.nav_congregation_tasks));
            add(entries, 0, "");
        }
        state.attendantsEnd = entries.size();

        // the favourite people, once for each page that shows them
        state.favoritesStart = entries.size();
        // The same person objects go into each page's range, so up to three ranges hold the same
        // entries.
        if (flags.lmmoEnabled) {
            addFavorites(context, entries, persons);
        }
        state.favoritesEnd = entries.size();
        state.contactsStart = entries.size();
        // The contacts range holds the speakers and is empty without CBE.
        addFavorites(context, entries, speakers);
        state.contactsEnd = entries.size();
        state.recentStart = entries.size();
        if (flags.soEnabled) {
            addFavorites(context, entries, persons);
        }
        state.recentEnd = entries.size();
        state.listStart = entries.size();
        if (flags.cbeEnabled) {
            addFavorites(context, entries, persons);
        }
        state.listEnd = entries.size();

        // These entries follow listEnd and belong to no section range.
        add(entries, -23, context.getString(R.string.nav_visible_tabs));
        add(entries, -22, context.getString(R.string.settings));
        add(entries, -21, context.getString(R.string.nav_import));
        add(entries, -20, context.getString(R.string.pref_about_rate));
        return state;
    }

    private static void add(List<ScheduleParams.AssignmentState> entries, int id, String title) {
        entries.add(new ScheduleParams.AssignmentState(id, title));
    }

    private static void addFavorites(Context context, List<ScheduleParams.AssignmentState> entries,
                                     List<ScheduleParams.AssignmentState> people) {
        // An empty list adds nothing, not even the title and divider, so its range stays empty.
        if (!people.isEmpty()) {
            add(entries, 0, context.getString(R.string.nav_favorites));
            entries.addAll(people);
            add(entries, 0, "");
        }
    }

    /** Reads _id and FullName of each row into entries, and closes the cursor. */
    private static void readPeople(Cursor cursor, List<ScheduleParams.AssignmentState> people) {
        // A null cursor leaves the list untouched.
        if (cursor == null) {
            return;
        }
        try {
            int idColumn = cursor.getColumnIndex("_id");
            int nameColumn = cursor.getColumnIndex("FullName");
            while (cursor.moveToNext()) {
                // The long _id is narrowed to int to become the entry id.
                people.add(new ScheduleParams.AssignmentState((int) cursor.getLong(idColumn), cursor.getString(nameColumn)));
            }
        } finally {
            cursor.close();
        }
    }
}
