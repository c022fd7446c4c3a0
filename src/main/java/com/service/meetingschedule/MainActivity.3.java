package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;

import backup.ExportManager;

import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.ImportPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ui.DataManager;
import ui.GroupSelector;
import ui.NavigationItems;
import util.ErrorHandler;
import util.StringUtils;
import app.base.CursorListFragment;

public class MainActivity extends SecureActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks
        , LoaderManager.LoaderCallbacks, CursorListFragment.RowCallbacks
        , DataManager.DataListener, AppUtils.Reloadable {

    /**
     * Overwritten and persisted by applySortMenuItem.
     */
    private Boolean sortAscending = Boolean.TRUE;
    private int sortMenuId = 6;

    //region Variables

    private NavigationDrawerFragment navigationDrawer;

    private ListSettings adapter;

    private GroupSelector dataController;

    private final OptionState listenerHolder = new OptionState();

    private NavigationItems.AssignmentState currentItem, currentWeek, brothersItem, fieldServiceItem, attendantsItem;

    /**
     * Cached attributes for each schedule type
     */
    private RecordFactory.CalendarDate attrsDefault, attrsType2, attrsType3, attrsType4
            , attrsType6, attrsType8;

    private Bundle arguments;

    private int previousPosition = -1;
    private int contextPosition = -1;

    private ScheduleLauncher.ProfileFlags displayOptions;
    private MenuItem helpItem;

    private List importedList;

    //endregion

    /**
     * Walks the candidates of a service task and returns the id of the first one that fits the open slots,
     * marking the slots it fills; -1 if none fits.
     */
    private long findServiceCandidate(DatabaseSession db, long idTask, RecordFactory.CalendarDate date, long idService
            , String filter, String sort, List excluded, List slots, int needed) {
        Bundle bundle = ServiceAssignmentDetailSave.buildFilterBundle(idTask, date, idService, filter, sort, excluded);
        Cursor cursor = null;
        try {
            cursor = queryServiceCandidates(db, bundle, Boolean.FALSE);
            if (cursor != null && cursor.moveToFirst()) {
                int columnId = cursor.getColumnIndex("_id");
                // These columns must exist, or getColumnIndexOrThrow throws
                // IllegalArgumentException before any row is read.
                int columnTransport = cursor.getColumnIndexOrThrow("Transport");
                int columnPioneer = cursor.getColumnIndexOrThrow("Pioneer");
                int columnStatus = cursor.getColumnIndexOrThrow("Status");
                int columnSex = cursor.getColumnIndexOrThrow("SexMF");
                int freeSlots = 0;
                for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                    if (!slot.assigned) {
                        freeSlots++;
                    }
                }
                // Slots are changed only just before a return, so freeSlots, counted once above,
                // stays valid for every candidate in the loop.
                do {
                    long id = cursor.getLong(columnId);
                    // With fewer free slots than needed, the first candidate is taken whatever it
                    // matches, and every slot it matches is marked.
                    if (freeSlots < needed) {
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                slot.assigned = true;
                            }
                        }
                        return id;
                    }
                    // With exactly as many free slots as needed, the candidate must match some
                    // slot; only the first matching slot is marked. A candidate matching none
                    // moves on to the next row.
                    if (freeSlots == needed) {
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                slot.assigned = true;
                                return id;
                            }
                        }
                        // In a do-while, continue goes to cursor.moveToNext(), not past the loop.
                        continue;
                    }
                    if (needed == 1) {
                        Iterator iterator = slots.iterator();
                        while (iterator.hasNext()
                                && ServiceAssignmentDetailSave.matches((ServiceAssignmentDetailSave.Slot) iterator.next()
                                , cursor, columnTransport, columnPioneer, columnStatus, columnSex)) {
                        }
                    } else {
                        int matching = 0;
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                matching++;
                            }
                        }
                        // With more free slots than needed and needed above 1, a candidate must
                        // cover at least two slots. For example, 3 free and needed 2 takes the
                        // first row matching two or more slots and marks all of them.
                        if (matching >= 2) {
                            for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                                if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                        , columnStatus, columnSex)) {
                                    slot.assigned = true;
                                }
                            }
                            return id;
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Reached when the query gives no cursor, no rows, or no row that fits. The finally
            // block closes the cursor on every path, the early returns included.
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void showItemInfo(NavigationItems.AssignmentState item) {
        ErrorHandler.showInfo(this, getString(2131755623) + "\n"
                + StringUtils.formatTitle(item.getTitle(), item.getDescription()));
    }

    private boolean isNotExcluded(long id, long... excluded) {
        // An empty excluded list always gives true.
        for (long excludedId : excluded) {
            if (excludedId == id) {
                return false;
            }
        }
        return true;
    }

    private void applySortMenuItem(MenuItem item) {
        // Any item with an icon always sorts ascending. Otherwise a checked item switches to
        // descending.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();
        adapter.setSortAscending(sortAscending);
        // Persisted under "IdMenuSort" and "sortASC". apply() writes asynchronously, while the
        // adapter already uses the new order.
        SharedPreferences.Editor editor = getMeetingPreferences().edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        updateSortIcon(item);
    }

    private long findStudent(DatabaseSession db, RecordFactory.CalendarDate date, long idWeek, int assignment) {
        Cursor cursor = null;
        try {
            Bundle bundle = AssignmentDetailSave.buildFilterBundle(date, idWeek, assignment, true);
            // Set after buildFilterBundle, so it overrides any value that builder put in the
            // bundle.
            bundle.putBoolean("AssignmentAssistant", false);
            cursor = db.queryStudents(MeetingListFragment.buildSortOrder(this, 5, true, -2000, false
                    , MeetingListFragment.ListType.Students, Boolean.FALSE), null, -2L, -2000, false, bundle);
            if (cursor != null && cursor.moveToFirst()) {
                // Returns the top row under the sort order, or -1 when the query is empty.
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isDraftEnabled() {
        return ScheduleHelper.isDraftAllowed(getCurrentTypeId(), false);
    }

    private void selectAttendantsItem() {
        // If the remembered item can't be selected, falls back to a fixed drawer id. The same
        // pattern is used by the other select methods.
        if (!navigationDrawer.selectItem(attendantsItem.getId(), true)) {
            navigationDrawer.selectItem(-18L, true);
        }
    }

    private void showSpecialEvent(long idSpecialEvent) {
        ScheduleLauncher.openSpecialEvent(this, ScheduleLauncher.getSpecialEventBundle(idSpecialEvent, this), 510);
    }

    private long findBrother(DatabaseSession db, Bundle bundle, long... excluded) {
        Cursor cursor = null;
        try {
            cursor = db.queryBrothers(MeetingListFragment.buildSortOrder(this, 7, true, -2000, false
                    , MeetingListFragment.ListType.Brothers, Boolean.FALSE), null, -2L, -2000, false, bundle);
            return findFirstNotExcluded(cursor, excluded);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void selectFieldServiceItem() {
        if (!navigationDrawer.selectItem(fieldServiceItem.getId(), true)) {
            navigationDrawer.selectItem(-15L, true);
        }
    }

    private void showAssignment(Bundle bundle) {
        // A negative Assignment with no special event (id 0) can only be deleted, after
        // confirmation. A nonzero id opens the special event instead.
        if (bundle.getInt("Assignment") < 0) {
            long idSpecialEvent = bundle.getLong("idSpecialEvent");
            if (idSpecialEvent == 0L) {
                confirmDeleteEntry(bundle);
            } else {
                showSpecialEvent(idSpecialEvent);
            }
        } else {
            ScheduleLauncher.openAssignment(this, bundle, 515);
        }
    }

    private long findTaskCandidate(DatabaseSession db, Bundle bundle, long... excluded) {
        Cursor cursor = null;
        try {
            // The date is rebuilt from the same bundle that supplies idTask.
            cursor = db.queryTaskCandidates(bundle.getLong("idTask"), new RecordFactory.CalendarDate(bundle), null, null);
            return findFirstNotExcluded(cursor, excluded);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void selectCurrentWeekItem() {
        if (!navigationDrawer.selectItem(currentWeek.getId(), true)) {
            navigationDrawer.selectItem(-5L, true);
        }
    }

    private void addSpecialEvent(Bundle bundle) {
        ScheduleLauncher.createSpecialEvent(this, bundle, 510);
    }

    private RecordFactory.CalendarDate getCurrentAttributes() {
        return attributesForType(getCurrentTypeId());
    }

    private void selectCurrentItem() {
        if (!navigationDrawer.selectItem(currentItem.getId(), true)) {
            navigationDrawer.selectItem(-2L, true);
        }
    }

    /**
     * Returns the cached attributes of the given schedule type.
     */
    private RecordFactory.CalendarDate attributesForType(int type) {
        // Types without their own field, including 1, 5 and 7, share attrsDefault.
        RecordFactory.CalendarDate attributes;
        switch (type) {
            case 2:
                attributes = attrsType2;
                break;
            case 3:
                attributes = attrsType3;
                break;
            case 4:
                attributes = attrsType4;
                break;
            case 6:
                attributes = attrsType6;
                break;
            case 8:
                attributes = attrsType8;
                break;
            default:
                attributes = attrsDefault;
                break;
        }
        return attributes;
    }

    private void selectBrothersItem() {
        if (!navigationDrawer.selectItem(brothersItem.getId(), true)) {
            // The fallback id here depends on cbeEnabled.
            navigationDrawer.selectItem(displayOptions.cbeEnabled ? -9L : -10L, true);
        }
    }

    private AppUtils.Group getSelectedGroup() {
        return dataController.getSelectedGroup();
    }

    final void clearAssignments(RecordFactory.CalendarDate date, boolean clearPrayers, boolean clearChairmanLAMM
            , boolean clearTreasures, boolean clearGems, boolean clearCounselors, boolean clearCongregationBS
            , boolean clearReaderBS, boolean clearStudents10, boolean clearStudents5, boolean clearWeekendPrayer
            , boolean clearChairman, boolean clearReader, boolean clearConductors, boolean clearPublishers
            , List taskCheckBoxes) {
        DatabaseSession db = new DatabaseSession(this, false);
        try {
            db.open();
            if (clearPrayers || clearChairmanLAMM || clearTreasures || clearGems || clearCounselors
                    || clearCongregationBS || clearReaderBS) {
                clearMidweekAssignments(db, date, clearPrayers, clearChairmanLAMM, clearTreasures, clearGems
                        , clearCounselors, clearCongregationBS, clearReaderBS);
            }
            if (clearStudents10 || clearStudents5) {
                clearStudentAssignments(db, date, clearStudents10, clearStudents5);
            }
            if (clearWeekendPrayer || clearChairman || clearReader) {
                clearWeekendAssignments(db, date, clearWeekendPrayer, clearChairman, clearReader);
            }
            if (clearConductors || clearPublishers) {
                clearFieldServiceAssignments(db, date, clearConductors, clearPublishers);
            }
            // Runs even when no box is checked; with no checked boxes it writes nothing. Each
            // category above is called only when one of its flags is set, so no update gets empty
            // ContentValues.
            clearCongregationTasks(db, date, taskCheckBoxes);
            // Each clear method catches its own exceptions, so one failing does not stop the next,
            // and this toast still shows. The catch below covers db.open and the task loop.
            ErrorHandler.showToast(this, 2131755140);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        } finally {
            // The session is closed and the data reloaded whether or not anything failed.
            db.close();
            reloadData();
        }
    }

    private int getCurrentTypeId() {
        // The group id is a long, narrowed to int for the type switch.
        return (int) getSelectedGroup().id;
    }

    private void clearMidweekAssignments(DatabaseSession db, RecordFactory.CalendarDate date, boolean clearPrayers
            , boolean clearChairmanLAMM, boolean clearTreasures, boolean clearGems, boolean clearCounselors
            , boolean clearCongregationBS, boolean clearReaderBS) {
        try {
            ContentValues values = new ContentValues();
            if (clearChairmanLAMM) {
                values.putNull("idChairmanLAMM");
            }
            if (clearCounselors) {
                values.putNull("idCounselor1");
                values.putNull("idCounselor2");
            }
            if (clearCongregationBS) {
                values.putNull("idCongregationBS");
            }
            if (clearReaderBS) {
                values.putNull("idReaderBS");
            }
            if (clearTreasures) {
                values.putNull("idTreasures");
            }
            // Clearing prayers nulls both the opening and the closing prayer.
            if (clearPrayers) {
                values.putNull("idPrayerO");
                values.putNull("idPrayerC");
            }
            if (clearGems) {
                values.putNull("idGems");
            }
            db.updateMidweekMeetings(date, 1, values);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    /**
     * A negative idService means the week has no service record yet. A new one is inserted,
     * flagged dates get 1, and a task assignment row with assignee 0 is added per participant. For
     * example, a task with 3 participants gets 3 rows.
     */
    private long ensureServiceWeek(DatabaseSession db, long idService, RecordFactory.CalendarDate date) {
        if (idService < 0L) {
            idService = db.insertServiceWeek(db.buildServiceWeek(date, date.isFlagged() ? 1 : 0, ""));
            // If the insert fails, no task rows are added and -1 is returned.
            if (idService != -1L) {
                for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
                    for (int participant = 1; participant <= task.participants; participant++) {
                        db.insertTaskAssignment(idService, task.id, task.serviceGroups, 0L);
                    }
                }
            }
        }
        return idService;
    }

    private void clearFieldServiceAssignments(DatabaseSession db, RecordFactory.CalendarDate date
            , boolean clearConductors, boolean clearPublishers) {
        try {
            if (clearConductors) {
                ContentValues values = new ContentValues();
                values.putNull("idConductor");
                db.updateFieldServiceMeetings(date, 1, values);
            }
            // Conductors and publishers live in different tables, so each gets its own
            // ContentValues and update.
            if (clearPublishers) {
                ContentValues values = new ContentValues();
                values.putNull("idPublisher");
                db.updatePublisherAssignments(date, 1, values);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getMenuItemTitle(MenuItem item) {
        // MenuItem.getTooltipText exists from API 26. Older versions look the title up by the
        // negated item id.
        if (Build.VERSION.SDK_INT >= 26) {
            return item.getTooltipText().toString();
        }
        return ScheduleLauncher.getMenuBundle(-item.getItemId(), this).getString("Title");
    }

    private void clearStudentAssignments(DatabaseSession db, RecordFactory.CalendarDate date
            , boolean clearStudents10, boolean clearStudents5) {
        try {
            ContentValues values = new ContentValues();
            values.putNull("idStudent");
            // Holds 10, 5 or both. The caller only comes here with at least one flag set.
            List types = new ArrayList<>();
            if (clearStudents10) {
                types.add(Integer.valueOf(10));
            }
            if (clearStudents5) {
                types.add(Integer.valueOf(5));
            }
            db.updateStudentAssignments(date, 1, types, values);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getFieldServiceTitle(NavigationItems.AssignmentState item) {
        if (item.getId() == -15) {
            return getString(2131755475);
        }
        return item.getTitle();
    }

    private void clearCongregationTasks(DatabaseSession db, RecordFactory.CalendarDate date, List taskCheckBoxes) {
        try {
            for (CheckBox box : (List<CheckBox>) taskCheckBoxes) {
                if (box.isChecked()) {
                    ContentValues values = new ContentValues();
                    values.putNull("idAssigned");
                    // The tag is the Task set in setupTaskCheckBoxes; only checked boxes clear
                    // their task.
                    db.updateCongregationTasks(date, 1, ((CongregationTasksPreference.Task) box.getTag()).id, values);
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getCurrentWeekTitle(NavigationItems.AssignmentState previous, NavigationItems.AssignmentState item) {
        // The fixed current-week id shows a resource title instead of the item's own. The previous
        // item is not read.
        if (item.getId() == -5) {
            return getString(2131755486);
        }
        return item.getTitle();
    }

    private void clearWeekendAssignments(DatabaseSession db, RecordFactory.CalendarDate date
            , boolean clearPrayer, boolean clearChairman, boolean clearReader) {
        try {
            ContentValues values = new ContentValues();
            if (clearChairman) {
                values.putNull("idChairman");
            }
            if (clearReader) {
                values.putNull("idReader");
            }
            // On the weekend only the closing prayer column is cleared.
            if (clearPrayer) {
                values.putNull("idPrayerC");
            }
            db.updateWeekendMeetings(date, 1, values);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getAttendantsTitle(NavigationItems.AssignmentState item) {
        if (item.getId() == -18) {
            return getString(2131755586);
        }
        return item.getTitle();
    }

    private boolean deleteEntry(long id) {
        // Returns false if the removal throws. The session is closed on both paths.
        DatabaseSession db = new DatabaseSession(this, false);
        try {
            db.open();
            return db.removeEntry(id);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
            return false;
        } finally {
            db.close();
        }
    }

    private String getBrothersTitle(NavigationItems.AssignmentState item) {
        if (item.getId() == -9) {
            return getString(2131755595);
        }
        return item.getTitle();
    }

    /**
     * Same contract as deleteEntry, for all assignments of one hall on the date.
     */
    private boolean deleteAssignmentChecked(RecordFactory.CalendarDate date, int hall) {
        DatabaseSession db = new DatabaseSession(this, false);
        try {
            db.open();
            return db.removeHallAssignments(date, hall);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
            return false;
        } finally {
            db.close();
        }
    }

    private SharedPreferences getMeetingPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences("meeting", 0);
    }

    /**
     * Asks for confirmation before deleting the assignments of the week's hall.
     */
    private void showHallPicker() {
        final RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(arguments, "Week");
        final int hall = arguments.getInt("Hall");
        int messageId;
        // Halls 1 and 2 get their own message; any other value uses the general one.
        switch (hall) {
            case 1:
                messageId = 2131755681;
                break;
            case 2:
                messageId = 2131755683;
                break;
            default:
                messageId = 2131755679;
        }

        AppUtils.showConfirmWithResId(this,
                StringUtils.format(this, messageId, date.toDisplayString(this))
                , 2131755644
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads only when the removal reports success.
                        if (deleteAssignmentChecked(date
                                , hall))
                            MainActivity.this.reloadData();
                    }
                });
    }

    private void openGroup(RecordFactory.CalendarDate date, int groupId) {
        switchToGroup(date, groupId, -1, -1);
    }

    private void confirmDeleteEntry(final Bundle bundle) {
        AppUtils.showConfirm(this, getString(2131755424), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As with halls, the list is reloaded only after a successful delete.
                if (MainActivity.this.deleteEntry(bundle.getLong("_id"))) {
                    MainActivity.this.reloadData();
                }
            }
        });
    }

    private void switchToGroup(RecordFactory.CalendarDate date, int groupId, int hall, int midweek) {
        int currentId = getCurrentTypeId();
        // Records the outgoing type, its attributes, the hall and the midweek flag before the
        // switch.
        OptionState state = listenerHolder;
        state.lastChanged = true;
        state.lastDate = attributesForType(currentId);
        state.option = currentId;
        state.hall = hall;
        state.midweek = midweek;
        // attributesForType hands out the cached object itself, so the writes below change the
        // cache. Types 1, 6, -10 and every unlisted type share attrsDefault, so state.lastDate may
        // be the same object being overwritten here.
        RecordFactory.CalendarDate attributes = attributesForType(groupId);
        attributes.year = date.year;
        int index;
        // How much of the date is carried over depends on the group. -10 and unlisted groups take
        // year, month and day; 8, 1, 2 and 3 take year and month; 4 takes the year only. Each
        // group also maps to a fixed selector index.
        switch (groupId) {
            case -10:
                attributes.month = date.month;
                attributes.day = date.day;
                index = 6;
                break;
            case 8:
                attributes.month = date.month;
                index = 2;
                break;
            case 1:
                attributes.month = date.month;
                index = 1;
                break;
            case 2:
                attributes.month = date.month;
                index = 3;
                break;
            case 3:
                attributes.month = date.month;
                index = 4;
                break;
            case 4:
                index = 5;
                break;
            default:
                attributes.month = date.month;
                attributes.day = date.day;
                index = 0;
                break;
        }
        // If the target index is already selected, setSelectedIndex would change nothing, so the
        // list is reloaded in place.
        if (dataController.getSelectedIndex() == index) {
            adapter.reload(false);
        } else {
            dataController.setSelectedIndex(index, true);
            selectPosition(groupId);
        }
    }

    private ExportManager.ExportSession getImportUri() {
        Intent intent = getIntent();
        ExportManager.ExportSession file = null;
        // Null when there is no intent or the intent has no data URI.
        if (intent != null) {
            Uri auri = intent.getData();
            if (auri != null) {
                file = new ExportManager.ExportSession(auri);
            }
        }
        return file;
    }

    private void openScheduleGroup(RecordFactory.CalendarDate date) {
        // Group 6 takes the default branch of switchToGroup: full date, selector index 0.
        openGroup(date, 6);
    }

    private List setupTaskCheckBoxes(View view) {
        final List checkBoxes = new ArrayList<>();
        final CheckBox allTasks = (CheckBox) view.findViewById(2131296464);
        // Without cbeEnabled the task section is hidden (8 is View.GONE) and the returned list is
        // empty. clearCongregationTasks then does nothing.
        if (!displayOptions.cbeEnabled) {
            view.findViewById(2131297062).setVisibility(8);
        } else {
            // keeps the "all tasks" box in step with the single boxes without firing its own listener
            CompoundButton.OnCheckedChangeListener taskListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (!isChecked) {
                        allTasks.setClickable(false);
                        allTasks.setChecked(false);
                        allTasks.setClickable(true);
                    } else if (MainActivity.this.areAllChecked(checkBoxes)) {
                        allTasks.setClickable(false);
                        allTasks.setChecked(true);
                        allTasks.setClickable(true);
                    }
                }
            };
            ViewGroup group = (LinearLayout) view.findViewById(2131297064);
            int marginTop = (int) AppUtils.dpToPx(this, 2.0F);
            int marginStart = (int) AppUtils.dpToPx(this, 8.0F);
            // One params object is shared by all task boxes: wrap_content both ways, 8dp start
            // margin and 2dp top margin.
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(marginStart, marginTop, 0, 0);
            for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
                CheckBox box = new CheckBox(new ContextThemeWrapper(this, 2131821002));
                box.setText(task.name);
                box.setTag(task);
                box.setOnCheckedChangeListener(taskListener);
                box.setLayoutParams(params);
                group.addView(box);
                checkBoxes.add(box);
            }
            allTasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Pushes the state to every task box only when the click came from the user.
                    // Updates made by taskListener clear clickable first, so unchecking one box
                    // unchecks "all tasks" without unchecking the rest.
                    if (allTasks.isClickable()) {
                        for (CheckBox box : (List<CheckBox>) checkBoxes) {
                            box.setChecked(isChecked);
                        }
                    }
                }
            });
            // Runs after the listener is attached and the boxes are added, so every task box
            // starts checked.
            allTasks.setChecked(true);
        }
        return checkBoxes;
    }

    private boolean handleImportIntent() {
        try {
            final Intent i = getIntent();
            // Any import intent counts as handled and returns true, even when it carries no data
            // URI and nothing is imported.
            if (ExportManager.isImportIntent(i)) {
                final ExportManager.ExportSession import_session = getImportUri();
                if (import_session != null) {
                    // importedList is replaced by a fresh list on each import.
                    ImportPreferenceBase.CheckReadyToImport(this
                            , importedList = new ArrayList()
                            , import_session
                            , ImportPreference.getItemsToImportBase()
                            , ImportPreference.GetImportListenerBase(this)
                            , true);
                }
                return true;
            }
        } catch (Exception e) {
            // An exception means false, so the caller proceeds as if no import intent arrived.
            ErrorHandler.handleException(e, this);
        }
        return false;
    }

    private CharSequence getGroupTitle(RecordFactory.CalendarDate date, int groupId) {
        // -10 has no type title, so a fixed string is used.
        if (groupId != -10) {
            return RecordFactory.getTypeTitle(this, date, groupId);
        }
        return getString(2131755650);
    }
}
