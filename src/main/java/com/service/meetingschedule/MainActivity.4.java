package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;

import com.apache.fab.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;

import app.base.CursorListFragment;
import app.data.Assignments;
import app.data.DataManager;
import app.data.GroupSelector;
import app.error.ErrorHandler;
import app.export.ExportManager;
import app.report.ReportBuilder;
import app.settings.MenuItemInfo;
import app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SecureActivity
        implements NavigationDrawerFragment.Callbacks, LoaderManager.LoaderCallbacks,
        CursorListFragment.RowCallbacks, DataManager.DataListener,
        AppUtils.Reloadable {
    private LocalBDListSettings adapter;
    private GroupSelector dataController;
    private boolean groupBy = false;
    private NavigationDrawerFragment navigationDrawer;
    private DrawerLayout drawerLayout;
    private View contentView;
    private SettingsStore actionMenu;
    private MenuItem groupItem, firstMenuItem, filterItem, assignmentItem, printItem, helpItem;
    private int pendingAction = -1;
    protected FloatingActionButton floatingButton;
    private RecordFactory.CalendarDate attrsDefault,
            attrsType2, attrsType3, attrsType4, attrsType6,
            attrsType8;
    private ScheduleLauncher.ProfileFlags displayOptions;
    private List importedList;
    private Assignments.AssignmentState currentItem, currentWeek;

    /**
     * Returns true only on a fresh start (no saved state) when the launch intent was handled as an
     * import or as a file restore. With saved state it always returns false. The import list is
     * rebuilt only when a positive "itemsDialogSize" was saved.
     */
    private boolean shouldRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int itemsDialogSize = savedInstanceState
                    .getInt("itemsDialogSize", 0);

            if (itemsDialogSize > 0) {
                importedList = new ArrayList();
                ImportPreferenceBase.RestoreInstanceState(
                        savedInstanceState, itemsDialogSize, importedList);
            }
            return false;
        } else {
            return (handleImportIntent() || (LocalBDPreference
                    .RestoringFile(this, getIntent())));
        }
    }

    /**
     * Only options 2, 3 and 8 have their own titles. Every other value, including 4 and 6, gets
     * the repetition title. The att argument does not affect the result.
     */
    private CharSequence titleForOption(RecordFactory.CalendarDate att, int option) {
        switch (option) {
            case 2:
                return getString(R.string.lbl_assignmentOverview);
            case 3:
                return getString(R.string.lbl_studentOverview);
            case 8:
                return getString(R.string.lbl_totalStudentOverview);
            default:
                return getString(R.string.lbl_studentRepetition);
        }
    }

    /**
     * All six selections are recreated before filling, so earlier selections are discarded. Which
     * record set fills them depends on lmmoEnabled.
     */
    private void initSelections() {
        attrsType6 = new RecordFactory.CalendarDate();
        attrsDefault = new RecordFactory.CalendarDate();
        attrsType8 = new RecordFactory.CalendarDate();
        attrsType2 = new RecordFactory.CalendarDate();
        attrsType3 = new RecordFactory.CalendarDate();
        attrsType4 = new RecordFactory.CalendarDate();

        // fillDates takes the targets in this order: 6, default, 8, 2, 3, 4. Reordering them
        // compiles but fills the wrong fields.
        RecordFactory.fillDates(displayOptions.lmmoEnabled ? RecordFactory.fullRecords()
                        : RecordFactory.basicRecords(), attrsType6, attrsDefault, attrsType8,
                attrsType2, attrsType3, attrsType4);
    }

    /**
     * Builds the export job without running it. Whoever calls run() decides the thread. Every flag
     * is captured at creation time, so later changes to the dialog do not affect a task that has
     * already been built.
     */
    private Runnable createLoadTask(final ExportManager.ExportAction exportAction,
                                    final Activity activity, final RecordFactory.CalendarDate startDate,
                                    final RecordFactory.CalendarDate endDate,
                                    final boolean prayer, final boolean settingsChanges, final boolean wtPrep,
                                    final boolean wtRev1, final boolean wtRev2, final boolean locSeque,
                                    final boolean comments, final boolean vacations, final boolean substitutes,
                                    final boolean prepModifications, final boolean plaModifications,
                                    final boolean longTalks, final boolean homeMeeting, final boolean bibleStudent,
                                    final boolean districtMeetings, final boolean volunteer,
                                    final boolean specialEvents, final List activities) {
        return new Runnable() {

            @Override
            public void run() {
                // The second argument is passed as true for every export.
                DatabaseSession database = new DatabaseSession(
                        activity, true);
                try {
                    database.open();
                    RecordFactory.MeetingQuery query = new RecordFactory.MeetingQuery(startDate,
                            endDate);

                    // Every filter is a positional boolean. The order here must match the
                    // parameter order of DatabaseSession.query exactly, because a swap still
                    // compiles.
                    Cursor cursor = database.query(
                            query, prayer, settingsChanges, wtPrep, wtRev1,
                            wtRev2, locSeque, comments, vacations,
                            substitutes, prepModifications,
                            plaModifications, longTalks, homeMeeting,
                            bibleStudent, districtMeetings, volunteer,
                            specialEvents, activities);

                    String reportTitle = activity.getString(

                            R.string.reportTitle_meetings);
                    String subTitle = RecordFactory
                            .buildSummary(activity,
                                    query).toString();
                    ReportBuilder builder = new ReportBuilder(
                            activity, cursor);
                    String nameTitle = activity
                            .getString(R.string.lbl_studentName1);
                    // The name column gets a width weight of 3.0.
                    builder.addColumn("FullName", nameTitle, 3.0F);
                    ExportManager
                            .export(exportAction,
                                    cursor,
                                    builder,
                                    reportTitle,
                                    null,
                                    activity,
                                    reportTitle,
                                    subTitle,
                                    ScheduleLauncher.getCodeFor10000(
                                            startDate, endDate),
                                    R.drawable.th004_10000, null,
                                    ScheduleLauncher
                                            .getMeetingsLabel(activity));
                } catch (Exception e) {
                    // Any failure, from opening the database through exporting, is reported here
                    // instead of escaping run().
                    ErrorHandler.handle(e, activity);
                } finally {
                    // Runs even if open() threw, so close() has to cope with a session that was
                    // never opened.
                    database.close();
                }
            }
        };
    }

    /**
     * Returns true for an empty list. Every element must be a CheckBox, or the cast inside the
     * loop throws ClassCastException.
     */
    private boolean allChecked(List las) {
        for (CheckBox chk : (List<CheckBox>) (List) las) {
            if (!chk.isChecked()) {
                return false;
            }
        }

        return true;
    }

    private void toggleGroupBy(MenuItem menuItem) {
        // The item is flipped first and then read back, so the stored preference always matches
        // the visible check mark.
        menuItem.setChecked(!menuItem.isChecked());
        groupBy = menuItem.isChecked();
        SharedPreferences.Editor editor = getMeetingPreferences().edit();
        editor.putBoolean("GroupBy", groupBy);
        // apply() writes to disk asynchronously. The in-memory preference value is updated right
        // away.
        editor.apply();
        adapter.setPartsEnabled(groupBy);
    }

    private boolean isSpecialGroup() {
        // Only states -3 and -2 count as the special group.
        int state = currentItem.getState();

        return (state == -3) || (state == -2);
    }

    /**
     * A missing "idSpecialEvent" reads as 0, which always takes the regular-meeting path. A
     * special event also needs a valid WeekType.
     */
    private void openEventFromBundle(Bundle bundle) {
        long specialEventID = bundle.getLong("idSpecialEvent");

        if ((specialEventID != 0L) && (DatabaseSession.isWeekTypeValid(bundle.getInt("WeekType")))) {
            openSpecialEvent(specialEventID);
        } else {
            long eventID = bundle.getLong("_id");
            Bundle saved = ScheduleLauncher
                    .loadTaskBundle(eventID, this);

            // With no stored task bundle for this _id, a new bundle is built from the date fields
            // in the incoming bundle.
            if (saved == null) {
                saved = new Bundle();
                RecordFactory.CalendarDate mt = new RecordFactory.CalendarDate(bundle);
                mt.writeTo(saved);
            }

            // Results come back with request code 510.
            ScheduleLauncher.openMidweekSave(this, saved, 510);
        }
    }

    /**
     * adapter must already be set before this runs, because the last step calls adapter.getMode().
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        contentView = findViewById(R.id.container);

        actionMenu = new SettingsStore(this, null);
        FrameLayout actionContainer = (FrameLayout) findViewById(R.id.action_tray_container);
        actionContainer.addView(actionMenu);

        actionContainer.setVisibility(View.VISIBLE);

        if (actionMenu != null) {
            actionMenu.setOnMenuItemSelectedListener(
                    new SettingsStore.OnMenuItemSelectedListener() {
                        @Override
                        public void onMenuItemSelected(
                                MenuItemInfo menuItem) {
                            // Each case id must match an id given to addItem below, or the item
                            // does nothing. Unknown ids are ignored.
                            switch (menuItem.getItemId()) {
                                case 100:
                                    drawerLayout.M(contentView);
                                    break;
                                case 19:
                                    openSchedule();
                                    break;
                                case 9:
                                    openInvitationList();
                                    break;
                                case 29:
                                    openSpecialEvents();
                                    break;
                                case 20:
                                    openStudentList();
                                    break;
                                case 10:
                                    openSpeakerList();
                                    break;
                                case 11:
                                    openPublicTalkList();
                                    break;
                                case 21:
                                    openStudentPicker();
                                    break;
                                case 22:
                                    requestAction(R.id.action_export);
                                    break;
                                case 31:
                                    openLocationList();
                                    break;
                                case 50:
                                    openArrangementList();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

            boolean hasDarkTheme = getResources()
                    .getBoolean(R.bool.hasDarkTheme);
            // With the dark theme, showAll runs both before and after the items are added. Item
            // 100 is added only when the light theme is set and the dark theme is not.
            if (hasDarkTheme) {
                actionMenu.showAll();
            } else if (getResources().getBoolean(R.bool.hasLightTheme)) {
                actionMenu.addItem(100,
                        R.string.lbl_showSidebar,
                        R.drawable.th_dark_settings);
            }

            actionMenu.addItem(19,
                    R.string.lbl_studentSchedule, R.drawable.ic_schedule);

            actionMenu.addItem(9,
                    R.string.lbl_onlineAssignmentTitle,
                    R.drawable.th004_10001);

            actionMenu.addItem(29,
                    R.string.lbl_specialEvents, R.drawable.th004_10000);

            actionMenu.addItem(20,
                    R.string.lbl_studentNames, R.drawable.th_dark_student);

            actionMenu.addItem(10,
                    R.string.lbl_speakerNames, R.drawable.th004_20006);

            actionMenu.addItem(11,
                    R.string.lbl_reports, R.drawable.th004_10005);

            // Items 21 and 22 share the same icon.
            actionMenu.addItem(21,
                    R.string.lbl_modificationTitle, R.drawable.th004_34);

            actionMenu.addItem(22,
                    R.string.lbl_actions,
                    R.drawable.th004_34);

            actionMenu.addItem(31,
                    R.string.lbl_locations, R.drawable.ic_location);

            actionMenu.addItem(50,
                    R.string.lbl_arrangements, R.drawable.ic_arrangement);

            if (hasDarkTheme) {
                actionMenu.showAll();
            }

            updateMenuVisibility(adapter.getMode());
        }
    }

    /**
     * Selecting and deselecting both act on the attributes of the current type and then refresh
     * that type's position so the list reflects the change.
     */
    private void selectAllCurrent() {
        int type = getCurrentTypeId();
        RecordFactory.selectAll(getCurrentAttributes(), type);
        selectPosition(type);
    }

    private void deselectAllCurrent() {
        int type = getCurrentTypeId();
        RecordFactory.deselectAll(getCurrentAttributes(), type);
        selectPosition(type);
    }

    private void openInvitationList() {
        Intent intent = new Intent(this,
                InvitationListActivity.class);
        // The receiver gets the current type and its attributes. Results come back with request
        // code 0.
        intent.putExtra("Option", getCurrentTypeId());
        getCurrentAttributes().applyTo(intent);
        intent.putExtra("ForMultiSelection", true);

        startActivityForResult(intent, 0);
    }

    /**
     * The dialog edits a copy of the default selection. Cancel leaves attrsDefault untouched, and
     * only the OK and default-filter handlers receive the copy.
     */
    private void showFilterDialog() {
        View dialogView = AppUtils.inflateLayout(this,
                R.layout.dialog_assignment);
        final RecordFactory.CalendarDate copy = attrsDefault.copy();
        final TextView dateText = (TextView) dialogView
                .findViewById(R.id.txt_date);
        final TextView countText = (TextView) dialogView
                .findViewById(R.id.txt_numAssignments);
        AppUtils.Reloadable reloadable = new AppUtils.Reloadable() {

            @Override
            public void reload() {
                dateText.setText(RecordFactory.formatDate(
                        MainActivity.this, copy.date));
                countText.setText(String.valueOf(copy.count));
            }
        };

        // Fills the date and count labels once before any button is pressed.
        reloadable.reload();
        Button previousButton = (Button) dialogView
                .findViewById(R.id.button_previousAssignments);
        Button nextButton = (Button) dialogView
                .findViewById(R.id.button_nextAssignments);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press moves the copy by one step backward or forward and then refreshes
                // both labels.
                copy.adjust(-1);
                reloadable.reload();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copy.adjust(1);
                reloadable.reload();
            }
        });

        final CheckBox chkSpecialEvent = (CheckBox) dialogView
                .findViewById(R.id.chk_specialEvent);
        final CheckBox chkStudentAssignments = (CheckBox) dialogView
                .findViewById(R.id.chk_studentAssignment);
        final CheckBox chkAssistantAssignments = (CheckBox) dialogView
                .findViewById(R.id.chk_assistantAssignment);
        final CheckBox chkVideoAssignments = (CheckBox) dialogView
                .findViewById(R.id.chk_videoAssignment);
        final CheckBox chkInitial = (CheckBox) dialogView
                .findViewById(R.id.chk_b1);
        final CheckBox chkReturn = (CheckBox) dialogView
                .findViewById(R.id.chk_b2);
        final CheckBox chkBible = (CheckBox) dialogView
                .findViewById(R.id.chk_b3);
        final CheckBox chkHome = (CheckBox) dialogView
                .findViewById(R.id.chk_b4);

        final CheckBox chkSundaySchool = (CheckBox) dialogView
                .findViewById(R.id.chk_sundaySchool);

        // The region section is wired only when lmmoEnabled is true. Otherwise its boxes are never
        // set here and keep the state the layout gives them.
        if (!displayOptions.lmmoEnabled) {
            dialogView.findViewById(R.id.lbl_region).setVisibility(View.GONE);
        } else {
            final CheckBox chkAll1 = (CheckBox) dialogView.findViewById(R.id.chk_all);
            final CheckBox chkVisit = (CheckBox) dialogView.findViewById(R.id.chk_visit);
            final CheckBox chkComment = (CheckBox) dialogView.findViewById(R.id.chk_comment);
            chkVisit.setTextColor(AppUtils.getColorCompat(this, R.color.commentText));
            chkComment.setTextColor(AppUtils.getColorCompat(this, R.color.commentText));
            CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The "all" box is made unclickable while it is synced from its children,
                    // so that it does not push its state back onto them.
                    if(!chkAll1.isClickable()) {
                        return;
                    }
                    chkSpecialEvent.setChecked(isChecked);
                    chkInitial.setChecked(isChecked);
                    chkReturn.setChecked(isChecked);
                    chkBible.setChecked(isChecked);
                    chkHome.setChecked(isChecked);
                    chkStudentAssignments.setChecked(isChecked);
                    chkAssistantAssignments.setChecked(isChecked);
                    chkVideoAssignments.setChecked(isChecked);
                    chkSundaySchool.setChecked(isChecked);
                }

            };
            chkAll1.setOnCheckedChangeListener(listener2);

            listener2 = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Child listener: unchecking any child always clears the "all" box. Checking a
                    // child sets the "all" box only once every child in the group is checked. The
                    // box is made unclickable around each change, so the "all" listener ignores it
                    // and does not undo the children.
                    if(!isChecked) {
                        chkAll1.setClickable(false);
                        chkAll1.setChecked(false);
                        chkAll1.setClickable(true);
                    } else if(chkSpecialEvent.isChecked() &&  chkInitial.isChecked() &&
                            chkReturn.isChecked() && chkBible.isChecked() &&
                            chkHome.isChecked() && chkStudentAssignments.isChecked() &&
                            chkAssistantAssignments.isChecked() &&
                            chkVideoAssignments.isChecked() && chkSundaySchool.isChecked()) {
                        chkAll1.setClickable(false);
                        chkAll1.setChecked(true);
                        chkAll1.setClickable(true);
                    }
                }
            };
            chkSpecialEvent.setOnCheckedChangeListener(listener2);
            chkInitial.setOnCheckedChangeListener(listener2);
            chkReturn.setOnCheckedChangeListener(listener2);
            chkBible.setOnCheckedChangeListener(listener2);
            chkHome.setOnCheckedChangeListener(listener2);
            chkStudentAssignments.setOnCheckedChangeListener(listener2);
            chkAssistantAssignments.setOnCheckedChangeListener(listener2);
            chkVideoAssignments.setOnCheckedChangeListener(listener2);
            chkSundaySchool.setOnCheckedChangeListener(listener2);

            listener2 = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Visit and comment can never stay checked. Checking one reverts it and shows
                    // a not-supported notice. The revert fires this listener again with false,
                    // which does nothing.
                    if(isChecked) {
                        buttonView.setChecked(false);
                        new AlertDialog.Builder(MainActivity.this)
                                .setIcon(AppUtils.getAlertIcon(MainActivity.this))
                                .setTitle(buttonView.getText())
                                .setMessage(R.string.msg_notSupported)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            };
            chkVisit.setOnCheckedChangeListener(listener2);
            chkComment.setOnCheckedChangeListener(listener2);
            // Set last, after every listener is attached, so this checks all the region children
            // through the "all" listener.
            chkAll1.setChecked(true);
        }

        final CheckBox chkBook = (CheckBox) dialogView.findViewById(R.id.chk_Book);
        final CheckBox chkSongs = (CheckBox) dialogView.findViewById(R.id.chk_Songs);
        final CheckBox chkParticipants = (CheckBox) dialogView.findViewById(R.id.chk_participants);
        // The public-talk section is hidden only when both cbe and ptc are disabled. With ptc
        // alone, book and participants are hidden, but the "all" box still checks them, so they
        // reach the handlers as checked.
        if(!displayOptions.cbeEnabled && !displayOptions.ptcEnabled) {
            dialogView.findViewById(R.id.lbl_publicTalk).setVisibility(View.GONE);
        } else {
            if(!displayOptions.cbeEnabled) {
                chkBook.setVisibility(View.GONE);
                chkParticipants.setVisibility(View.GONE);
            }
            final CheckBox chkAll2 = (CheckBox) dialogView.findViewById(R.id.chk_all2);
            chkAll2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Same guard as the region group: the box ignores changes made while it is
                    // synced from its children.
                    if(!chkAll2.isClickable()) {
                        return;
                    }

                    chkBook.setChecked(isChecked);
                    chkSongs.setChecked(isChecked);
                    chkParticipants.setChecked(isChecked);
                }
            });

            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Same sync rule as the region children, applied to book, songs and
                    // participants.
                    if(!isChecked) {
                        chkAll2.setClickable(false);
                        chkAll2.setChecked(false);
                        chkAll2.setClickable(true);
                    } else if(chkBook.isChecked() && chkSongs.isChecked() &&
                            chkParticipants.isChecked()) {
                        chkAll2.setClickable(false);
                        chkAll2.setChecked(true);
                        chkAll2.setClickable(true);
                    }
                }
            };
            chkBook.setOnCheckedChangeListener(listener);
            chkSongs.setOnCheckedChangeListener(listener);
            chkParticipants.setOnCheckedChangeListener(listener);
            chkAll2.setChecked(true);
        }

        final CheckBox chkAttendance = (CheckBox) dialogView.findViewById(R.id.chk_attendance);
        final CheckBox chkAbsences = (CheckBox) dialogView.findViewById(R.id.chk_absences);
        // Without soEnabled, the attendance boxes are never set here and keep their layout state.
        if(!displayOptions.soEnabled) {
            dialogView.findViewById(R.id.lbl_serviceAttendance).setVisibility(View.GONE);
        } else {
            final CheckBox chkAll3 = (CheckBox) dialogView.findViewById(R.id.chk_all3);
            chkAll3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(!chkAll3.isClickable()) {
                        return;
                    }

                    chkAttendance.setChecked(isChecked);
                    chkAbsences.setChecked(isChecked);
                }
            });

            // Same sync rule, applied to the two attendance boxes.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(!isChecked) {
                        chkAll3.setClickable(false);
                        chkAll3.setChecked(false);
                        chkAll3.setClickable(true);
                    } else if(chkAttendance.isChecked() && chkAbsences.isChecked()) {
                        chkAll3.setClickable(false);
                        chkAll3.setChecked(true);
                        chkAll3.setClickable(true);
                    }
                }
            };
            chkAttendance.setOnCheckedChangeListener(listener);
            chkAbsences.setOnCheckedChangeListener(listener);
            chkAll3.setChecked(true);
        }

        // The task boxes are built here and passed to both the OK and default-filter handlers.
        final List ptaas = buildTaskCheckBoxes(dialogView);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(AppUtils.tintDrawableDefault(this,
                                R.drawable.ic_filter_list_white_24dp))
                        .setTitle(R.string.lbl_configureAssignments)
                        .setView(dialogView).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.lbl_defaultFilter, null).create();

        // The buttons exist only after show(). Replacing their click listeners afterward stops the
        // dialog from closing on its own, so each handler receives the dialog and decides when to
        // dismiss it. Cancel keeps the default behavior and simply closes the dialog.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new Presentation(this, copy, chkSpecialEvent,
                        chkStudentAssignments, chkAssistantAssignments,
                        chkVideoAssignments, chkBible, chkHome,
                        chkSundaySchool, chkInitial, chkReturn,
                        chkBook, chkSongs, chkParticipants, chkAttendance,
                        chkAbsences, ptaas,
                        dialog));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(
                        new DefaultFilterListener(this, copy, chkSpecialEvent,
                                chkStudentAssignments, chkAssistantAssignments,
                                chkVideoAssignments, chkBible, chkHome,
                                chkSundaySchool, chkInitial, chkReturn,
                                chkBook, chkSongs, chkParticipants, chkAttendance,
                                chkAbsences, ptaas, dialog));
    }

    private void openLocationList() {
        // Results come back with request code 535.
        startActivityForResult(new Intent(this,
                LocationListActivity.class), 535);
    }

}
