package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.apache.fab.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.security.SecurityActivity;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.base.CursorListFragment;
import loader.AsyncLoader;
import schedule.GroupSelector;
import schedule.PagerAdapterBase;
import schedule.ScheduleList;
import schedule.ScheduleParams;
import settings.SettingsStore;
import utils.StringUtils;
import java.util.List;

public class MainActivity extends SecurityActivity implements NavigationDrawerFragment.DrawerCallbacks, androidx.loader.app.a_2.a_3, CursorListFragment.RowCallbacks, ScheduleList.DataListener,
        AppUtils.Reloadable {
    /**
     * These keys are stored in SharedPreferences; changing a value orphans settings already saved
     * under the old one.
     */
    private static final String PREF_KEY_SORT = "sortASC";
    private static final String PRE_KEY_WEEK_OPTION = "GroupBy";
    private static final String PRE_KEY_LAST_TAB = "LastTab";
    private static final String PRE_KEY_SORT_MENU = "IdMenuSort";
    private static final String PREF_NAME_WEEK = "Weekend";
    private static final String PREF_NAME_MIDWEEK = "Midweek";
    private static final String PREF_NAME_FIELD_SERVICE = "FieldService";
    private static final int PREF_ACTION_CODE_HALL = 13;
    private static final int PREF_ACTION_CODE_WEEK_END_ID = 11;
    private static final int PREF_ACTION_CODE_WEEK_END_NONE = 15;
    private static final int PREF_ACTION_CODE_WEEK_END_DELETE = 12;
    private static final int PREF_ACTION_CODE_FIELD_SERVICE_NONE = 16;
    private static final int ACTIVITY_SHOW_STUDENTS = 510;
    private static final int ACTIVITY_SHOW_WEEK_END = 9243;
    private static final int PREF_ID_WEEK = -9;
    private static final int PREF_ID_WEEK_END = -10;
    private static final int PREF_ID_WEEK_END_DELETE = -11;
    private static final int PREF_ID_MIDWEEK = -2;
    private static final int PREF_ID_HALL = -5;
    private static final int PREF_ID_HALL2 = -6;
    private static final int PREF_ID_HALL3 = -7;
    private static final int PREF_ID_HALL4 = -8;
    private static final int PREF_ID_MIDWEEK_DELETE = -3;
    private static final int PREF_ID_MIDWEEK_NONE = -4;
    private static final int PREF_ID_ATTEND = -18;
    private static final int PREF_ID_FIELD_SERVICE = -15;
    private static final int PREF_ID_FIELD_SERVICE_DELETE = -16;
    private static final int PREF_ID_FIELD_SERVICE_NONE = -17;
    private static final int ACTIVITY_REQUEST_MARK_AS_RATED = 207;
    private static final int ACTIVITY_IMPORT_ATTRIBUTES = 2874;
    private static final int ACTIVITY_CONFIRM_DELETE = 8501;
    /**
     * Bundle keys; onCreate reads back exactly what onSaveInstanceState writes under them.
     */
    private static final String KEY_LAST_MENU_ID = "lastIdMenu";
    private static final String KEY_LAST_POSITION = "lastPosition";
    private static final String KEY_LAST_WEEKLY = "Weekly";
    private static final String KEY_LAST_MONTH = "Month";
    private static final String KEY_LAST_BIMONTHLY = "Bimonthly";
    private static final String KEY_LAST_QUARTERLY = "Quartely";
    private static final String KEY_LAST_BIANUAL = "Bianual";
    private static final String KEY_LAST_YEAR = "Year";
    /**
     * These equal the page indices passed to addPage and returned by getCurrentPosition.
     */
    private static final int DISPLAY_MIDWEEK = 0;
    private static final int DISPLAY_WEEKEND = 1;
    private static final int DISPLAY_FIELD_SERVICE = 2;
    private static final int DISPLAY_ATTENDANTS = 3;
    private static final int DOWNLOAD_SPEAKERS = 8502;
    protected FloatingActionButton floatingButton;
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment navigationDrawer;
    private ListSettings adapter;
    private List importedList;
    private GroupSelector dataController;
    private androidx.loader.app.a_2.a_3 loaderCallbacks;
    private SettingsStore actionMenu;
    private MenuItem groupItem;
    private MenuItem firstMenuItem;
    /**
     * Boxed, with a default of true; onCreate overwrites it from the PREF_KEY_SORT preference.
     */
    private Boolean sortAscending = true;
    private int sortMenuId = 6;
    private boolean groupBy = false;
    private final OptionState listenerHolder = new OptionState();
    private boolean dataReady = false;
    private MenuItem filterItem;
    private ScheduleState schedule;
    private ScheduleParams.AssignmentState currentItem;
    private ScheduleParams.AssignmentState brothersItem;
    private ScheduleParams.AssignmentState currentWeek;
    private ScheduleParams.AssignmentState fieldServiceItem;
    private ScheduleParams.AssignmentState attendantsItem;
    private RecordFactory.CalendarDate attrsType6;
    private RecordFactory.CalendarDate attrsDefault;
    private RecordFactory.CalendarDate attrsType8;
    private RecordFactory.CalendarDate attrsType2;
    private RecordFactory.CalendarDate attrsType3;
    private RecordFactory.CalendarDate attrsType4;

    private View contentView;

    private ActivityHelper.ProfileFlags displayOptions;
    private MenuItem assignmentItem;
    private MenuItem consoleItem;
    private MenuItem printItem;
    private MenuItem editTitleItem;
    private MenuItem editTitleItemAlt;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem deleteItem;
    private MenuItem monthMenuItem;
    private MenuItem exportItem;
    private MenuItem sendItem;
    private MenuItem sortSubMenuItem;

    private MenuItem helpItem2;
    private Bundle arguments;
    /**
     * -1 marks no menu id or position; both survive recreation through the saved state.
     */
    private int lastMenuId = -1;
    private int contextPosition = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A restart request from the child wins over any request code: its result is handed on to
        // this activity's caller before restarting, and the switch below is skipped.
        if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            setResult(resultCode, data);
            restartActivity();
        } else
            //noinspection ConstantConditions
            switch (requestCode) {
                // Request 0 reloads everything whatever the result code.
                case 0:
                    reloadAll(true);
                    break;
                case ACTIVITY_SHOW_STUDENTS:
                    if (resultCode == Activity.RESULT_OK) {
                        reloadData();
                    }
                    break;
                case 515:
                    if (resultCode == Activity.RESULT_OK) {
                        clearAndReload();
                    }
                    break;
                case 525:
                    if (resultCode == Activity.RESULT_OK) {
                        resetData();
                    }
                    break;
                case 535:
                    if (resultCode == Activity.RESULT_OK) {
                        clearAndReloadAll();
                    }
                    break;
                // Rating is recorded however the rating screen was left.
                case ACTIVITY_REQUEST_MARK_AS_RATED:
                    AppUtils.markRatedIfUsedLongEnough(this);
                    break;
                case ACTIVITY_SHOW_WEEK_END:
                    AppUtils.reloadOnResult(this, resultCode);
                    break;
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item ids are read per page: the same id means a different action on the midweek,
        // weekend, field service and attendants pages. Ids a page does not handle fall through to
        // handleMenuItem and still return true. Only an unknown page position returns false.
        int pos = adapter.getCurrentPosition();

        switch (pos) {
            case DISPLAY_MIDWEEK:
                switch (item.getItemId()) {
                    case PREF_ACTION_CODE_WEEK_END_NONE:
                        AssignmentDetailSave.openDetail(this, arguments);
                        return true;
                    case PREF_ACTION_CODE_WEEK_END_DELETE:
                        confirmDeleteSpecialEvent(arguments);
                        return true;
                    case PREF_ACTION_CODE_WEEK_END_ID:
                        if (isSpecialGroup()) {
                            openEventFromBundle(arguments);
                        } else {
                            openAssignmentFromBundle(arguments);
                        }
                        return true;
                    case PREF_ACTION_CODE_FIELD_SERVICE_NONE:
                        requestAction(item.getItemId());
                        return true;
                    case PREF_ACTION_CODE_HALL:
                        showHallPicker();
                        return true;
                }
                break;
            case DISPLAY_WEEKEND:
                if (item.getItemId() == PREF_ACTION_CODE_WEEK_END_ID) {
                    openAssignmentEditor2(arguments);
                    return true;
                } else {
                    switch (item.getItemId()) {
                        case PREF_ACTION_CODE_WEEK_END_NONE:
                            WeekendAssignmentDetailSave.openDetail(this, arguments);
                            return true;
                    }
                }
                break;
            case DISPLAY_FIELD_SERVICE:
                if (item.getItemId() == PREF_ACTION_CODE_WEEK_END_ID) {
                    openAssignmentEditor(arguments);
                    return true;
                }
                break;
            case DISPLAY_ATTENDANTS:
                if (item.getItemId() == PREF_ACTION_CODE_WEEK_END_ID) {
                    openEventEditor(arguments);
                    return true;
                }
                break;
            default:
                return false;
        }
        handleMenuItem(item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getMeetingPreferences();

        loadDisplayOptions(pref);

        ActivityHelper.ProfileFlags currentOptions = displayOptions;

        // This count must match the addPage conditions further down. cbeEnabled counts twice, once
        // for the weekend page (shared with ptcEnabled) and once for the attendants page. For
        // example, lmmo and cbe on with so off gives 3 pages.
        int pageCount = 0;
        if (currentOptions.lmmoEnabled) pageCount++;
        if (currentOptions.cbeEnabled || currentOptions.ptcEnabled) pageCount++;
        if (currentOptions.soEnabled) pageCount++;
        if (currentOptions.cbeEnabled) pageCount++;

        AppUtils.setupToolbarTitleById(this, 2131492904, R.string.title_most_frequent_activity, true);

        // Startup dialogs only appear on a fresh start. The reminder is checked only when none of
        // them was shown.
        boolean restaurando = shouldRestoreState(savedInstanceState);

        if (!restaurando) {
            if (!AppUtils.showStartupDialogs(this, savedInstanceState, false, AppUtils.App.ServiceReports,
                    AppUtils.App.Territory, AppUtils.App.Secretary,
                    AppUtils.App.Toolmaps, AppUtils.App.WaterMeter)) {
                shouldShowReminder();
            }
        }

        // The Bundle keys read here must match those written in onSaveInstanceState. With no saved
        // state the selections start from initSelections instead.
        if (savedInstanceState != null) {
            attrsType6 = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_WEEKLY);
            attrsDefault = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_MONTH);
            attrsType8 = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_BIMONTHLY);
            attrsType2 = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_QUARTERLY);
            attrsType3 = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_BIANUAL);
            attrsType4 = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_YEAR);
            lastMenuId = savedInstanceState.getInt(KEY_LAST_MENU_ID);
            contextPosition = savedInstanceState.getInt(KEY_LAST_POSITION);
            listenerHolder.restoreState(savedInstanceState);
            AssignmentDetailSave.restore(savedInstanceState);
        } else {
            initSelections();
        }

        floatingButton = (FloatingActionButton) findViewById(R.id.floatingButton);

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddAction();
            }
        });


        // The default state built first is handed to the constructor that reads the saved
        // preference under the same name. The same two-step pattern is used for field service,
        // midweek and hall.
        currentWeek = new ScheduleParams.AssignmentState(PREF_ID_WEEK, getString(R.string.delete));
        currentWeek = new ScheduleParams.AssignmentState(pref, PREF_NAME_WEEK, currentWeek);
        currentWeek.setIds(
                PREF_ID_WEEK,
                PREF_ID_WEEK_END,
                PREF_ID_WEEK_END_DELETE);

        // Field Service

        fieldServiceItem = new ScheduleParams.AssignmentState(PREF_ID_FIELD_SERVICE, getString(R.string.delete));
        fieldServiceItem = new ScheduleParams.AssignmentState(pref, PREF_NAME_FIELD_SERVICE, fieldServiceItem);
        fieldServiceItem.setIds(PREF_ID_FIELD_SERVICE,
                PREF_ID_FIELD_SERVICE_DELETE,
                PREF_ID_FIELD_SERVICE_NONE);

        // Loading Attendants

        attendantsItem = new ScheduleParams.AssignmentState(PREF_ID_ATTEND, getString(R.string.delete));

        // Midweek

        currentItem = new ScheduleParams.AssignmentState(PREF_ID_MIDWEEK, getString(R.string.delete));
        currentItem = new ScheduleParams.AssignmentState(pref, PREF_NAME_MIDWEEK, currentItem);
        currentItem.setIds(PREF_ID_MIDWEEK,
                PREF_ID_MIDWEEK_DELETE, PREF_ID_MIDWEEK_NONE);

        // Hall state

        brothersItem = new ScheduleParams.AssignmentState(PREF_ID_HALL, getString(2131755684));
        brothersItem = new ScheduleParams.AssignmentState(pref, brothersItem);

        // One hall yields three hall ids and two halls yield four. Any other count keeps only
        // PREF_ID_HALL.
        switch (LocalCongregationPreference.getHalls(this)) {
            case 1:
                brothersItem.setIds(PREF_ID_HALL, PREF_ID_HALL2, PREF_ID_HALL3);
                break;
            case 2:
                brothersItem.setIds(PREF_ID_HALL, PREF_ID_HALL2, PREF_ID_HALL3, PREF_ID_HALL4);
                break;
            default:
                brothersItem.setIds(PREF_ID_HALL);
                break;
        }

        // Without cbeEnabled the weekend state is replaced after its ids were set, so the
        // preference-backed state and its setIds call are discarded for a fixed PREF_ID_WEEK_END
        // state.
        if (!displayOptions.cbeEnabled && currentWeek.getId() != PREF_ID_WEEK_END) {
            currentWeek = new ScheduleParams.AssignmentState(PREF_ID_WEEK_END, getString(R.string.up_mnu_weekend_mtg));
        }

        // Pages are added in DISPLAY_ order, so a skipped flag shifts the positions of the pages
        // after it.
        adapter = new ListSettings(this, (ViewPager) findViewById(R.id.pager), currentItem, brothersItem, currentWeek, fieldServiceItem, attendantsItem);
        if (currentOptions.lmmoEnabled)
            adapter.addPage(getItemTitleFor(currentItem, brothersItem), 0);
        if (currentOptions.cbeEnabled || currentOptions.ptcEnabled)
            adapter.addPage(getDeleteTitle(currentWeek), 1);
        if (currentOptions.soEnabled)
            adapter.addPage(getItemTitle(fieldServiceItem), 2);
        if (currentOptions.cbeEnabled)
            adapter.addPage(getItemTitleByRule(attendantsItem), 3);

        dataController = new GroupSelector(this, adapter, 1L, "meeting");
        dataController.setListener(new GroupSelector.GroupChangeListener() {
            @Override
            public void onGroupChanged(int declaredPosition, long id, boolean userTriggered) {
                // Choosing the weekend group while the weekend state holds the delete id re-shows
                // the weekend drawer entry and switches to it. This relies on navigationDrawer
                // being assigned later in onCreate, before any group change arrives.
                if (id == PREF_ID_WEEK_END) {
                    if (currentWeek.getId() == PREF_ID_WEEK_END_DELETE) {
                        navigationDrawer.setItemVisible(PREF_ID_WEEK_END, true);
                        switchWeekend(navigationDrawer.findItemIndex(PREF_ID_WEEK_END), userTriggered);
                    }
                }

                // A selection not made by the user is mirrored to the other three pages with the
                // same id, so all pages stay on one group. The page currently shown is left out of
                // the mirroring.
                if (!userTriggered) {
                    selectPosition((int) id);

                    switch (adapter.getCurrentPosition()) {
                        case DISPLAY_WEEKEND:
                            dataController.select(DISPLAY_MIDWEEK, id);
                            dataController.select(DISPLAY_FIELD_SERVICE, id);
                            dataController.select(DISPLAY_ATTENDANTS, id);
                            break;
                        case DISPLAY_MIDWEEK:
                            dataController.select(DISPLAY_WEEKEND, id);
                            dataController.select(DISPLAY_FIELD_SERVICE, id);
                            dataController.select(DISPLAY_ATTENDANTS, id);
                            break;
                        case DISPLAY_FIELD_SERVICE:
                            dataController.select(DISPLAY_WEEKEND, id);
                            dataController.select(DISPLAY_MIDWEEK, id);
                            dataController.select(DISPLAY_ATTENDANTS, id);
                            break;
                        case DISPLAY_ATTENDANTS:
                            dataController.select(DISPLAY_WEEKEND, id);
                            dataController.select(DISPLAY_MIDWEEK, id);
                            dataController.select(DISPLAY_FIELD_SERVICE, id);
                            break;
                    }
                }

                // groupItem and firstMenuItem are only assigned in onCreateOptionsMenu, so this
                // listener depends on the menu having been created before a group change is
                // reported.
                groupItem.setVisible(id != PREF_ID_WEEK_END);
                firstMenuItem.setVisible(id != PREF_ID_WEEK_END);
            }
        });

        sortMenuId = pref.getInt(PRE_KEY_SORT_MENU, sortMenuId);
        sortAscending = pref.getBoolean(PREF_KEY_SORT, sortAscending);
        groupBy = pref.getBoolean(PRE_KEY_WEEK_OPTION, groupBy);

        // The stored tab is only read when there is more than one page. A stored index past the
        // current page count falls back to 0; with 2 pages and a stored 3, the first tab opens.
        int lastTab = pageCount > 1 ? pref.getInt(PRE_KEY_LAST_TAB, 0) : 0;

        if (pageCount <= lastTab)
            lastTab = 0;

        // The group id of the opening tab becomes the adapter's week option and selects which
        // saved date applies.
        long i = dataController.getGroupId(lastTab);

        adapter.weekOption = (int) i;
        adapter.selectedDate = attributesForType(adapter.weekOption);
        adapter.showTimes = sortAscending;
        adapter.partsEnabled = groupBy;

        // The page listener is attached only after this first selection, so the FAB visibility for
        // the opening page is set by hand right after.
        adapter.selectPage(lastTab, true);
        updateFabVisibility(adapter.getCurrentPosition());

        setupDrawer();

        adapter.setPageListener(new PagerAdapterBase.PageListener() {
            @Override
            public void onPageChanged(int oldPos, int pos, boolean smooth, boolean fromUser) {
                updateMenuVisibility(pos);
                updateMenuItems(pos);
                updateWeekTypeDisplay(pos, true);
                updateFabVisibility(pos);
            }
        });

        // The drawer fragment may be absent, so it is null-checked here. The group listener and
        // the key handlers use it without a check.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawer != null) {
            navigationDrawer.refreshItems();
        }
        showSortDialog(adapter.weekOption);
        
        // Inicia o loader para carregar dados
        loaderCallbacks = this;
        initLoader(0, null, this);
    }

    /**
     * Holds index bounds into the drawer list; handleItemClick reads contactsStart and contactsEnd
     * as a half-open range.
     */
    public static class ScheduleState {
        List entries;

        int sectionThreeEnd;
        int sectionFourEnd;

        int hallCount;
        int hallLimit;
        int headerEndIndex;
        int favoritesStart;
        int favoritesEnd;
        int recentStart;
        int recentEnd;
        int listStart;
        int listEnd;

        int firstHallIndex;
        int contactsStart;

        int contactsEnd;
        int rowHeight;
        int scrollOffset;

        int columnCount;
        int firstVisibleRow;
        int rowCount;

        int sectionFourStart;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.meeting, menu);

        groupItem = menu.findItem(R.id.actionSelectAll);
        firstMenuItem = menu.findItem(R.id.actionDeselectAll);
        filterItem = menu.findItem(R.id.actionGroupBy);
        filterItem.setChecked(groupBy);
        assignmentItem = menu.findItem(R.id.actionGrantPermissions);
        consoleItem = menu.findItem(R.id.actionConsole);
        printItem = menu.findItem(R.id.printArrangements);
        editTitleItem = menu.findItem(R.id.actionCreateCopy);
        editTitleItemAlt = menu.findItem(R.id.actionDeleteAll);
        helpItem = menu.findItem(R.id.action_send_log);
        aboutItem = menu.findItem(R.id.help);
        deleteItem = menu.findItem(R.id.action_delete);
        monthMenuItem = menu.findItem(R.id.action_expand);
        exportItem = menu.findItem(R.id.export);
        sendItem = menu.findItem(R.id.action_print);
        String allPrefsLabel = StringUtils.buildTitle(this, R.string.delete, R.string.all_public_talks);
        deleteItem.setTitle(allPrefsLabel);
        monthMenuItem.setTitle(allPrefsLabel);
        String weekendLabel = StringUtils.buildTitle(this, R.string.delete, R.string.title_weekend);
        exportItem.setTitle(weekendLabel);
        sendItem.setTitle(weekendLabel);

        // Unlike onCreate, this count ignores ptcEnabled and counts cbeEnabled once. Export and
        // import are hidden unless at least two of the three flags are on.
        int pageCount2 = 0;
        ActivityHelper.ProfileFlags currentOptions2 = displayOptions;

        if (currentOptions2.lmmoEnabled) pageCount2++;
        if (currentOptions2.cbeEnabled) pageCount2++;
        if (currentOptions2.soEnabled) pageCount2++;

        if (pageCount2 < 2) {
            menu.findItem(R.id.actionExport).setVisible(false);
            menu.findItem(R.id.actionImport).setVisible(false);
        } else {
            String exportLabel = StringUtils.buildTitle(this, R.string.delete, R.string.ml_all_rules);
            menu.findItem(R.id.actionExport).setTitle(exportLabel);
            menu.findItem(R.id.actionImport).setTitle(exportLabel);
        }

        helpItem2 = menu.findItem(R.id.actionPrintCongregation);
        // The frequency sort entry gets id 6, the same as the default sortMenuId and one of the
        // ids handled as sort options in onOptionsItemSelected.
        sortSubMenuItem = helpItem2.getSubMenu().add(0, 6, 2, R.string.pd_title_frequence);
        sortSubMenuItem.setCheckable(true);
        // A stored sort id that no longer exists in the submenu falls back to the frequency entry.
        MenuItem sortItem = helpItem2.getSubMenu().findItem(sortMenuId);

        if (sortItem == null) {
            sortItem = sortSubMenuItem;
        }

        selectMenuItem(sortItem);
        updateMenuItems(adapter.getCurrentPosition());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The loader is torn down before the controller and adapter it feeds are released.
        destroyLoader(0);
        if (dataController != null) {
            dataController.clear();
        }
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with an unapplied option change restores the drawer selections and the option,
            // then consumes the key so the activity stays open. -1 marks a drawer index that was
            // not saved.
            if (listenerHolder.lastChanged) {
                int pageIndex = listenerHolder.option;

                if (listenerHolder.midweek != -1)
                    selectDrawerItem(navigationDrawer.getDrawerItemAt(listenerHolder.midweek));

                if (listenerHolder.hall != -1)
                    selectItemAt(navigationDrawer.getDrawerItemAt(listenerHolder.hall));

                listenerHolder.applyOption(dataController, attributesForType(pageIndex));

                return true;
            } else {
                // A plain Back stores the current tab before the superclass handles the key.
                saveLastTab();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = true;
        // The superclass gets the first chance at every item; only unhandled ids reach the switch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (itemId) {
            case R.id.actionConsole: {
                requestPermissions();
                break;
            }
            // Ids 6 and 7 are the sort submenu entries, not resource ids.
            case 6:
            case 7: {
                applySortOption(item);
                break;
            }
            case android.R.id.home: {
                // Home first closes an open drawer. Only when the drawer was already closed is the
                // tab saved and the activity finished.
                if (!navigationDrawer.closeDrawerIfOpen()) {
                    saveLastTab();
                    finish();
                }
                // Home always reports false here, even after finishing.
                result = false;
                break;
            }
            case R.id.actionGrantPermissions: {
                ActivityHelper.openAssignmentNew(this, 515);
                break;
            }
            case R.id.actionSelectAll: {
                selectAllCurrent();
                break;
            }
            case R.id.actionDeselectAll: {
                deselectAllCurrent();
                break;
            }
            case R.id.actionGroupBy: {
                toggleGroupBy(item);
                break;
            }
            case R.id.actionReset: {
                applyBrotherAttributes(RecordFactory.createDefault());
                break;
            }
            case R.id.actionFilter: {
                showFilterDialog();
                break;
            }
            case R.id.export:
            case R.id.actionImport:
            case R.id.actionDeleteAll:
            case R.id.actionCreateCopy:
            case R.id.action_delete:
            case R.id.action_expand:
            case R.id.action_print:
            case R.id.actionExport:
            case R.id.help:
            case R.id.action_send_log:
            case 2131296571:
            case 2131296578:
            case 2131296586:
            case 2131296603:
            case 2131296610:
            case 2131296618: {
                requestAction(item.getItemId());
                break;
            }
            case R.id.actionView:
                openAssistantStudents();
                break;
            case R.id.printArrangements: {
                openArrangementDialog();
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            //noinspection ConstantConditions
            switch (requestCode) {
                case 21:
                    restartDataLoader();
                    break;
                case ACTIVITY_IMPORT_ATTRIBUTES: {
                    ImportPreferenceBase.ConfirmDialogImport(this, importedList, getImportUri(), ImportPreference.GetImportListenerBase(this));
                    break;
                }
                // The confirm-delete action only runs when permission was granted, while
                // DOWNLOAD_SPEAKERS runs its pending action on either outcome.
                case ACTIVITY_CONFIRM_DELETE:
                case DOWNLOAD_SPEAKERS:
                    performPendingAction();
                    break;
            }
        } else {
            //noinspection ConstantConditions
            switch (requestCode) {
                // Denying request 1928 turns the public talk reminder off.
                case 1928:
                    GeneralPreference.DisabledPublicTalkReminder(this);
                    break;
                case DOWNLOAD_SPEAKERS:
                    performPendingAction();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.doNothing(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Dates that were never set are skipped, so their keys are absent on restore.
        if (attrsType6 != null) {
            attrsType6.save(outState, KEY_LAST_WEEKLY);
        }
        if (attrsDefault != null) {
            attrsDefault.save(outState, KEY_LAST_MONTH);
        }
        if (attrsType8 != null) {
            attrsType8.save(outState, KEY_LAST_BIMONTHLY);
        }
        if (attrsType2 != null) {
            attrsType2.save(outState, KEY_LAST_QUARTERLY);
        }
        if (attrsType3 != null) {
            attrsType3.save(outState, KEY_LAST_BIANUAL);
        }
        if (attrsType4 != null) {
            attrsType4.save(outState, KEY_LAST_YEAR);
        }
        if (importedList != null) {
            ImportPreferenceBase.SaveInstanceState(outState, importedList);
        }
        listenerHolder.saveState(outState);
        outState.putInt(KEY_LAST_MENU_ID, lastMenuId);
        outState.putInt(KEY_LAST_POSITION, contextPosition);
        AssignmentDetailSave.save(outState);

        // The current tab is also persisted to preferences whenever state is saved.
        saveLastTab();
    }

    @Override
    public boolean handleItemClick(ScheduleParams.AssignmentState item) {
        int position = navigationDrawer.getSelectedPosition();
        ScheduleState schedule = this.schedule;
        // contactsEnd is exclusive: positions from contactsStart up to contactsEnd - 1 open a
        // public talk, every other position opens a weekend record.
        if (schedule.contactsStart <= position
                && position < schedule.contactsEnd) {
            Bundle bundle = ActivityHelper.loadPublicTalkBundle(item.getId(), this);
            if (bundle != null) {
                ActivityHelper.openSpeakerSave(this, bundle, ACTIVITY_SHOW_STUDENTS);
                return true;
            }
        } else {
            Bundle bundle = ActivityHelper.loadWeekendBundle(item.getId(), this);
            if (bundle != null) {
                ActivityHelper.openStudentSave(this, bundle, ACTIVITY_SHOW_STUDENTS);
                return true;
            }
        }
        // False is returned when no bundle could be loaded for the clicked item's id.
        return false;
    }

    @Override
    public void q(AsyncLoader loader, Object data) {
        handleLoadFinished(loader, (ScheduleState) data);
    }
}
