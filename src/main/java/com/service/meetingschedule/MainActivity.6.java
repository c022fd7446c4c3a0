package com.service.meetingschedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory.CalendarDate;
import com.service.common.security.SecureActivity;
import app.base.CursorListFragment;
import loader.AsyncLoader;
import model.CursorListAdapter;
import model.DataSource;
import model.GroupSelector;
import model.ScheduleParams;
import settings.SettingsStore;
import utils.ErrorHandler;
import utils.StringUtils;
import java.util.List;

public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationListener, LoaderManager.LoaderCallbacks, CursorListFragment.RowCallbacks, DataSource.DataListener, AppUtils.Reloadable{
    private static final long GROUP_ID=-18;
    private static final long LOADER_ID_LIST=0;
    private DrawerLayout drawerLayout;
    private View rootLayout;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private ScheduleState schedule;

    /**
     * Index bounds into the drawer entry list, filled by the loader and replaced as a whole in
     * onLoadFinished. contactsStart and contactsEnd form a half-open range. hallLimit caps hall
     * selection in HallClickHandler.
     */
    public static class ScheduleState {
        int hallCount;
        int favoritesEnd;
        int firstVisibleRow;
        int firstHallIndex;
        int scrollOffset;
        int rowHeight;
        int contactsStart;
        int contactsEnd;
        int columnCount;
        int rowCount;
        int headerEndIndex;
        int sectionThreeEnd;
        int sectionFourStart;
        int sectionFourEnd;
        int favoritesStart;
        int recentStart;
        int recentEnd;
        int listStart;
        int listEnd;
        int hallLimit;

        List entries;
    }

    private ScheduleParams.AssignmentState currentItem;
    private ScheduleParams.AssignmentState currentWeek;
    private ScheduleParams.AssignmentState brothersItem;
    private ScheduleParams.AssignmentState fieldServiceItem;
    private ScheduleParams.AssignmentState attendantsItem;
    private CalendarDate attrsType6, attrsDefault;
    private ActivityHelper.ScheduleArgs displayOptions;
    private final OptionState listenerHolder = new OptionState();
    private boolean dataReady = false;
    private ListSettings adapter;
    private GroupSelector dataController;
    private SettingsStore actionMenu;
    private NavigationDrawerFragment navigationDrawer;
    private MenuItem firstMenuItem;
    private MenuItem filterItem, assignmentItem, consoleItem, printItem;
    private MenuItem editTitleItem, editTitleItemAlt, helpItem,aboutItem,deleteItem;
    private MenuItem monthMenuItem,exportItem;
    private MenuItem sendItem;
    private MenuItem helpItem2;
    private int contextPosition = -1;
    private Bundle arguments;

    /**
     * Returns false and reloads nothing when the item has the same id as the current brothers
     * item. Otherwise the item's state is loaded from the meeting preferences before it reaches
     * the adapter. A null brothersItem counts as a change.
     */
    private boolean selectWeek(ScheduleParams.AssignmentState item) {
        if (brothersItem != null && brothersItem.getId() == item.getId()) {
            return false;
        } else {
            brothersItem = item;
            SharedPreferences preferences = this.getMeetingPreferences();
            brothersItem.load(preferences);
            adapter.setWeekendItems(currentItem, brothersItem);
            return true;
        }
    }

    private void requestPermissions() {
        // The flag is true only when the current week type is -11. 525 is passed as the request
        // code.
        ActivityHelper.requestPermission(this, currentWeek.getId() == -11, 525);
    }

    private void selectDrawerWeek(ScheduleParams.AssignmentState item, boolean forceRefresh) {
        // Handle brothers drawer type selection (-8 to -5)
        if (item.getId() != this.brothersItem.getId()) {
            this.showItemMessage(item);
            this.navigationDrawer.setChecked(this.brothersItem.getId(), false);
            this.selectSecondaryItem(item, forceRefresh);
        }
    }

    private Cursor queryPublisherCursor(DatabaseSession db, Bundle bundle, Boolean sortOrderType) {
        // The same -2000 value goes to both the sort-order builder and the query.
        return db.queryPublishers(MeetingListFragment.buildSortOrder(this, 8, true, -2000, false, MeetingListFragment.ListType.Publishers, sortOrderType), null, -2L, -2000, false, bundle);
    }

    private void setTooltipIfSupported(MenuItem menuItem, String title) {
        // On older versions the tooltip is skipped, since MenuItem.setTooltipText was added in API
        // 26.
        if (Build.VERSION.SDK_INT >= 26) {  // 26 is API level for Android 8.0
            menuItem.setTooltipText(title);  // Set the tooltip text
        }
    }

    /**
     * The helpers run in this fixed order on one open session, each only when at least one of its
     * flags is set. assignCongregationTasks always runs. An exception skips the remaining steps
     * and the success message. The finally block still closes the session and reloads, so the
     * screen shows whatever was written before the failure.
     */
    final void loadScheduleData(CalendarDate meetingDate, boolean assignStudents, boolean fillAssistants, boolean fillSchoolOverseer, boolean fillReader, boolean fillMic1, boolean fillMic2, boolean fillMic3, boolean assignSlip, boolean clearSlip, boolean fillWTReader, boolean assignActivityTasks, boolean clearActivityTasks, boolean clearAllTasks, boolean updateDuties, List excludePublishers) {
        DatabaseSession db = new DatabaseSession(this, false);

        try {
            db.open();

            if (assignStudents || fillAssistants || fillSchoolOverseer || fillReader || fillMic1 || fillMic2 || fillMic3) {
                this.autoFillAssignments(db, meetingDate, assignStudents, fillAssistants, fillSchoolOverseer, fillReader, fillMic1, fillMic2, fillMic3);
            }

            if (assignSlip || clearSlip) {
                this.fillMissingStudents(db, meetingDate, assignSlip, clearSlip);
            }

            if (fillWTReader || assignActivityTasks || clearActivityTasks) {
                this.fillMissingAssignments(db, meetingDate, fillWTReader, assignActivityTasks, clearActivityTasks);
            }

            if (clearAllTasks || updateDuties) {
                this.assignConductors(db, meetingDate, clearAllTasks, updateDuties);
            }

            this.assignCongregationTasks(db, meetingDate, excludePublishers);
            ErrorHandler.showMessage(this, 2131755140);
        } catch (Exception exc) {
            ErrorHandler.showError(exc, this);
        } finally {
            db.close();
            this.reloadData();
        }
    }

    private void selectDrawerItem(int position) {
        // Cancel if no item is selected
        if (position != ListView.INVALID_POSITION) {
            this.navigationDrawer.selectPosition(position, true);
            this.switchPeriod(this.navigationDrawer.getItemAt(position), false);
        }
    }

    /**
     * Returns the bundle read from menuInfo, or null, in which case the menu is left untouched.
     * Action entries use small positive item ids. Person entries use the negated person id as the
     * item id and the favourite value as the group id. For example, student 42 becomes item -42.
     * An entry is skipped when its id is 0 or equals assistantIdToExclude, so passing 0L excludes
     * nobody extra.
     */
    public static Bundle buildPublisherMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, long assistantIdToExclude) {
        Bundle bundle = ActivityHelper.getAssignmentBundleFromMenu(menuInfo, context);

        if (bundle != null) {
            menu.setHeaderTitle(new CalendarDate(bundle).format(context));
            int assignmentType = bundle.getInt("Assignment");

            // A negative Assignment gets a single action. It is 12 when no special event is
            // attached (idSpecialEvent is 0), otherwise 11.
            if (assignmentType < 0) {
                if (bundle.getLong("idSpecialEvent") == 0L) {
                    menu.add(0, 12, 0, context.getString(2131755256, context.getString(2131755424).toLowerCase()));
                } else {
                    menu.add(0, 11, 0, context.getString(2131755258, context.getString(2131755472).toLowerCase()));
                }
            } else {
                menu.add(0, 11, 0, context.getString(2131755258, context.getString(2131755424).toLowerCase()));
                menu.add(0, 15, 0, context.getString(2131755268));
                long studentId = bundle.getLong("idStudent");
                long assistantId = bundle.getLong("idAssistant");
                int studentFavorite = bundle.getInt("StudentFavorite");
                int assistantFavorite = bundle.getInt("AssistantFavorite");

                if (studentId != 0L && studentId != assistantIdToExclude) {
                    menu.add(studentFavorite, (int) (-studentId), 0, bundle.getString("StudentName"));
                }

                if (assistantId != 0L && assistantId != assistantIdToExclude) {
                    menu.add(assistantFavorite, (int) (-assistantId), 0, bundle.getString("AssistantName"));
                }
            }
        }

        return bundle;
    }

    /**
     * Page types 0 to 3 each show their own subset of items. Any other value hides all of them and
     * sets an empty title. Null items are skipped, so this can run before the fields are assigned.
     */
    private void updateMenuItems(int pageType) {
        boolean dataMode = false;
        boolean enable = false;
        boolean enableMonthAndExport = false;
        String editTitle = "";

        switch (pageType) {
            case 0:
                enable = true;
                editTitle = StringUtils.join(this, 2131755790, 2131755486);
                break;
            case 1:
                dataMode = true;
                editTitle = StringUtils.join(this, 2131755790, 2131755595);
                break;
            case 2:
                enableMonthAndExport = true;
                editTitle = StringUtils.join(this, 2131755790, 2131755475);
                break;
            case 3:
                editTitle = StringUtils.join(this, 2131755790, 2131755586);
                break;
        }

        if (assignmentItem != null) {
            assignmentItem.setVisible(enable);
        }
        if (consoleItem != null) {
            consoleItem.setVisible(dataMode);
        }
        if (printItem != null) {
            printItem.setVisible(enableMonthAndExport);
        }
        if (filterItem != null) {
            filterItem.setVisible(enableMonthAndExport);
        }
        if (deleteItem != null) {
            deleteItem.setVisible(enableMonthAndExport);
        }
        if (monthMenuItem != null) {
            monthMenuItem.setVisible(enableMonthAndExport);
        }
        if (exportItem != null) {
            exportItem.setVisible(enableMonthAndExport);
        }
        if (sendItem != null) {
            sendItem.setVisible(enableMonthAndExport);
        }
        if (helpItem != null) {
            helpItem.setVisible(enable);
        }
        if (aboutItem != null) {
            aboutItem.setVisible(enable);
        }
        if (editTitleItem != null) {
            editTitleItem.setTitle(editTitle);
        }
        if (editTitleItemAlt != null) {
            editTitleItemAlt.setTitle(editTitle);
        }
    }

    /**
     * Acts only in mode 0. In the special group the hall offset comes from the tapped view:
     * HallRight 2, HallLeft 1, anything else 0. Otherwise the offset comes from the bundle's Hall
     * value. The offset is added to firstHallIndex and selected only while below hallLimit - 1.
     * For example, firstHallIndex 5 plus HallRight gives 7, and with hallLimit 8 no selection is
     * made.
     */
    public void HallClickHandler(View view) {
        if (adapter.getMode() == 0) {
            Bundle bundle = this.adapter.getPageBundle(view);
            int adjustment;
            int previousId = -1;

            if (isSpecialGroup()) {
                // getPosition returns -1 when -4 is not in the drawer. In that case nothing is
                // switched and previousId stays -1.
                int position = this.navigationDrawer.getPosition(-4L);
                if (position != -1) {
                    previousId = this.currentItem.getId();
                    this.selectDrawerItem(position);
                }

                if (view.getId() == R.id.HallRight) {
                    adjustment = 2;
                } else if (view.getId() == R.id.HallLeft) {
                    adjustment = 1;
                } else {
                    adjustment = 0;
                }
            } else {
                adjustment = bundle.getInt("Hall");
            }

            // Read before selectItemAt runs, so applyAttributesToType receives the id as it was at
            // the click.
            int brothersId = this.brothersItem.getId();
            adjustment += this.schedule.firstHallIndex;
            if (adjustment < this.schedule.hallLimit - 1) {
                this.selectItemAt(adjustment);
            }

            this.applyAttributesToType(new CalendarDate(bundle, "Week"), 6, brothersId, previousId);
        }

    }

    /**
     * Modes 1 and 3 use the row date with type 1. Mode 2 normalizes the date, then uses type 6.
     * Other modes use the Week date, with type 1 in draft mode and 6 otherwise.
     */
    public void HeaderClickHandler(View v) {
        Bundle bundle = this.adapter.getPageBundle(v);
        int state = this.adapter.getMode();
        if (state != 1 && state != 3) {
            if (state == 2) {
                CalendarDate meetingDate = new CalendarDate(bundle);
                meetingDate.normalize();
                this.applyAttributesDefault(meetingDate, 6);
            } else if (this.isDraftEnabled()) {
                this.applyAttributesDefault(new CalendarDate(bundle, "Week"), 1);
            } else {
                this.applyAttributesDefault(new CalendarDate(bundle, "Week"), 6);
            }
        } else {
            this.applyAttributesDefault(new CalendarDate(bundle), 1);
        }
    }

    @Override
    public void onRowClick(Cursor cursor, View view, int position, boolean longClick) {
        int state = this.adapter.getMode();
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state == 3) {
                        Bundle bundle = AppUtils.cursorToBundle(cursor);
                        this.openAssignmentEditor(bundle);
                    }
                } else {
                    Bundle bundle = AppUtils.cursorToBundle(cursor);
                    this.openEventEditor(bundle);
                }
            } else {
                Bundle bundle;

                // For week types -11 and -10 the row _id is a speaker id. If no speaker bundle is
                // found, a bundle holding only the row's date is built so the editor still opens.
                int typeId = this.currentWeek.getId();
                if (typeId == -11 || typeId == -10) {
                    long speakerId = cursor.getLong(cursor.getColumnIndex("_id"));
                    bundle = ActivityHelper.loadSpeakerBundle(speakerId, this);
                    if (bundle == null) {
                        bundle = new Bundle();
                        CalendarDate meetingDate = new CalendarDate(cursor);
                        meetingDate.writeTo(bundle);
                    }
                } else {
                    bundle = AppUtils.cursorToBundle(cursor);
                }

                this.openAssignmentEditor2(bundle);
            }
        } else {
            // Mode 0 checks in this order: special group opens the event, a header row applies
            // week defaults, draft mode applies brother attributes, and anything else opens the
            // assignment.
            Bundle bundle = AppUtils.cursorToBundle(cursor);
            if (this.isSpecialGroup()) {
                this.openEventFromBundle(bundle);
            } else if (CursorListAdapter.isHeaderId(bundle.getLong("_id"))) {
                if (this.isDraftEnabled()) {
                    this.applyAttributesDefault(new CalendarDate(bundle, "Week"), 1);
                } else {
                    this.applyAttributesDefault(new CalendarDate(bundle, "Week"), 6);
                }
            } else if (this.isDraftEnabled()) {
                this.applyBrotherAttributes(new CalendarDate(bundle, "Week"));
            } else {
                this.openAssignmentFromBundle(bundle);
            }
        }

    }

    @Override
    public void onCancelled() {
        this.adapter.setBusy(false);
    }

    @Override
    public void onLoaderReset(AsyncLoader loader) {
        // schedule is null until the first load finishes. Only the entry list is emptied, so the
        // index fields stay readable.
        if (schedule != null) {
            this.schedule.entries.clear();
        }
    }

    public void onLoadFinished(final AsyncLoader loader, ScheduleState updatedList) {
        // Only the list loader rebuilds the drawer; results from any other loader id are ignored.
        if (loader.getId() == LOADER_ID_LIST) {
            this.schedule = updatedList;
            DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);
            this.navigationDrawer.clearItems();
            this.navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, this.schedule.entries);
            this.navigationDrawer.selectPosition(0, false);
            this.navigationDrawer.updateHeader(this.schedule.headerEndIndex, this.dataReady);
            this.updateWeekTypeDisplay(this.adapter.getMode(), false);
            boolean updateScreen = false;
            long type=0;
            boolean updateSubtitle = false;
            boolean updateEventTitle = false;
            boolean updateGroups = false;
            long[] ids;
            // With no saved drawer state, every group gets its default selection. After a restore,
            // a group gets a default only when none of its ids is checked, so restored choices
            // survive. The groups are -2..-4, -5..-8, -9..-11, -15..-17 and GROUP_ID.
            if (this.navigationDrawer.getSavedState() == null) {
                this.selectStudentsItem();
                this.selectBrothersItem();
                this.selectHallItem();
                this.selectSpecialItem();
                this.selectGroupItem();
            } else {
                if (!this.navigationDrawer.isChecked(-2L) && !this.navigationDrawer.isChecked(-3L) && !this.navigationDrawer.isChecked(-4L)) {
                    this.selectStudentsItem();
                }

                if (!this.navigationDrawer.isChecked(-5L) && !this.navigationDrawer.isChecked(-6L) && !this.navigationDrawer.isChecked(-7L) && !this.navigationDrawer.isChecked(-8L)) {
                    this.selectBrothersItem();
                }

                if (!this.navigationDrawer.isChecked(-9L) && !this.navigationDrawer.isChecked(-10L) && !this.navigationDrawer.isChecked(-11L)) {
                    this.selectHallItem();
                }

                if (!this.navigationDrawer.isChecked(-15L) && !this.navigationDrawer.isChecked(-16L) && !this.navigationDrawer.isChecked(-17L)) {
                    this.selectSpecialItem();
                }
                if (!this.navigationDrawer.isChecked(GROUP_ID)) {
                    this.selectGroupItem();
                }
            }

            // Each checked id is applied once with the refresh flag false, and the flags below
            // record which adapter sections changed. That way each section is refreshed at most
            // once after the loop, not once per id. Ids outside these groups match no case and are
            // ignored.
            ids = this.navigationDrawer.getCheckedIds();
            int value;
            long[] tmp1 = ids;
            int len = ids.length;
            for(int i = 0; i < len; ++i) {
                type =  tmp1[i];
                value = (int)type;
                switch (value) {
                    case -11:
                    case -10:
                    case -9:
                        this.applyWeekendSelection(this.navigationDrawer.getItemById(type), false);
                        updateScreen = true;
                        break;
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                        this.selectSecondaryItem(this.navigationDrawer.getItemById(type), false);
                        updateSubtitle = true;
                        break;
                    case -4:
                    case -3:
                    case -2:
                        this.changeSecondaryItem(this.navigationDrawer.getItemById(type), false);
                        updateSubtitle = true;
                        break;
                    case -17:
                    case -16:
                    case -15:
                        this.selectPrimaryItem(this.navigationDrawer.getItemById(type), false);
                        updateEventTitle = true;
                        break;
                    case -18:
                        this.showWeekendMessage(this.navigationDrawer.getItemById(type), false);
                        updateGroups = true;
                        break;
                }
            }

            if (updateSubtitle) {
                this.adapter.refreshAssignments();
            }
            if (updateScreen) {
                this.adapter.refreshHalls();
            }
            if (updateEventTitle) {
                this.adapter.refreshSpecialEvents();
            }
            if (updateGroups) {
                this.adapter.refreshGroups();
            }

            Resources res = this.getResources();
            // Runs only where the tablet_two_pane resource is true. getSupportActionBar returns
            // null when the theme has no action bar.
            if (res.getBoolean(R.bool.tablet_two_pane)) {
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.z(false);
                    actionBar.D(false);
                }
            }
        }

    }

    @Override
    public void onDataReady() {
        this.dataReady = true;
        if (this.schedule != null) {
            this.navigationDrawer.updateHeader(this.schedule.headerEndIndex, true);
            this.navigationDrawer.refresh();
        }
    }

    @Override
    public AsyncLoader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every loader built here is a MenuLoader over
        // displayOptions.
        return new MenuLoader(this, this.displayOptions);
    }

    @Override
    public void onDrawerItemSelected(ScheduleParams.AssignmentState item) {
        switch (item.getId()) {
            case -23:
                this.navigationDrawer.setChecked(item.getId(), false);
                this.showVisibleTabsDialog();
                break;
            case -22:
                this.navigationDrawer.setChecked(item.getId(), false);
                AppUtils.openSettings(this);
                break;
            case -21:
                this.navigationDrawer.setChecked(item.getId(), false);
                this.startImport();
                break;
            case -20:
                this.navigationDrawer.setChecked(item.getId(), false);
                AppUtils.requestInAppReviewOrStore(this);
                break;
            case -18:
                this.switchSecondPeriod(item, true);
                break;
            case -17:
            case -16:
            case -15:
                this.changePrimaryItem(item, true);
                break;
            case -11:
                // Switching to -11 from -10 first applies the stored default attributes with type
                // 1.
                if (this.getCurrentTypeId() == -10) {
                    this.applyAttributesDefault(this.attrsDefault, 1);
                }
                this.switchWeekend(item, true);
                break;
            case -10:
            case -9:
                this.switchWeekend(item, true);
                break;
            case -8:
            case -7:
            case -6:
            case -5:
                this.selectDrawerWeek(item, true);
                break;
            case -4:
            case -3:
            case -2:
                this.switchPeriod(item, true);
                break;
            default:
                int position = this.navigationDrawer.getSelectedPosition();
                this.navigationDrawer.selectPosition(position, false);
                // contactsStart to contactsEnd is a half-open range: positions in it open a
                // contact, every other position opens a publisher. Both calls pass 510.
                if (this.schedule.contactsStart <= position && position < this.schedule.contactsEnd) {
                    ActivityHelper.openContact(this, item.getId(), item.getTitle(), 1, 510);
                } else {
                    ActivityHelper.openPublisher(this, item.getId(), item.getTitle(), 1, 510);
                }
        }
    }

    @Override
    public void onReload() {
        this.restartDataLoader();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try {

            AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
            this.contextPosition = info.position;
            final int currentMode = this.adapter.getMode();
            Bundle bundle;
            int weekType;
            switch (currentMode) {
                case 0:
                    // Header rows in mode 0 get no context menu.
                    if (CursorListAdapter.isHeaderItem(menuInfo)) {
                        return;
                    }
                    if (this.isSpecialGroup()) {
                        this.arguments = this.adapter.getBundleAt(this.contextPosition);
                        if (this.arguments != null) {
                            CalendarDate date = new CalendarDate(this.arguments, "Week");
                            menu.setHeaderTitle(date.format(this));
                            weekType = this.arguments.getInt("WeekType");
                            if (DatabaseSession.isEditableWeek(weekType, date)) {
                                menu.add(0, 11, 0, this.getString(2131755258, this.getString(2131755790).toLowerCase()));
                            }
                            this.addFilteredMenuItem(menu, this.arguments, "idChairmanLAMM", "ChairmanLAMMName", "ChairmanLAMMFavorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idPrayerO", "PrayerName_O", "PrayerFavorite_O");
                            this.addFilteredMenuItem(menu, this.arguments, "idTreasures", "TreasuresName", "TreasuresFavorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idGems", "GemsName", "GemsFavorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idCounselor1", "Counselor1Name", "Counselor1Favorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idCounselor2", "Counselor2Name", "Counselor2Favorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idLiving1", "Living1Name", "Living1Favorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idLiving2", "Living2Name", "Living2Favorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idLiving3", "Living3Name", "Living3Favorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idCongregationBS", "CongregationBSName", "CongregationBSFavorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idReaderBS", "ReaderBSName", "ReaderBSFavorite");
                            this.addFilteredMenuItem(menu, this.arguments, "idPrayerC", "PrayerName_C", "PrayerFavorite_C");
                            if (weekType > 0) {
                                // A WeekType above 0 marks a special-event week. Its entry uses
                                // the negated idSpecialEvent as the item id, in group 2.
                                menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 3, ScheduleFormatter.getWeekTypeName(this, weekType));
                            }
                        }
                    } else if (this.isDraftEnabled()) {
                        bundle = this.adapter.getBundleAt(this.contextPosition);
                        this.arguments = bundle;
                        if (this.arguments != null) {
                            CalendarDate classDate = new CalendarDate(this.arguments, "Week");
                            // Here weekType holds the Hall value, which is used as the hall number
                            // for the query.
                            weekType = this.arguments.getInt("Hall");
                            menu.setHeaderTitle(classDate.format(this));
                            menu.add(0, 16, 0, this.getString(2131755527));
                            DatabaseSession db = new DatabaseSession(this, true);
                            Cursor cursor = null;
                            // The cursor and the session are closed in finally even when the query
                            // fails. Option 13 is still added afterwards.
                            try {
                                db.open();
                                cursor = db.queryHallAssignments(classDate, weekType);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int idCol = cursor.getColumnIndex("idStudent");
                                    int nameCol = cursor.getColumnIndex("StudentName");
                                    int favCol = cursor.getColumnIndex("StudentFavorite");
                                    int idCol2 = cursor.getColumnIndex("idAssistant");
                                    int nameCol2 = cursor.getColumnIndex("AssistantName");
                                    int favCol2 = cursor.getColumnIndex("AssistantFavorite");

                                    do {
                                        if (!cursor.isNull(idCol)) {
                                            menu.add(cursor.getInt(favCol), -cursor.getInt(idCol), 0, cursor.getString(nameCol));
                                        }

                                        if (!cursor.isNull(idCol2)) {
                                            menu.add(cursor.getInt(favCol2), -cursor.getInt(idCol2), 0, cursor.getString(nameCol2));
                                        }
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception exc) {
                                ErrorHandler.showError(exc, this);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }

                                db.close();
                            }

                            menu.add(0, 13, 0, this.getString(2131755256, this.getString(2131755443)));
                        }
                    } else {
                        this.arguments = buildPublisherMenu(this, menu, menuInfo, 0L);
                    }
                    break;
                case 1:
                    bundle = this.adapter.getBundleAt(this.contextPosition);
                    this.arguments = bundle;
                    if (this.arguments != null) {
                        menu.setHeaderTitle((new CalendarDate(this.arguments)).format(this));
                        menu.add(0, 11, 0, this.getString(2131755258, this.getString(2131755424).toLowerCase()));
                        menu.add(0, 15, 0, this.getString(2131755268));

                        long talkId = this.arguments.getLong("idTalk");
                        if (talkId != 0L) {
                            // The talk entry uses the negated talk Number as its group id and the
                            // negated talk id as its item id. The talk Title becomes its tooltip.
                            MenuItem mItem = menu.add(-this.arguments.getInt("Number"), (int) (-talkId), 0, StringUtils.format(this.getString(2131755775), String.valueOf(this.arguments.getInt("Number"))));
                            this.setTooltipIfSupported(mItem, this.arguments.getString("Title"));
                        }
                        this.addMenuItemIfAbsent(menu, this.arguments, "idStudent", "StudentName", "StudentFavorite", 1);
                        this.addMenuItemIfAbsent(menu, this.arguments, "idSymposium", "SymposiumName", "SymposiumFavorite", 1);
                        this.addFilteredMenuItem(menu, this.arguments, "idChairman", "ChairmanName", "ChairmanFavorite");
                        this.addFilteredMenuItem(menu, this.arguments, "idReader", "ReaderName", "ReaderFavorite");
                        this.addFilteredMenuItem(menu, this.arguments, "idPrayerC", "PrayerName_C", "PrayerFavorite_C");
                        weekType = this.arguments.getInt("WeekType");
                        if (weekType > 0) {
                            menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 3, ScheduleFormatter.getWeekTypeName(this, weekType));
                        }
                    }
                    break;
                case 2:
                    this.arguments = this.adapter.getBundleAt(this.contextPosition);
                    if (this.arguments != null) {
                        menu.setHeaderTitle(new CalendarDate(this.arguments).format(this));
                        menu.add(0, 11, 0, this.getString(2131755258, this.getString(2131755799).toLowerCase()));
                        long id = this.arguments.getLong("idConductor");
                        if (id != 0L) {
                            menu.add(this.arguments.getInt("ConductorFavorite"), (int) (-id), 0, this.arguments.getString("ConductorName"));
                        }
                        ActivityHelper.addPublisherMenuItems(this, menu, this.arguments.getString("PublisherListIds"));
                    }
                    break;
                case 3:
                    this.arguments = this.adapter.getBundleAt(this.contextPosition);
                    if (this.arguments != null) {
                        menu.setHeaderTitle(new CalendarDate(this.arguments).format(this));
                        weekType = this.arguments.getInt("WeekType");
                        // Read-only week types get neither the edit action nor the attendant
                        // entries. The special-event entry is still added.
                        if (!DatabaseSession.isReadOnlyWeek(weekType)) {
                            menu.add(0, 11, 0, this.getString(2131755258, this.getString(2131755589).toLowerCase()));
                            ActivityHelper.addPublisherMenuItems(this, menu, this.arguments.getString("AttendantListIds"));
                        }
                        if (weekType > 0) {
                            // Order 100, unlike the order 0 used elsewhere, places this entry
                            // after the other items in the menu.
                            menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 100, ScheduleFormatter.getWeekTypeName(this, weekType));
                        }
                    }
                    break;
            }
        } catch (Exception exc) {
            ErrorHandler.showError(exc, this);
        }
    }

}
