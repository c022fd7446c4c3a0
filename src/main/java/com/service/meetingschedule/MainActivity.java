/*
 * Drives the main meeting-schedule screen. It holds a view pager of up to four pages (midweek,
 * weekend, field service, attendants), a navigation drawer whose entries come from a loader, an
 * action tray, option and context menus, and dialogs that auto-fill, clear or export assignments
 * over a chosen period. Each page's drawer selection is held in an AssignmentState field, saved to
 * the "meeting" preferences when it changes and handed to the ListSettings adapter, while six
 * cached CalendarDate objects keep the period shown for each schedule type. onCreate builds these
 * objects, the pages and the GroupSelector before starting the loader, and onLoadFinished rebuilds
 * the drawer from the loaded ScheduleState and re-applies the saved selections. Row, drawer and
 * menu clicks open editor activities through ActivityHelper with request codes that
 * onActivityResult maps back to page refreshes and loader restarts.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import app.base.CursorListFragment;
import data.CursorListAdapter;
import data.DataManager;
import data.GroupSelector;
import data.ScheduleParams;
import export.ExportManager;
import loader.AsyncLoader;
import permissions.PermissionRequest;
import report.ReportBuilder;
import schedule.PagerAdapterBase;
import settings.MenuItemInfo;
import settings.SettingsStore;
import util.ErrorHandler;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the drawer, loader, row, data and reload callbacks itself. onCreate passes this
 * object as the loader callbacks, so onCreateLoader and both onLoadFinished overloads here receive
 * the drawer data that the loader produces.
 */
public class MainActivity extends SecureActivity implements NavigationDrawerFragment.NavigationListener,
		LoaderManager.LoaderCallbacks, CursorListFragment.RowCallbacks, DataManager.DataListener, AppUtils.Reloadable {
    //region Variables
	private static final int NAV_CONTENT_DEFAULT = 0;
	/**
	 * Together with NAV_CONTENT_DEFAULT these are compared with the page index in
	 * updateMenuVisibility. Page 0 enables the brothers tray actions, page 1 the week-parts
	 * actions and page 2 the weekend actions. Page 3 matches none of them and disables all three
	 * groups.
	 */
	private static final int NAV_CONTENT_WEEK_PARTS = 1;
	private static final int NAV_CONTENT_ATTENDANTS = 2;
    /**
     * Same value as PREF_ID_ATTEND. onLoadFinished checks it against the restored drawer state to
     * decide whether the attendants entry still needs its default selection.
     */
    private static final long GROUP_ID=-18;
    /**
     * onLoadFinished handles a loader only when its id equals this value, while initLoader,
     * restartLoader and destroyLoader pass a literal 0. The two must stay equal or loaded data is
     * ignored.
     */
    private static final long LOADER_ID_LIST=0;
    /**
     * Keys in the "meeting" preferences file for the sort direction, the group-by flag, the last
     * page shown and the id of the chosen sort menu entry. onCreate reads all four;
     * applySortMenuItem, toggleGroupBy and saveLastTab write them.
     */
    private static final String PREF_KEY_SORT = "sortASC";
    private static final String PRE_KEY_GROUP_BY = "GroupBy";
    private static final String PRE_KEY_LAST_TAB = "LastTab";
    private static final String PRE_KEY_SORT_MENU = "IdMenuSort";
    /**
     * Names under which the weekend, midweek and field-service selections are saved by their
     * setters and read back in onCreate. Changing a name loses the stored choice after an update.
     */
    private static final String PREF_NAME_WEEK = "Weekend";
    private static final String PREF_NAME_MIDWEEK = "Midweek";
    private static final String PREF_NAME_FIELD_SERVICE = "FieldService";
    /**
     * Context-menu item ids added in onRowContextMenu and buildPublisherMenu and dispatched in
     * onContextItemSelected. On the midweek page 11 opens the row's editor, 12 asks to delete it,
     * 15 opens the detail form, 16 goes through requestAction to openWeekDetail and 13 opens the
     * hall-deletion confirmation.
     */
    private static final int PREF_ACTION_CODE_HALL = 13;
    private static final int PREF_ACTION_CODE_WEEK_END_ID = 11;
    private static final int PREF_ACTION_CODE_WEEK_END_NONE = 15;
    private static final int PREF_ACTION_CODE_WEEK_END_DELETE = 12;
    private static final int PREF_ACTION_CODE_FIELD_SERVICE_NONE = 16;
    /**
     * Request code for editors whose OK result calls reloadData. Many ActivityHelper calls pass
     * the literal 510 instead of this constant, and those results land in the same case of
     * onActivityResult.
     */
    private static final int ACTIVITY_SHOW_STUDENTS = 510;
    /**
     * Result code whose handling is left to AppUtils.reloadOnResult in onActivityResult.
     */
    private static final int ACTIVITY_SHOW_WEEK_END = 9243;
    /**
     * Drawer item ids grouped by page. -9, -10 and -11 are weekend choices, -2 to -4 midweek, -5
     * to -8 halls, -18 attendants and -15 to -17 field service. onLoadFinished and
     * onDrawerItemSelected switch on these same values.
     */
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
    /**
     * Request codes. 207 is handled in onActivityResult. 2874 and 8501 are handled as permission
     * results in onRequestPermissionsResult, where 2874 opens the import confirmation and 8501
     * runs the pending action.
     */
    private static final int ACTIVITY_REQUEST_MARK_AS_RATED = 207;
    private static final int ACTIVITY_IMPORT_ATTRIBUTES = 2874;
    private static final int ACTIVITY_CONFIRM_DELETE = 8501;
    /**
     * Keys in the saved instance state for the pending action, the context row position and the
     * six cached period dates. onSaveInstanceState writes them and onCreate reads them back.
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
     * Page indices compared with adapter.getCurrentPosition() in onContextItemSelected and in the
     * group-change listener. They follow the page modes passed to addPage in onCreate.
     */
    private static final int DISPLAY_MIDWEEK = 0;
    private static final int DISPLAY_WEEKEND = 1;
    private static final int DISPLAY_FIELD_SERVICE = 2;
    private static final int DISPLAY_ATTENDANTS = 3;
    /**
     * Permission request code for which onRequestPermissionsResult runs performPendingAction
     * whether the permission was granted or denied.
     */
    private static final int DOWNLOAD_SPEAKERS = 8502;

	/**
	 * Looked up from the fragment manager near the end of onCreate. updateWeekTypeDisplay returns
	 * early while this field is null.
	 */
	private NavigationDrawerFragment navigationDrawer;
	/**
	 * Pager adapter with up to four pages. Its getMode() picks the branch in most click, menu and
	 * context handlers, and it receives every selection change through its set… methods.
	 */
	private ListSettings adapter;
	/**
	 * The container view that action tray item 100 opens as a drawer.
	 */
	private View contentView;
	/**
	 * Holds the selected schedule type. Its group id is what getCurrentTypeId returns, and its
	 * selected index is the position in the list built by showSortDialog.
	 */
	private GroupSelector dataController;

	/**
	 * Shown or hidden by updateFabVisibility. A click goes to handleAddAction, which acts on the
	 * current page.
	 */
	protected FloatingActionButton floatingButton;
	/**
	 * Action tray built in setupDrawer. updateMenuVisibility and switchPeriod enable or disable
	 * its entries by numeric id.
	 */
	private SettingsStore actionMenu;
	/**
	 * Assigned in onCreateOptionsMenu and null before the menu exists, which is why
	 * updateMenuItems checks each one before use.
	 */
	private MenuItem groupItem, firstMenuItem, filterItem, assignmentItem, consoleItem,
			printItem, editTitleItem, editTitleItemAlt, helpItem, aboutItem, deleteItem,
			monthMenuItem, exportItem, sendItem, sortSubMenuItem, sortMenuItem;
	/** The ready-to-import file of the weekend and field-service pages. */
	private MenuItem importFileItem;

    /**
     * -1 in both fields means nothing is pending or selected.
     * -1 marks no menu id or position; both survive recreation through the saved state.
     */
    private int pendingAction = -1;
	/**
	 * Adapter position of the row whose context menu was opened last. It is saved and restored
	 * with the instance state so that performPendingAction can still find the row after
	 * recreation.
	 */
	private int contextPosition = -1, previousIndex = -1;
    private int previousPosition = -1;
	/**
	 * Bundle of the row whose context menu was opened last. onContextItemSelected, showHallPicker
	 * and openWeekDetail act on it, because the selection callback only receives the menu item.
	 */
	private Bundle arguments;

	/**
	 * Current midweek drawer choice (-2, -3 or -4). isSpecialGroup treats -2 and -3 as special,
	 * and switchPeriod toggles tray entries 21 and 22 on -3.
	 */
	private ScheduleParams.AssignmentState currentItem;
	/**
	 * Current field-service drawer choice (-15, -16 or -17), saved under PREF_NAME_FIELD_SERVICE
	 * by setFieldService.
	 */
	private ScheduleParams.AssignmentState fieldServiceItem;

    /**
     * Overwritten and persisted by applySortMenuItem.
     * Boxed, with a default of true; onCreate overwrites it from the PREF_KEY_SORT preference.
     */
	private Boolean sortAscending = Boolean.TRUE;
	/**
	 * Whether list rows are grouped. It is read from preferences in onCreate, toggled by
	 * toggleGroupBy and mirrored into the actionGroupBy menu check.
	 */
	private boolean groupBy = false;
	/**
	 * Id of the checked sort submenu entry. 6 is the id of the entry that onCreateOptionsMenu
	 * adds, so a missing stored value falls back to it.
	 */
	private int sortMenuId = 6;
	private DrawerLayout drawerLayout;
	/**
	 * Page flags cbe, ptc, lmmo and so, loaded by loadDisplayOptions. They decide which pages,
	 * dialog sections and drawer entries exist, and the visible-tabs dialog changes them before
	 * restarting the activity.
	 */
	private ActivityHelper.ProfileFlags displayOptions;
	/**
	 * Items found in an import file. shouldRestoreState and handleImportIntent fill it,
	 * onSaveInstanceState saves it, and the import confirmation in onRequestPermissionsResult
	 * reads it.
	 */
	private List importedList;

	/**
	 * Null until the first onLoadFinished, then replaced with each load. updateWeekTypeDisplay,
	 * onDrawerItemSelected, HallClickHandler and handleItemClick read its index bounds.
	 */
	private ScheduleState schedule;
	/**
	 * Records the type, date, hall and midweek choices in force before a switchToGroup call, so a
	 * Back press in onKeyUp can restore them. It is saved and restored with the instance state.
	 */
	private final OptionState listenerHolder = new OptionState();
	/**
	 * Set to this object in onCreate just before initLoader. restartDataLoader reuses it for every
	 * reload.
	 */
	private LoaderManager.LoaderCallbacks loaderCallbacks;
    /**
     * Cached attributes for each schedule type
     */
	private RecordFactory.CalendarDate attrsQuarter, attrsHalfYear, attrsYear,
										attrsWeek, attrsTwoMonths, attrsDefault;
	/**
	 * Set by onDataReady. onLoadFinished passes it to updateHeader, so the header is correct
	 * whichever of the two callbacks arrives first.
	 */
	private boolean dataReady = false;
	/**
	 * Hall choice (-5 to -8), weekend choice (-9 to -11) and attendants choice (-18). Their
	 * setters compare ids to skip work when nothing changed.
	 */
	private ScheduleParams.AssignmentState brothersItem, currentWeek, attendantsItem;
    private View rootLayout;
    private MenuItem menuItemPrimary;
    private MenuItem menuItemSecondary;
    private boolean initialized = false;
    //endregion

    /**
     * Index bounds into the drawer entry list, filled by the loader and replaced as a whole in
     * onLoadFinished. contactsStart and contactsEnd form a half-open range. hallLimit caps hall
     * selection in HallClickHandler.
     * Holds index bounds into the drawer list; handleItemClick reads contactsStart and contactsEnd
     * as a half-open range.
     */
    public static class ScheduleState {
        int attendantsEnd;
        int favoritesEnd;
        int hallsStart;
        /**
         * Drawer position of the first hall entry. HallClickHandler adds the hall number to it to
         * get the position to select.
         */
        int firstHallIndex;
        int weekendStart;
        int weekendEnd;
        int contactsStart;
        int contactsEnd;
        int midweekStart;
        int midweekEnd;
        /**
         * Passed to navigationDrawer.updateHeader in onLoadFinished and onDataReady.
         */
        int headerEndIndex;
        int fieldServiceStart;
        int fieldServiceEnd;
        int attendantsStart;
        int favoritesStart;
        int recentStart;
        int recentEnd;
        int listStart;
        int listEnd;
        int hallLimit;

        /**
         * The drawer entries handed to navigationDrawer.setUp. onLoaderReset clears this list in
         * place.
         */
        List entries;
    }

	/**
	 * Fills empty midweek roles for each meeting row of the period around calendarDate. For each
	 * role it takes the first brother from the sorted brothers query whose id is not already used
	 * in a conflicting role of the same row. The roles are filled in a fixed order, so a role
	 * filled later in the pass excludes ids that earlier roles received in the same pass.
	 */
	private void autoFillAssignments(DatabaseSession dbHandler, RecordFactory.CalendarDate calendarDate, boolean fillPrayers, boolean fillChairman, boolean fillTreasures, boolean fillGems, boolean fillCounselors, boolean fillCongregationBS, boolean fillReaderBS) {
		Cursor cursor = null;
		try {
			cursor = dbHandler.queryMidweekMeetings(-5, calendarDate, 1, true, false, false, false, false);
			if (cursor != null && cursor.moveToFirst()) {
				// Column indexes are looked up once before the loop. getColumnIndex returns -1 for
				// a missing column, and the typed getters below would then throw into the catch
				// block.
				int idIndex = cursor.getColumnIndex("_id");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				int specialEventIndex = cursor.getColumnIndex("idSpecialEvent");
				int weekTypeIndex = cursor.getColumnIndex("WeekType");
				int chairmanLAIndex = cursor.getColumnIndex("idChairmanLAMM");
				int prayerOIndex = cursor.getColumnIndex("idPrayerO");
				int treasuresIndex = cursor.getColumnIndex("idTreasures");
				int gemsIndex = cursor.getColumnIndex("idGems");
				int hallsIndex = cursor.getColumnIndex("halls");
				int counselor1Index = cursor.getColumnIndex("idCounselor1");
				int counselor2Index = cursor.getColumnIndex("idCounselor2");
				int bsCongregationIndex = cursor.getColumnIndex("idCongregationBS");
				int bsReaderIndex = cursor.getColumnIndex("idReaderBS");
				int prayerCIndex = cursor.getColumnIndex("idPrayerC");

				LocalCongregationPreference.getHalls(this);

				do {
					// Rows linked to a special event whose week type is skipped are left
					// untouched. So are rows whose id is 0.
					if (!cursor.isNull(specialEventIndex) && DatabaseSession.isSkippedWeekType(cursor.getInt(weekTypeIndex)))
						continue;
					if (cursor.getLong(idIndex) == 0)
						continue;

					long assignmentId = cursor.getLong(idIndex);
					RecordFactory.CalendarDate rowDate = new RecordFactory.CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
					// The hall count decides how many counselors are filled. With 0 halls no
					// counselor is filled, with 1 only counselor1, and with 2 or more both.
					int hallCount = cursor.getInt(hallsIndex);

					// A null column becomes -1. That is the value every fill check below treats as
					// empty and the value queryBrotherIds returns when no candidate fits, so an
					// unfilled role stays -1.
					long chairmanLAId = !cursor.isNull(chairmanLAIndex) ? cursor.getLong(chairmanLAIndex) : -1;
					long prayerOId = !cursor.isNull(prayerOIndex) ? cursor.getLong(prayerOIndex) : -1;
					long treasuresId = !cursor.isNull(treasuresIndex) ? cursor.getLong(treasuresIndex) : -1;
					long gemsId = !cursor.isNull(gemsIndex) ? cursor.getLong(gemsIndex) : -1;
					long counselor1Id = !cursor.isNull(counselor1Index) ? cursor.getLong(counselor1Index) : -1;
					long counselor2Id = !cursor.isNull(counselor2Index) ? cursor.getLong(counselor2Index) : -1;
					long bsCongregationId = !cursor.isNull(bsCongregationIndex) ? cursor.getLong(bsCongregationIndex) : -1;
					long bsReaderId = !cursor.isNull(bsReaderIndex) ? cursor.getLong(bsReaderIndex) : -1;
					long prayerCId = !cursor.isNull(prayerCIndex) ? cursor.getLong(prayerCIndex) : -1;

					// The chairman excludes both counselors and the congregation study id. If
					// counselor1Id is 42 and brother 42 heads the sorted list, the next eligible
					// brother is used instead.
					if (fillChairman && chairmanLAId == -1) {
						chairmanLAId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -260, counselor1Id, counselor2Id, bsCongregationId);
					}

					if (fillCounselors) {
						if (hallCount >= 1 && counselor1Id == -1) {
							counselor1Id = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -290, chairmanLAId, counselor2Id);
						}
						if (hallCount >= 2 && counselor2Id == -1) {
							// counselor2 excludes the counselor1 value, which may have been chosen
							// a moment earlier, so the two counselors differ.
							counselor2Id = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -290, chairmanLAId, counselor1Id);
						}
					}

					// The study conductor is chosen before the reader, and the reader excludes it.
					// Treasures then excludes the conductor and gems, and gems, filled last,
					// excludes treasures. Moving these blocks changes which ids each search sees.
					if (fillCongregationBS && bsCongregationId == -1) {
						bsCongregationId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -410, chairmanLAId, treasuresId, bsReaderId);
					}
					if (fillReaderBS && bsReaderId == -1) {
						bsReaderId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -420, bsCongregationId);
					}
					if (fillTreasures && treasuresId == -1) {
						treasuresId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -270, bsCongregationId, gemsId);
					}
					if (fillPrayers) {
						// The opening prayer excludes the closing one, then the closing prayer
						// excludes the opening one just chosen. Both can end up the same only if
						// both searches return -1.
						if (prayerOId == -1) {
							prayerOId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -250, prayerCId);
						}
						if (prayerCId == -1) {
							prayerCId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -250, prayerOId);
						}
					}
					if (fillGems && gemsId == -1) {
						gemsId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -280, treasuresId);
					}

					// Every role is written back, whether it was filled in this pass or not, and
					// the row is updated even when no role changed.
					ContentValues saveOptions = dbHandler.buildAssignmentValues(rowDate, chairmanLAId, prayerOId, treasuresId, gemsId, counselor1Id, counselor2Id, -1, -1, -1, bsCongregationId, bsReaderId, prayerCId);
					dbHandler.updateAssignment(assignmentId, saveOptions);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			ErrorHandler.report(e, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void switchPeriod(ScheduleParams.AssignmentState actionType, boolean fromFilters) {
		// Choosing the entry that is already current does nothing.
		if (actionType.getId() == currentItem.getId())
			return;

		showItemInfo(actionType);

		// The drawer is reselected with the id held before the change, with false as the second
		// argument. changeSecondaryItem then stores the new choice, so the tray toggles below read
		// the new id.
		navigationDrawer.selectItem(currentItem.getId(), false);
		changeSecondaryItem(actionType, fromFilters);

		// Tray entry 21 is enabled for every midweek choice except -3, and entry 22 only for -3.
		actionMenu.setEnabled(21, currentItem.getId() != -3);
		actionMenu.setEnabled(22, currentItem.getId() == -3);
	}

	private void switchSecondPeriod(ScheduleParams.AssignmentState actionType, boolean fromFilters) {
		// Same pattern as switchPeriod for the attendants choice, minus the tray toggles.
		if (actionType.getId() == attendantsItem.getId())
			return;

		showItemInfo(actionType);

		navigationDrawer.selectItem(attendantsItem.getId(), false);
		applyMidweekSelection(actionType, fromFilters);
	}

	/**
	 * Runs the brothers query with the shared list sort order and the filter bundle, and returns
	 * the first id not in args, or -1 when none fits. The finally block closes the cursor even
	 * though the result is returned from inside the try.
	 */
	private long queryBrotherIds(DatabaseSession dbHandler, Bundle arguments, long... args) {
		Cursor cursor = null;
		try {
			String sortOrder = MeetingListFragment.buildSortOrder(this, 7, true, -2000, false, MeetingListFragment.ListType.Brothers, Boolean.FALSE);
			cursor = dbHandler.queryBrothers(sortOrder, null, -2, -2000, false, arguments);
			return findFirstMatchingId(cursor, args);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps a page index to the tray groups it enables. Entries for the other pages are disabled,
	 * so a page change in onCreate's listener fully replaces the tray state.
	 */
	private void updateMenuVisibility(int navigationPosition) {
		boolean isWeekPartsSection = false;
		boolean isWeekendSection = false;
		boolean isBrothersSection = false;
		switch (navigationPosition) {
			case NAV_CONTENT_WEEK_PARTS: isWeekPartsSection = true; break;
			case NAV_CONTENT_ATTENDANTS: isWeekendSection = true; break;
			case NAV_CONTENT_DEFAULT: isBrothersSection = true; break;
		}

		actionMenu.setEnabled(9, isWeekPartsSection);
		actionMenu.setEnabled(10, isWeekPartsSection);
		actionMenu.setEnabled(11, isWeekPartsSection);

		actionMenu.setEnabled(29, isWeekendSection);
		actionMenu.setEnabled(31, isWeekendSection);

		actionMenu.setEnabled(19, isBrothersSection);
		// On the brothers page the same -3 rule as in switchPeriod decides between tray entries 21
		// and 22.
		actionMenu.setEnabled(21, isBrothersSection && currentItem.getId() != -3);
		actionMenu.setEnabled(22, isBrothersSection && currentItem.getId() == -3);
	}

	/**
	 * The flags pick the assignment type: both set gives -15, fillConductors alone gives -16, and
	 * any other case, including fillPublishers alone, gives -17.
	 */
	private void assignConductors(DatabaseSession dbHandler, RecordFactory.CalendarDate calendarDate, boolean fillConductors, boolean fillPublishers) {
		Cursor cursor = null;
		try {
				int assignmentTypeId;
				if (fillConductors && fillPublishers) {
					assignmentTypeId = -15;
				} else if (fillConductors) {
					assignmentTypeId = -16;
				} else {
					assignmentTypeId = -17;
				}

			// The assignment type is passed to queryFieldServiceMeetings wrapped in an
			// AssignmentState with an empty title.
			ScheduleParams.AssignmentState actionType = new ScheduleParams.AssignmentState(assignmentTypeId, "");
			cursor = dbHandler.queryFieldServiceMeetings(actionType, calendarDate, 1, true, false, false, false, false);

			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				int dayIndex = cursor.getColumnIndex("Day");
				int startTimeIndex = cursor.getColumnIndex("HourStart");
				int endTimeIndex = cursor.getColumnIndex("HourEnd");
				int locationIdIndex = cursor.getColumnIndex("idLocation");
				int groupIdIndex = cursor.getColumnIndex("idGroup");
				int conductorIdIndex = cursor.getColumnIndex("idConductor");
				int publishersIndex = cursor.getColumnIndex("publishers");
				int shiftsIndex = cursor.getColumnIndex("shifts");

				do {
					long assignmentId = cursor.getLong(idIndex);
					RecordFactory.CalendarDate rowDate = new RecordFactory.CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
					int locationId = cursor.getInt(locationIdIndex);
					int groupId = cursor.getInt(groupIdIndex);
					String startTime = cursor.getString(startTimeIndex);
					String endTime = cursor.getString(endTimeIndex);

					// Rows whose group is not 1 get publishers filled shift by shift. Rows of
					// group 1 only get a conductor, in the else branch.
					if (groupId != 1) {
						List detailList = ServiceAssignmentDetailSave.buildDetails(dbHandler, locationId, rowDate, startTime, endTime);
						int assignedShifts = cursor.getInt(shiftsIndex);
						List shiftList;

						// With no shift count on the row, the shifts stored for the assignment are
						// loaded. With a positive count, that many shifts are generated between
						// the row's start and end times.
						if (assignedShifts <= 0) {
							shiftList = ServiceAssignmentDetailSave.toDetailList(dbHandler.loadAssignmentShifts(assignmentId));
						} else {
							shiftList = new ArrayList();
							ServiceAssignmentDetailSave.fillDetailList(assignedShifts, startTime, endTime, shiftList);
						}

						Iterator iterator = shiftList.iterator();
						// Target number of publishers per shift, used as the upper bound of the
						// slot loop below.
						int maxPublishers = cursor.getInt(publishersIndex);
						boolean changed = false;

						while (iterator.hasNext()) {
							ServiceAssignmentDetailSave.AssignmentDetail detail = (ServiceAssignmentDetailSave.AssignmentDetail) iterator.next();

							if (detail.selection == null) {
								detail.selection = new ActivityHelper.IdSelection();
							}

							int startIndex;
							// Slots already taken are skipped. A selection of "12,40" splits into
							// 2 ids, so with publishers 4 the loop starts at 3 and searches for
							// slots 3 and 4.
							if (!detail.selection.hasSelection()) {
								startIndex = 1;
							} else {
								startIndex = detail.selection.ids.split(",").length + 1;

								if (!detailList.isEmpty()) {
									ServiceAssignmentDetailSave.applyDetails(dbHandler, detailList, detail);
								}
							}

							for (int publisherIndex = startIndex; publisherIndex <= maxPublishers; publisherIndex++) {
								String shiftStart = detail.hourStart;
								String shiftEnd = detail.hourEnd;
								// The last argument is the number of slots still open in this
								// shift. With 4 publishers and a start at slot 3 it is 2, then 1.
								// shiftList is passed as the excluded list and detailList as the
								// slots whose assigned flags the search marks.
								long foundId = findServiceCandidate(dbHandler, locationId, rowDate, assignmentId, shiftStart, shiftEnd, shiftList, detailList, maxPublishers - publisherIndex + 1);
								if (foundId > 0) {
									changed = true;

									if (detail.selection.hasSelection()) {
										// Ids are kept comma-separated: an empty selection becomes
										// "17", and a later find turns it into "17,23".
										detail.selection.ids = detail.selection.ids.concat(",").concat(String.valueOf(foundId));
									} else {
										detail.selection.ids = String.valueOf(foundId);
									}
								}
							}
						}

						if (changed) {
							// A negative id marks a row that is not stored yet. It is inserted
							// first, and the new id receives the shifts.
							if (assignmentId < 0) {
								ContentValues assignmentInsert = dbHandler.buildAssignmentRow(locationId, groupId, rowDate, startTime, endTime, cursor.getInt(publishersIndex), 0, null);
								assignmentId = dbHandler.insertAssignment(assignmentInsert);
							}

							dbHandler.saveAssignmentShifts(assignmentId, shiftList, true);
						}
					} else {
						// The conductor search runs only when the row has none. It receives the
						// whole row as a bundle through BundleWrapper.
						long conductorId = !cursor.isNull(conductorIdIndex) ? cursor.getLong(conductorIdIndex) : -1;
						if (conductorId == -1) {
							ServiceAssignmentDetailSave.BundleWrapper wrapper = new ServiceAssignmentDetailSave.BundleWrapper(AppUtils.cursorToBundle(cursor));
							conductorId = findServiceAssignmentId(dbHandler, rowDate, assignmentId, conductorId, startTime, wrapper);
						}

						if (conductorId != -1) {
							// A row without a stored id is inserted with the conductor. An
							// existing row has only its idConductor column updated.
							if (assignmentId < 0) {
								ContentValues assignmentInsert = dbHandler.buildAssignmentRow(locationId, groupId, rowDate, startTime, endTime, 0, conductorId, null);
								dbHandler.insertAssignment(assignmentInsert);
							} else {
								ContentValues publisherUpdate = new ContentValues();
								publisherUpdate.put("idConductor", conductorId);
								dbHandler.updateAssignmentValues(assignmentId, publisherUpdate);
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			ErrorHandler.report(e, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds the midweek filter bundle for the date, role type and row, and turns off its
	 * AssignmentAssistant flag before searching the brothers.
	 */
	private long queryMidweekBrotherIds(DatabaseSession dbHandler, RecordFactory.CalendarDate date, long assignmentId, int assignmentTypeId, long... args) {
		Bundle arguments = MidweekAssignmentDetailSave.buildBundle(date, assignmentTypeId, assignmentId);
		arguments.putBoolean("AssignmentAssistant", false);
		return queryBrotherIds(dbHandler, arguments, args);
	}

	private boolean setMidweekPeriod(ScheduleParams.AssignmentState actionType) {
		// Returns false without saving when the id matches. A null currentItem counts as a change.
		if (currentItem != null && currentItem.getId() == actionType.getId()) {
			return false;
		}

		currentItem = actionType;

		SharedPreferences preferences = getMeetingPreferences();
		currentItem.save(preferences, PREF_NAME_MIDWEEK);

		// The adapter receives the midweek and hall choices together, because both feed page 0.
		adapter.setMidweekItems(currentItem, brothersItem);
		return true;
	}

	/**
	 * Fills assignments with no student for the chosen assignment numbers, 10 and/or 5. Each one
	 * gets the first student that the filtered students query returns, and its Absent flag is
	 * reset to 0. Errors are logged but not shown.
	 */
	private void fillMissingStudents(DatabaseSession db, CalendarDate date, boolean students, boolean speakers) {
		Cursor cursor = null;
		try {
			List assignments = new ArrayList();
			if (students) {
				assignments.add(Integer.valueOf(10));
			}
			if (speakers) {
				assignments.add(Integer.valueOf(5));
			}

			// The list holds only the numbers whose flag is set. loadScheduleData calls this only
			// when at least one flag is set, so the list is never empty there.
			cursor = db.queryAssignments(date, assignments);
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			int idIndex = cursor.getColumnIndex("_id");
			int studentIndex = cursor.getColumnIndex("idStudent");
			int assignmentIndex = cursor.getColumnIndex("Assignment");
			int yearIndex = cursor.getColumnIndex("Year");
			int monthIndex = cursor.getColumnIndex("Month");
			int dayIndex = cursor.getColumnIndex("Day");

			do {
				if (cursor.isNull(studentIndex)) {
					long assignmentId = cursor.getLong(idIndex);
					int assignment = cursor.getInt(assignmentIndex);
					CalendarDate rowDate = new CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
					long studentId = -1L;
					// Only assignment numbers 10 and 5 are searched. Any other number from the
					// query leaves studentId at -1, and nothing is written for it.
					switch (assignment) {
					case 10:
					case 5:
						studentId = findStudent(db, rowDate, assignmentId, assignment);
						break;
					default:
						break;
					}
					if (studentId != -1L) {
						ContentValues values = new ContentValues();
						values.put("idStudent", Long.valueOf(studentId));
						values.put("Absent", Integer.valueOf(0));
						db.updateAssignment(assignmentId, values);
					}
				}
			} while (cursor.moveToNext());
		} catch (Exception ex) {
			ErrorHandler.logError(ex, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Weekend counterpart of switchPeriod. force is passed on as the refresh flag.
	 */
	private void switchWeekend(ScheduleParams.AssignmentState state, boolean force) {
		if (state.getId() != currentWeek.getId()) {
			showItemInfo(state);
			navigationDrawer.selectItem(currentWeek.getId(), false);
			applyWeekendSelection(state, force);
		}
	}

	/**
	 * Builds the weekend filter bundle for the row, role type and current speaker, and returns the
	 * first brother not in excludedIds, or -1.
	 */
	private long findWeekendAssignment(DatabaseSession db, CalendarDate date, long weekendId, long studentId, int assignmentType, long... excludedIds) {
		Bundle bundle = WeekendAssignmentDetailSave.createBundle(date, assignmentType, weekendId, studentId);
		return queryBrotherIds(db, bundle, excludedIds);
	}

	private void updateWeekTypeDisplay(int mode, boolean refresh) {
		// Returns with no change until the loader has delivered a ScheduleState and the drawer
		// fragment has been found.
		if (schedule == null || navigationDrawer == null) {
			return;
		}
		boolean weekendPage = mode == 1;
		boolean midweekPage = mode == 0;
		boolean fieldServicePage = mode == 2;
		boolean attendantsPage = mode == 3;
		// Each pair of fields is a half-open range [start, end) of drawer items. A range whose
		// start is not below its end shows nothing. The mode is the page shown: 0 shows the
		// midweek, halls and favourites ranges, 1 the weekend and contacts ones, 2 the field
		// service and recent ones and 3 the last two.
		int index = schedule.weekendStart;

		while (index < schedule.weekendEnd) {
			navigationDrawer.setItemActive(index, weekendPage);
			index++;
		}

		index = schedule.contactsStart;
		while (index < schedule.contactsEnd) {
			navigationDrawer.setItemActive(index, weekendPage);
			index++;
		}

		index = schedule.midweekStart;
		while (index < schedule.midweekEnd) {
			navigationDrawer.setItemActive(index, midweekPage);
			index++;
		}

		index = schedule.hallsStart;
		// The hall range ends at hallLimit, the same bound that HallClickHandler compares against.
		while (index < schedule.hallLimit) {
			navigationDrawer.setItemActive(index, midweekPage);
			index++;
		}

		index = schedule.favoritesStart;
		while (index < schedule.favoritesEnd) {
			navigationDrawer.setItemActive(index, midweekPage);
			index++;
		}

		index = schedule.fieldServiceStart;
		while (index < schedule.fieldServiceEnd) {
			navigationDrawer.setItemActive(index, fieldServicePage);
			index++;
		}

		index = schedule.recentStart;
		while (index < schedule.recentEnd) {
			navigationDrawer.setItemActive(index, fieldServicePage);
			index++;
		}

		index = schedule.attendantsStart;
		while (index < schedule.attendantsEnd) {
			navigationDrawer.setItemActive(index, attendantsPage);
			index++;
		}

		index = schedule.listStart;
		while (index < schedule.listEnd) {
			navigationDrawer.setItemActive(index, attendantsPage);
			index++;
		}

		// Showing or hiding entries does not redraw by itself. Callers batching several updates pass
		// false.
		if (refresh) {
			navigationDrawer.refresh();
		}
	}

	/**
	 * Adds missing congregation-task assignments for each service week of the period. For each
	 * checked task box, the week gets as many new assignees as the task still lacks, each taken
	 * from the task's candidate query.
	 */
	private void fillMissingTasks(DatabaseSession db, CalendarDate date, List taskBoxes) {
		boolean anyChecked = false;
		// The unchecked cast relies on the list holding only CheckBox objects built by
		// setupTaskCheckBoxes.
		for (CheckBox box : (List<CheckBox>) taskBoxes) {
			anyChecked |= box.isChecked();
		}
		Cursor cursor = null;
		try {
			// With no task box checked nothing is filled, so no service week is added either.
			cursor = anyChecked ? db.queryWeeks(-18, date, 1, true, false) : null;
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			// Read once per pass. It is passed into each task bundle so that the candidate query
			// knows whether tasks repeat weekly.
			boolean tasksScheduleWeekly = CongregationTasksPreference.isTasksScheduleWeekly(this);

			do {
				// Columns are read by position: 0 is the week id, 1 the week type, and 6, 7 and 8
				// are the year, month and day that CalendarDate reads. The query's column order
				// must keep these places.
				if (!DatabaseSession.isExcludedWeekType(cursor.getInt(1))) {
					CalendarDate rowDate = new CalendarDate(cursor, 6, 7, 8);
					// A week without a stored id is created first, together with empty task rows,
					// so that the new assignments have a week id.
					long weekId = ensureServiceWeek(db, cursor.getLong(0), rowDate);
					// Both exclusion lists live per week across all tasks, so a person or group
					// chosen for one task in a week is not chosen again for another task in the
					// same week.
					List publisherIds = new ArrayList();
					List groupIds = new ArrayList();
					for (CheckBox box : (List<CheckBox>) taskBoxes) {
						if (box.isChecked()) {
							CongregationTasksPreference.Task task = (CongregationTasksPreference.Task) box.getTag();
							int assigned = db.countTaskAssignments(weekId, task.id);
							// With 3 participants and 1 already assigned, slots 2 and 3 each run
							// one search.
							if (assigned < task.participants) {
								Bundle bundle = TaskAssignmentDetailSave.createBundle(weekId, rowDate,
										task.id, tasksScheduleWeekly, rowDate.getWeekday());
								// one new assignment for each participant still missing
								for (int slot = assigned + 1; slot <= task.participants; slot++) {
									long assigneeId;
									if (task.serviceGroups) {
										assigneeId = findTaskCandidate(db, bundle, AppUtils.toLongArray(groupIds));
										// Only positive ids count as found. They go into the
										// exclusion list of the matching kind, group or publisher,
										// before the next search.
										if (assigneeId > 0L) {
											groupIds.add(Long.valueOf(assigneeId));
										}
									} else {
										assigneeId = findTaskCandidate(db, bundle, AppUtils.toLongArray(publisherIds));
										if (assigneeId > 0L) {
											publisherIds.add(Long.valueOf(assigneeId));
										}
									}
									if (assigneeId > 0L) {
										db.addTaskAssignment(weekId, task.id, task.serviceGroups, assigneeId);
									}
								}
							}
						}
					}
				}
			} while (cursor.moveToNext());
		} catch (Exception ex) {
			ErrorHandler.logError(ex, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores an attendants choice and retitles page 3. refresh reloads that page. Nothing happens
	 * when the state is null or unchanged.
	 */
	private void applyMidweekSelection(ScheduleParams.AssignmentState state, boolean refresh) {
		if (state != null && setAttendants(state)) {
			if (refresh) {
				adapter.refreshAttendants();
			}
			adapter.setPageTitle(getAttendantsTitle(state), 3);
		}
	}

	/**
	 * Returns the first _id not in excludedIds, or -1 when the cursor is null, empty or fully
	 * excluded. Rows 5, 9 and 12 with excluded {5, 12} give 9. The cursor is not closed here;
	 * callers close it.
	 */
	private long findFirstMatchingId(Cursor cursor, long... excludedIds) {
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("_id");
			do {
				long id = cursor.getLong(idIndex);
				if (isNotExcluded(id, excludedIds)) {
					return id;
				}
			} while (cursor.moveToNext());
		}
		return -1L;
	}

	private void selectSortItem(MenuItem item) {
		// The entry added in onCreateOptionsMenu is unchecked and loses its icon before the chosen
		// item is checked. For descending order the chosen item then gets an icon, which
		// applySortMenuItem reads on the next tap.
		sortSubMenuItem.setChecked(false);
		item.setChecked(true);
		sortSubMenuItem.setIcon(null);
		if (!sortAscending) {
			item.setIcon(2131230841);
		}
	}

	private void fillMissingAssignments(DatabaseSession db, CalendarDate date, boolean prayer, boolean chairman, boolean reader) {
		Cursor cursor = null;
		try {
			// Weekend counterpart of autoFillAssignments. It works on rows from queryWeekRows and
			// fills chairman, reader and closing prayer with the same first-fit search.
			cursor = db.queryWeekRows(date, 1, true, false);
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}

			int idIndex = cursor.getColumnIndex("_id");
			int yearIndex = cursor.getColumnIndex("Year");
			int monthIndex = cursor.getColumnIndex("Month");
			int dayIndex = cursor.getColumnIndex("Day");
			int studentIndex = cursor.getColumnIndex("idStudent");
			int chairmanIndex = cursor.getColumnIndex("idChairman");
			int readerIndex = cursor.getColumnIndex("idReader");
			int prayerCIndex = cursor.getColumnIndex("idPrayerC");
			int prayerTypeIndex = cursor.getColumnIndex("Prayer");
			cursor.getColumnIndex("Confirmed");
			int specialEventIdIndex = cursor.getColumnIndex("idSpecialEvent");
			int weekTypeIndex = cursor.getColumnIndex("WeekType");

			do {
				// The same skip rule as the midweek pass, written as its inverse: a row is
				// processed unless it has a special event with a skipped week type.
				if (cursor.isNull(specialEventIdIndex) || !DatabaseSession.isSkippedWeekType(cursor.getInt(weekTypeIndex))) {
					if (cursor.getLong(idIndex) != 0L) {
						long assignmentId = cursor.getLong(idIndex);
						CalendarDate rowDate = new CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
						int prayerType = cursor.getInt(prayerTypeIndex);
						long studentId = cursor.isNull(studentIndex) ? -1L : cursor.getLong(studentIndex);
						long chairmanId = cursor.isNull(chairmanIndex) ? -1L : cursor.getLong(chairmanIndex);
						long readerId = cursor.isNull(readerIndex) ? -1L : cursor.getLong(readerIndex);
						long prayerCId = cursor.isNull(prayerCIndex) ? -1L : cursor.getLong(prayerCIndex);
						if (chairman && chairmanId == -1L) {
							// The chairman excludes the speaker and the current reader. The
							// reader, filled next, excludes the speaker and the chairman just
							// chosen.
							chairmanId = findWeekendAssignment(db, rowDate, assignmentId, studentId, -430, new long[] {studentId, readerId});
						}
						if (reader && readerId == -1L) {
							readerId = findWeekendAssignment(db, rowDate, assignmentId, studentId, -440, new long[] {studentId, chairmanId});
						}
						// The closing prayer is filled only when the Prayer column is 0, and it
						// excludes the chairman.
						if (prayer && prayerCId == -1L && prayerType == 0) {
							prayerCId = findWeekendAssignment(db, rowDate, assignmentId, studentId, -250, new long[] {chairmanId});
						}
						// Only found ids are put, so an existing assignment is never cleared by
						// this pass.
						ContentValues values = new ContentValues();
						if (chairmanId != -1L) {
							values.put("idChairman", Long.valueOf(chairmanId));
						}
						if (prayerCId != -1L) {
							values.put("idPrayerC", Long.valueOf(prayerCId));
						}
						if (readerId != -1L) {
							values.put("idReader", Long.valueOf(readerId));
						}
						// rows without a stored id are inserted as new weeks
						if (assignmentId < 0L) {
							rowDate.fillValues(values);
							CalendarDate normalized = rowDate.copy();
							normalized.normalize();
							normalized.putField(values, "Week");
							db.insertWeekRow(values);
						} else {
							db.updateWeekRow(assignmentId, values);
						}
					}
				}
			} while (cursor.moveToNext());
		} catch (Exception ex) {
			ErrorHandler.logError(ex, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Weekend counterpart of applyMidweekSelection. It stores the choice through setCurrentWeek
	 * and retitles page 1.
	 */
	private void applyWeekendSelection(ScheduleParams.AssignmentState state, boolean refresh) {
		if (state != null && setCurrentWeek(state)) {
			if (refresh) {
				adapter.refreshWeekend();
			}
			adapter.setPageTitle(getBrothersTitle(state), 1);
		}
	}

	/**
	 * Runs the publishers query with Boolean.TRUE as the sort flag and returns its first id, with
	 * no exclusions, or -1.
	 */
	private long findServiceAssignmentId(DatabaseSession db, CalendarDate date, long weekendId, long studentId, String countryCode, ServiceAssignmentDetailSave.BundleWrapper role) {
		Bundle bundle = ServiceAssignmentDetailSave.createBundle(date, weekendId, studentId, countryCode, role);
		Cursor cursor = null;
		try {
			cursor = queryPublisherCursor(db, bundle, Boolean.valueOf(true));
			return findFirstMatchingId(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean setCurrentWeek(ScheduleParams.AssignmentState state) {
		if (currentWeek == null || currentWeek.getId() != state.getId()) {
			currentWeek = state;
			// The floating button is updated before the adapter sees the new item, because on page
			// 1 its visibility depends on the new currentWeek id being -11.
			updateFabVisibility(adapter.getMode());
			// Same "meeting" file that getMeetingPreferences returns.
			SharedPreferences prefs = getSharedPreferences("meeting", MODE_PRIVATE);
			currentWeek.save(prefs, PREF_NAME_WEEK);
			adapter.setWeekendItem(currentWeek);
			return true;
		}
		return false;
	}

	/**
	 * Opens the editor for a page 3 row. A row without a stored id and with an excluded week type
	 * opens its special event instead.
	 */
	private void openAssignmentEditor(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		long assignmentId = bundle.getLong("_id");
		if (assignmentId < 0L && DatabaseSession.isExcludedWeekType(bundle.getInt("WeekType"))) {
			showSpecialEvent(bundle.getLong("idSpecialEvent"));
			return;
		}

		Bundle repeatBundle = null;
		if (assignmentId > 0L) {
			// The outline bundle is looked up only for stored rows. When it is null, the editor
			// gets a new bundle with just the row date and its Meeting value.
			repeatBundle = ActivityHelper.loadOutlineBundle(bundle.getLong("_id"), this);
		}
		Bundle editorBundle = repeatBundle;
		if (editorBundle == null) {
			editorBundle = new Bundle();
			new CalendarDate(bundle).saveTo(editorBundle);
			editorBundle.putInt("Meeting", bundle.getInt("Meeting"));
		}
		ActivityHelper.openTaskAssignmentSave(this, editorBundle, 510);
	}

	private void openWeekendEditor(Bundle bundle) {
		// A null bundle skips the special-event check and is passed on unchanged.
		if (bundle != null && bundle.getLong("_id") < 0L && DatabaseSession.isExcludedWeekType(bundle.getInt("WeekType"))) {
			showSpecialEvent(bundle.getLong("idSpecialEvent"));
		} else {
			ActivityHelper.openWeekendAssignment(this, bundle, 525);
		}
	}

	/**
	 * Opens a page 2 row. Week type 0 goes to the service assignment editor; any other type opens
	 * the special event whose id is the negated _id, so an _id of -7 opens event 7.
	 */
	private void openEventEditor(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		int weekType = bundle.getInt("WeekType");
		if (weekType == 0) {
			ActivityHelper.openServiceAssignmentSave(this, bundle, 510);
			return;
		}
		showSpecialEvent(-bundle.getLong("_id"));
	}

    /**
     * Walks the candidates of a service task and returns the id of the first one that fits the open slots,
     * marking the slots it fills; -1 if none fits.
     */
    private long findServiceCandidate(DatabaseSession db, long idTask, RecordFactory.CalendarDate date, long idService
            , String filter, String sort, List excluded, List slots, int needed) {
        Bundle bundle = ServiceAssignmentDetailSave.buildFilterBundle(idTask, date, idService, filter, sort, excluded);
        Cursor cursor = null;
        try {
            cursor = queryPublisherCursor(db, bundle, Boolean.FALSE);
            if (cursor != null && cursor.moveToFirst()) {
                int columnId = cursor.getColumnIndex("_id");
                int columnTransport = cursor.getColumnIndexOrThrow("Transport");
                int columnPioneer = cursor.getColumnIndexOrThrow("Pioneer");
                int columnStatus = cursor.getColumnIndexOrThrow("Status");
                int columnSex = cursor.getColumnIndexOrThrow("SexMF");
                // Counted once before the candidate loop and not recounted after slots are marked.
                int freeSlots = 0;
                for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                    if (!slot.assigned) {
                        freeSlots++;
                    }
                }
                do {
                    long id = cursor.getLong(columnId);
                    // With fewer free slots than needed, the first candidate is taken at once, and
                    // every slot it matches is marked.
                    if (freeSlots < needed) {
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                slot.assigned = true;
                            }
                        }
                        return id;
                    }
                    // With exactly as many free slots as needed, a candidate is taken only if it
                    // matches some slot, and just that one slot is marked.
                    if (freeSlots == needed) {
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                slot.assigned = true;
                                return id;
                            }
                        }
                        // continue in a do-while still runs moveToNext, so the next candidate is
                        // tried.
                        continue;
                    }
                    // With more free slots than needed and one needed, the first slot that the
                    // candidate matches is marked, as with exactly as many free slots.
                    if (needed == 1) {
                        Iterator iterator = slots.iterator();
                        while (iterator.hasNext()) {
                            ServiceAssignmentDetailSave.Slot slot = (ServiceAssignmentDetailSave.Slot) iterator.next();
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                slot.assigned = true;
                                return id;
                            }
                        }
                    } else {
                        // With more free slots than needed and more than one needed, a candidate
                        // is taken only if it matches at least two slots, and then all of them are
                        // marked. With needed 3 and 5 free, a candidate matching 2 slots is taken;
                        // one matching 1 is skipped.
                        int matching = 0;
                        for (ServiceAssignmentDetailSave.Slot slot : (List<ServiceAssignmentDetailSave.Slot>) slots) {
                            if (ServiceAssignmentDetailSave.matches(slot, cursor, columnTransport, columnPioneer
                                    , columnStatus, columnSex)) {
                                matching++;
                            }
                        }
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
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void showItemInfo(ScheduleParams.AssignmentState item) {
        // Shows a fixed message line followed by the item's formatted title and description.
        ErrorHandler.showInfo(this, getString(2131755623) + "\n"
                + StringUtils.formatTitle(item.getTitle(), item.getDescription()));
    }

    private boolean isNotExcluded(long id, long... excluded) {
        // Linear scan. An empty array keeps every id.
        for (long excludedId : excluded) {
            if (excludedId == id) {
                return false;
            }
        }
        return true;
    }

    private void applySortMenuItem(MenuItem item) {
        // Tapping the checked ascending entry (no icon) gives false, descending. Tapping it again
        // while it shows the icon gives true. Tapping an unchecked entry without an icon gives
        // true.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();
        adapter.setSortAscending(sortAscending);
        // The choice is stored before selectSortItem runs, so the menu icon reflects the new
        // direction.
        SharedPreferences.Editor editor = getMeetingPreferences().edit();
        editor.putInt(PRE_KEY_SORT_MENU, sortMenuId);
        editor.putBoolean(PREF_KEY_SORT, sortAscending);
        editor.apply();
        selectSortItem(item);
    }

    private long findStudent(DatabaseSession db, RecordFactory.CalendarDate date, long idWeek, int assignment) {
        Cursor cursor = null;
        try {
            // Same filter as the midweek search, but the students query's first row is returned
            // with no exclusions, or -1 when it is empty.
            Bundle bundle = AssignmentDetailSave.buildFilterBundle(date, idWeek, assignment, true);
            bundle.putBoolean("AssignmentAssistant", false);
            cursor = db.queryStudents(MeetingListFragment.buildSortOrder(this, 5, true, -2000, false
                    , MeetingListFragment.ListType.Students, Boolean.FALSE), null, -2L, -2000, false, bundle);
            if (cursor != null && cursor.moveToFirst()) {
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
        // Depends on the selected schedule type. It switches page 0's row clicks and context menu
        // between the draft forms and the plain assignment forms.
        return ScheduleHelper.isDraftAllowed(getCurrentTypeId(), false);
    }

    private void selectAttendantsItem() {
        // Falls back to the -18 entry when the saved id has no entry in the rebuilt drawer.
        if (!navigationDrawer.selectItem(attendantsItem.getId(), true)) {
            navigationDrawer.selectItem(-18L, true);
        }
    }

    private void showSpecialEvent(long idSpecialEvent) {
        // The id is narrowed to int before the event bundle is loaded, and the editor result comes
        // back with request code 510.
        ActivityHelper.openSpecialEventSave(this, ActivityHelper.loadSpecialEventBundle((int) idSpecialEvent, this), 510);
    }

    /**
     * Same first-fit search as queryBrotherIds, taking a ready-made filter bundle.
     */
    private long findBrother(DatabaseSession db, Bundle bundle, long... excluded) {
        Cursor cursor = null;
        try {
            cursor = db.queryBrothers(MeetingListFragment.buildSortOrder(this, 7, true, -2000, false
                    , MeetingListFragment.ListType.Brothers, Boolean.FALSE), null, -2L, -2000, false, bundle);
            return findFirstMatchingId(cursor, excluded);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void selectFieldServiceItem() {
        // Falls back to the -15 entry when the saved field-service id is not in the drawer.
        if (!navigationDrawer.selectItem(fieldServiceItem.getId(), true)) {
            navigationDrawer.selectItem(-15L, true);
        }
    }

    private void showAssignment(Bundle bundle) {
        // A negative assignment number marks a row that is not a regular assignment. Without a
        // special event it asks to delete the row; with one it opens the event.
        if (bundle.getInt("Assignment") < 0) {
            long idSpecialEvent = bundle.getLong("idSpecialEvent");
            if (idSpecialEvent == 0L) {
                confirmDeleteEntry(bundle);
            } else {
                showSpecialEvent(idSpecialEvent);
            }
        } else {
            ActivityHelper.openAssignmentForm(this, bundle, 515);
        }
    }

    private long findTaskCandidate(DatabaseSession db, Bundle bundle, long... excluded) {
        Cursor cursor = null;
        try {
            // Only the task id and the date are taken from the bundle. The two null arguments are
            // passed unchanged to the candidate query.
            cursor = db.queryTaskCandidates(bundle.getLong("idTask"), new RecordFactory.CalendarDate(bundle), null, null);
            return findFirstMatchingId(cursor, excluded);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void selectCurrentWeekItem() {
        // Falls back to the -5 hall entry when the saved hall id is not in the drawer.
        if (!navigationDrawer.selectItem(brothersItem.getId(), true)) {
            navigationDrawer.selectItem(-5L, true);
        }
    }

    private void addSpecialEvent(Bundle bundle) {
        ActivityHelper.openSpecialEventSave(this, bundle, 510);
    }

    private RecordFactory.CalendarDate getCurrentAttributes() {
        // Returns the shared cached object, so changes made by callers, such as selectAll, persist
        // in the cache.
        return attributesForType(getCurrentTypeId());
    }

    private void selectCurrentItem() {
        // Falls back to the -2 midweek entry when the saved id is not in the drawer.
        if (!navigationDrawer.selectItem(currentItem.getId(), true)) {
            navigationDrawer.selectItem(-2L, true);
        }
    }

    /**
     * Returns the cached attributes of the given schedule type.
     */
    private RecordFactory.CalendarDate attributesForType(int type) {
        RecordFactory.CalendarDate attributes;
        switch (type) {
            case 2:
                attributes = attrsQuarter;
                break;
            case 3:
                attributes = attrsHalfYear;
                break;
            case 4:
                attributes = attrsYear;
                break;
            case 6:
                attributes = attrsWeek;
                break;
            case 8:
                attributes = attrsTwoMonths;
                break;
            default:
                attributes = attrsDefault;
                break;
        }
        return attributes;
    }

    private void selectBrothersItem() {
        // The fallback depends on cbe: -9 when it is on, otherwise -10, the entry that onCreate
        // forces when cbe is off.
        if (!navigationDrawer.selectItem(currentWeek.getId(), true)) {
            navigationDrawer.selectItem(displayOptions.cbeEnabled ? -9L : -10L, true);
        }
    }

    private AppUtils.GroupFilter getSelectedGroup() {
        // Returns the group currently selected in the GroupSelector. Its groupId is the schedule
        // type used throughout.
        return dataController.getCurrentGroup();
    }

    /**
     * Clears the chosen roles over the period around date on one write session. Each section runs
     * only when one of its flags is set. The task boxes are always passed on, and their helper
     * writes nothing when no box is checked.
     */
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
            // Each clear helper catches its own exceptions, so a failure in one section still lets
            // the later sections run and the confirmation toast appear.
            clearCongregationTasks(db, date, taskCheckBoxes);
            ErrorHandler.showToast(this, 2131755140);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        } finally {
            // The session is closed and the pages reloaded even after a failure.
            db.close();
            reloadData();
        }
    }

    private int getCurrentTypeId() {
        // The group id is a long and is narrowed to int here.
        return (int) getSelectedGroup().groupId;
    }

    private void clearMidweekAssignments(DatabaseSession db, RecordFactory.CalendarDate date, boolean clearPrayers
            , boolean clearChairmanLAMM, boolean clearTreasures, boolean clearGems, boolean clearCounselors
            , boolean clearCongregationBS, boolean clearReaderBS) {
        try {
            // Puts NULL into each chosen column and sends them all in one update over the period.
            // The caller invokes this only when a flag is set, so the set is never empty.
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

    private long ensureServiceWeek(DatabaseSession db, long idService, RecordFactory.CalendarDate date) {
        // A negative id marks a week that is not stored yet. It is inserted with flag 1 or 0 from
        // date.isFlagged(), then gets one empty task row per participant of every task. Two tasks
        // with 2 and 1 participants give 3 rows.
        if (idService < 0L) {
            idService = db.insertServiceWeek(db.buildServiceWeek(date, date.isFlagged() ? 1 : 0, ""));
            if (idService != -1L) {
                for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(this, true)) {
                    for (int participant = 1; participant <= task.participants; participant++) {
                        db.insertTaskAssignment(idService, task.id, task.serviceGroups, 0L);
                    }
                }
            }
        }
        // Returns the stored id unchanged, the new id, or the insert result when that insert
        // failed.
        return idService;
    }

    private void clearFieldServiceAssignments(DatabaseSession db, RecordFactory.CalendarDate date
            , boolean clearConductors, boolean clearPublishers) {
        try {
            // Conductors and publishers are cleared by separate updates on their own tables.
            if (clearConductors) {
                ContentValues values = new ContentValues();
                values.putNull("idConductor");
                db.updateFieldServiceMeetings(date, 1, values);
            }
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
        // From API 26 on, the title comes from the tooltip that onRowContextMenu sets on talk
        // entries. Older versions reload the talk bundle by the negated item id and read its
        // Title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return item.getTooltipText().toString();
        }
        return ActivityHelper.loadPublicTalkBundle(-item.getItemId(), this).getString("Title");
    }

    private void clearStudentAssignments(DatabaseSession db, RecordFactory.CalendarDate date
            , boolean clearStudents10, boolean clearStudents5) {
        try {
            ContentValues values = new ContentValues();
            values.putNull("idStudent");
            // Only the assignment numbers whose flag is set, 10 and/or 5, lose their student.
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

    private String getFieldServiceTitle(ScheduleParams.AssignmentState item) {
        // The -15 entry gets a fixed page title; other entries use their own title.
        // getCurrentWeekTitle, getAttendantsTitle and getBrothersTitle apply the same rule to -5,
        // -18 and -9.
        if (item.getId() == -15) {
            return getString(2131755475);
        }
        return item.getTitle();
    }

    private void clearCongregationTasks(DatabaseSession db, RecordFactory.CalendarDate date, List taskCheckBoxes) {
        try {
            // Each checked task box clears its own task over the period. Unchecked boxes leave
            // their task as it is.
            for (CheckBox box : (List<CheckBox>) taskCheckBoxes) {
                if (box.isChecked()) {
                    ContentValues values = new ContentValues();
                    values.putNull("idAssigned");
                    db.updateCongregationTasks(date, 1, ((CongregationTasksPreference.Task) box.getTag()).id, values);
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getCurrentWeekTitle(ScheduleParams.AssignmentState previous, ScheduleParams.AssignmentState item) {
        // Uses only its second argument; previous has no effect on the title.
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
            if (clearPrayer) {
                values.putNull("idPrayerC");
            }
            db.updateWeekendMeetings(date, 1, values);
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
    }

    private String getAttendantsTitle(ScheduleParams.AssignmentState item) {
        if (item.getId() == -18) {
            return getString(2131755586);
        }
        return item.getTitle();
    }

    /**
     * Returns what removeEntry reports, or false after an exception has been handled. The session
     * is closed in finally either way.
     */
    private boolean deleteEntry(long id) {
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

    private String getBrothersTitle(ScheduleParams.AssignmentState item) {
        if (item.getId() == -9) {
            return getString(2131755595);
        }
        return item.getTitle();
    }

    /**
     * Same pattern as deleteEntry, for all assignments of one hall in the week of date.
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
        // Private preferences file shared by every setting of this screen.
        return getSharedPreferences("meeting", MODE_PRIVATE);
    }

    /**
     * Asks for confirmation before deleting the assignments of the week's hall.
     */
    private void showHallPicker() {
        // Reads the row saved by the last context menu, so it acts on the row that was
        // long-pressed, not on the current selection.
        final RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(arguments, "Week");
        final int hall = arguments.getInt("Hall");
        int messageId;
        // Halls 1 and 2 get their own message; any other hall number gets the third one.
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
                StringUtils.format(this, messageId, date.format(this))
                , 2131755644
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pages reload only when the delete reports success.
                        if (deleteAssignmentChecked(date
                                , hall))
                            MainActivity.this.reloadData();
                    }
                });
    }

    private void openGroup(RecordFactory.CalendarDate date, int groupId) {
        // The -1 hall and midweek values tell onKeyUp that there is no drawer entry to restore on
        // Back.
        switchToGroup(date, groupId, -1, -1);
    }

    private void confirmDeleteEntry(final Bundle bundle) {
        // The delete runs only after confirmation, and reloadData runs only when deleteEntry
        // returns true.
        AppUtils.showConfirm(this, getString(2131755424), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MainActivity.this.deleteEntry(bundle.getLong("_id"))) {
                    MainActivity.this.reloadData();
                }
            }
        });
    }

    /**
     * Switches the schedule type to groupId with the period placed at date. It first records the
     * current type, a copy of its date, and the hall and midweek drawer ids, so that onKeyUp can
     * undo the switch on Back.
     */
    private void switchToGroup(RecordFactory.CalendarDate date, int groupId, int hall, int midweek) {
        int currentId = getCurrentTypeId();
        OptionState state = listenerHolder;
        state.lastChanged = true;
        state.lastDate = attributesForType(currentId).copy();
        state.option = currentId;
        state.hall = hall;
        state.midweek = midweek;
        // attributesForType hands out the cached object itself, so the writes below change the
        // cache. Types 1, -10 and every unlisted type share attrsDefault; state.lastDate is a
        // copy, so Back still finds the date that was left.
        RecordFactory.CalendarDate attributes = attributesForType(groupId);
        // Every type takes the year. Monthly-style types also take the month, and -10 and the
        // default branch take the full date, while type 4 keeps its own month and day.
        attributes.year = date.year;
        int index;
        // index is the position of groupId in the list built by showSortDialog: 6→0, 1→1, 8→2,
        // 2→3, 3→4, 4→5, -10→6. Both lists must keep the same order.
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
        // period is shown again and the list is reloaded in place.
        if (dataController.getSelectedIndex() == index) {
            selectPosition(groupId);
            adapter.refreshAllPages(false);
        } else {
            // The second argument is true on a real index change, and the new period is then
            // applied through selectPosition.
            dataController.setSelectedIndex(index, true);
            selectPosition(groupId);
        }
    }

    private ExportManager.ExportSession getImportSession() {
        // Returns null when the launching intent has no data URI.
        Intent intent = getIntent();
        ExportManager.ExportSession file = null;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                file = new ExportManager.ExportSession(uri);
            }
        }
        return file;
    }

    private void openScheduleGroup(RecordFactory.CalendarDate date) {
        // Type 6 is index 0 of the sort list and takes the full date.
        openGroup(date, 6);
    }

    private List setupTaskCheckBoxes(View view) {
        // Adds one check box per congregation task under the task layout, plus a box that checks
        // or unchecks all of them. The returned list is what the fill, clear and export paths
        // read.
        final List checkBoxes = new ArrayList<>();
        final CheckBox allTasks = (CheckBox) view.findViewById(2131296464);
        // Without cbeEnabled the task section is hidden and the returned list is
        // empty. clearCongregationTasks then does nothing.
        if (!displayOptions.cbeEnabled) {
            view.findViewById(2131297062).setVisibility(View.GONE);
        } else {
            // keeps the "all tasks" box in step with the single boxes without firing its own listener
            CompoundButton.OnCheckedChangeListener taskListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (!isChecked) {
                        allTasks.setClickable(false);
                        allTasks.setChecked(false);
                        allTasks.setClickable(true);
                    } else if (MainActivity.this.allChecked(checkBoxes)) {
                        allTasks.setClickable(false);
                        allTasks.setChecked(true);
                        allTasks.setClickable(true);
                    }
                }
            };
            ViewGroup group = (LinearLayout) view.findViewById(2131297064);
            // Margins are converted from dp so that the spacing matches across screen densities.
            // One params object is shared by all boxes.
            int marginTop = (int) AppUtils.dpToPx(this, 2.0F);
            int marginStart = (int) AppUtils.dpToPx(this, 8.0F);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(marginStart, marginTop, 0, 0);
            // Each box carries its Task in the tag. The task id, participants and serviceGroups
            // fields are read back from there by fillMissingTasks and clearCongregationTasks.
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
                    // Calls made by taskListener arrive while the box is unclickable and are
                    // ignored, so syncing it from a child does not push its state back onto the
                    // other boxes.
                    if (allTasks.isClickable()) {
                        for (CheckBox box : (List<CheckBox>) checkBoxes) {
                            box.setChecked(isChecked);
                        }
                    }
                }
            });
            // Checked after both listeners are attached, so every task box starts checked through
            // the listener above.
            allTasks.setChecked(true);
        }
        return checkBoxes;
    }

    private boolean handleImportIntent() {
        try {
            final Intent i = getIntent();
            // Returns true for an import intent even when no session can be built from it, and
            // onCreate then skips its startup dialogs. Any exception is handled and gives false.
            if (ExportManager.isImportIntent(i)) {
                final ExportManager.ExportSession importSession = getImportSession();
                if (importSession != null) {
                    // The list is replaced each time, so items from an earlier check are dropped.
                    ImportPreferenceBase.CheckReadyToImport(this
                            , importedList = new ArrayList()
                            , importSession
                            , ImportPreference.getItemsToImportBase()
                            , ImportPreference.GetImportListenerBase(this)
                            , true);
                }
                return true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this);
        }
        return false;
    }

    private CharSequence getGroupTitle(RecordFactory.CalendarDate date, int groupId) {
        // The -10 type gets a fixed title; other types are titled from their date.
        if (groupId != -10) {
            return RecordFactory.getTypeTitle(this, date, groupId);
        }
        return getString(2131755650);
    }

    private boolean shouldRestoreState(Bundle savedInstanceState) {
        // On recreation this only rebuilds the pending import list when a size above 0 was saved,
        // and returns false. On a first start it reports whether an import or a database restore
        // is being handled.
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

    private CharSequence titleForOption(RecordFactory.CalendarDate att, int option) {
        // Types 2, 3 and 8 have their own label, and all other types share the last one. att is
        // not read.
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

    private void initSelections() {
        // Six fresh dates are filled from the full record set when lmmo is on, or the basic set
        // otherwise. onCreate uses this only when there is no saved state.
        attrsWeek = new RecordFactory.CalendarDate();
        attrsDefault = new RecordFactory.CalendarDate();
        attrsTwoMonths = new RecordFactory.CalendarDate();
        attrsQuarter = new RecordFactory.CalendarDate();
        attrsHalfYear = new RecordFactory.CalendarDate();
        attrsYear = new RecordFactory.CalendarDate();

        RecordFactory.fillDates(displayOptions.lmmoEnabled ? RecordFactory.fullRecords()
                        : RecordFactory.basicRecords(), attrsWeek, attrsDefault, attrsTwoMonths,
                attrsQuarter, attrsHalfYear, attrsYear);
    }

    /**
     * Builds a task that exports the chosen parts over the date range. The flags are matched by
     * position, so the call in showExportDialog must pass its check boxes in the same order.
     */
    private Runnable createLoadTask(final ExportManager.ExportAction exportAction,
                                    final Activity activity, final RecordFactory.CalendarDate startDate,
                                    final RecordFactory.CalendarDate endDate,
                                    final boolean students, final boolean chairman, final boolean bibleStudy,
                                    final boolean counselors, final boolean assistants, final boolean openingPrayer,
                                    final boolean living, final boolean treasures, final boolean symposium,
                                    final boolean bibleStudyReader, final boolean gems,
                                    final boolean closingPrayer, final boolean speakers, final boolean weekendParts,
                                    final boolean invitations, final boolean conductors,
                                    final boolean shifts, final List activities) {
        return new Runnable() {

            @Override
            public void run() {
                // The task opens its own session with true as the flag and closes it in finally.
                // It does not share any session of the UI thread.
                DatabaseSession database = new DatabaseSession(
                        activity, true);
                try {
                    database.open();
                    RecordFactory.MeetingQuery query = new RecordFactory.MeetingQuery(startDate,
                            endDate);

                    Cursor cursor = database.query(
                            query, students, chairman, bibleStudy, counselors,
                            assistants, openingPrayer, living, treasures,
                            symposium, bibleStudyReader,
                            gems, closingPrayer, speakers,
                            weekendParts, invitations, conductors,
                            shifts, activities);

                    String reportTitle = activity.getString(

                            R.string.reportTitle_meetings);
                    String subTitle = RecordFactory
                            .buildSummary(activity,
                                    query).toString();
                    ReportBuilder builder = new ReportBuilder(
                            activity, cursor);
                    String nameTitle = activity
                            .getString(R.string.lbl_studentName1);
                    // The report gets a single name column with weight 3 before export.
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
                                    ActivityHelper.getCodeFor10000(
                                            startDate, endDate),
                                    R.drawable.th004_10000, null,
                                    ActivityHelper
                                            .getMeetingsLabel(activity));
                } catch (Exception e) {
                    // Errors are handed to ErrorHandler.handle from the worker thread and are not
                    // thrown.
                    ErrorHandler.handle(e, activity);
                } finally {
                    database.close();
                }
            }
        };
    }

    private boolean allChecked(List boxes) {
        // An empty list returns true.
        for (CheckBox chk : (List<CheckBox>) boxes) {
            if (!chk.isChecked()) {
                return false;
            }
        }

        return true;
    }

    private void toggleGroupBy(MenuItem menuItem) {
        // Flips the check, stores the new value, then passes it to the adapter.
        menuItem.setChecked(!menuItem.isChecked());
        groupBy = menuItem.isChecked();
        SharedPreferences.Editor editor = getMeetingPreferences().edit();
        editor.putBoolean(PRE_KEY_GROUP_BY, groupBy);
        editor.apply();
        adapter.setGroupBy(groupBy);
    }

    private boolean isSpecialGroup() {
        // True for midweek choices -2 and -3. Page 0's click, context menu and hall handlers
        // switch behaviour on it.
        int state = currentItem.getId();

        return (state == -3) || (state == -2);
    }

    private void openEventFromBundle(Bundle bundle) {
        long specialEventID = bundle.getLong("idSpecialEvent");

        // A special event is opened only when the id is non-zero and the week type is valid.
        // Otherwise the stored task bundle is loaded by _id, with a date-only bundle as fallback.
        if ((specialEventID != 0L) && (DatabaseSession.isWeekTypeValid(bundle.getInt("WeekType")))) {
            showSpecialEvent(specialEventID);
        } else {
            long eventID = bundle.getLong("_id");
            Bundle saved = ActivityHelper
                    .loadTaskBundle(eventID, this);

            if (saved == null) {
                saved = new Bundle();
                new RecordFactory.CalendarDate(bundle).saveTo(saved);
            }

            ActivityHelper.openMidweekSave(this, saved, 510);
        }
    }

    private void setupDrawer() {
        // Builds the action tray and wires its item ids to screens. It ends with
        // updateMenuVisibility, which reads adapter and currentItem, so onCreate must call it
        // after both exist.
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
                            // Item 22 does not act directly: it stores the export action through
                            // requestAction, which may wait for a permission result.
                            switch (menuItem.getItemId()) {
                                case 100:
                                    drawerLayout.openDrawer(contentView);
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
            // The dark theme shows every tray entry; the light theme adds entry 100, which opens
            // the drawer.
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

            // Disables the entries that do not belong to the page shown at start.
            updateMenuVisibility(adapter.getMode());
        }
    }

    private void selectAllCurrent() {
        // Selects every record of the current type's cached period, then reapplies titles and date
        // through selectPosition.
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
        // Request code 0 makes onActivityResult reload all pages whatever the result.
        Intent intent = new Intent(this,
                InvitationListActivity.class);
        intent.putExtra("Option", getCurrentTypeId());
        getCurrentAttributes().addToIntent(intent);
        intent.putExtra("ForMultiSelection", true);

        startActivityForResult(intent, 0);
    }

    private void showFilterDialog() {
        // Builds the auto-fill dialog. Its period starts as a copy of attrsDefault, which the
        // previous and next buttons move without touching the cache. The OK and default buttons
        // receive the copy and every check box.
        View dialogView = AppUtils.inflateLayout(this,
                R.layout.dialog_assignment);
        final RecordFactory.CalendarDate copy = attrsDefault.copy();
        final TextView dateText = (TextView) dialogView
                .findViewById(R.id.txt_date);
        final TextView countText = (TextView) dialogView
                .findViewById(R.id.txt_numAssignments);
        // Redraws the date and count from the copy. It runs once now and after each step.
        AppUtils.Reloadable reloadable = new AppUtils.Reloadable() {

            @Override
            public void reload() {
                dateText.setText(RecordFactory.formatDate(
                        MainActivity.this, copy.date));
                countText.setText(String.valueOf(copy.count));
            }
        };

        reloadable.reload();
        Button previousButton = (Button) dialogView
                .findViewById(R.id.button_previousAssignments);
        Button nextButton = (Button) dialogView
                .findViewById(R.id.button_nextAssignments);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves the copy one step back; next moves it one step forward.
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

        final CheckBox chkPrayers = (CheckBox) dialogView
                .findViewById(R.id.chk_specialEvent);
        final CheckBox chkChairman = (CheckBox) dialogView
                .findViewById(R.id.chk_studentAssignment);
        final CheckBox chkTreasures = (CheckBox) dialogView
                .findViewById(R.id.chk_assistantAssignment);
        final CheckBox chkGems = (CheckBox) dialogView
                .findViewById(R.id.chk_videoAssignment);
        final CheckBox chkBibleReading = (CheckBox) dialogView
                .findViewById(R.id.chk_b1);
        final CheckBox chkTalks = (CheckBox) dialogView
                .findViewById(R.id.chk_b2);
        final CheckBox chkCounselors = (CheckBox) dialogView
                .findViewById(R.id.chk_b3);
        final CheckBox chkCongregationBS = (CheckBox) dialogView
                .findViewById(R.id.chk_b4);

        final CheckBox chkReaderBS = (CheckBox) dialogView
                .findViewById(R.id.chk_sundaySchool);

        // The midweek section is wired only when lmmoEnabled is true. Otherwise its boxes are never
        // set here and keep the state the layout gives them.
        if (!displayOptions.lmmoEnabled) {
            dialogView.findViewById(R.id.lbl_region).setVisibility(View.GONE);
        } else {
            final CheckBox chkAllMidweek = (CheckBox) dialogView.findViewById(R.id.chk_all);
            final CheckBox chkVisit = (CheckBox) dialogView.findViewById(R.id.chk_visit);
            final CheckBox chkComment = (CheckBox) dialogView.findViewById(R.id.chk_comment);
            chkVisit.setTextColor(AppUtils.getColorCompat(this, R.color.commentText));
            chkComment.setTextColor(AppUtils.getColorCompat(this, R.color.commentText));
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The "all" box is made unclickable while it is synced from its children,
                    // so that it does not push its state back onto them.
                    if(!chkAllMidweek.isClickable()) {
                        return;
                    }
                    chkPrayers.setChecked(isChecked);
                    chkBibleReading.setChecked(isChecked);
                    chkTalks.setChecked(isChecked);
                    chkCounselors.setChecked(isChecked);
                    chkCongregationBS.setChecked(isChecked);
                    chkChairman.setChecked(isChecked);
                    chkTreasures.setChecked(isChecked);
                    chkGems.setChecked(isChecked);
                    chkReaderBS.setChecked(isChecked);
                }

            };
            chkAllMidweek.setOnCheckedChangeListener(listener);

            listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(!isChecked) {
                        chkAllMidweek.setClickable(false);
                        chkAllMidweek.setChecked(false);
                        chkAllMidweek.setClickable(true);
                    } else if(chkPrayers.isChecked() &&  chkBibleReading.isChecked() &&
                            chkTalks.isChecked() && chkCounselors.isChecked() &&
                            chkCongregationBS.isChecked() && chkChairman.isChecked() &&
                            chkTreasures.isChecked() &&
                            chkGems.isChecked() && chkReaderBS.isChecked()) {
                        chkAllMidweek.setClickable(false);
                        chkAllMidweek.setChecked(true);
                        chkAllMidweek.setClickable(true);
                    }
                }
            };
            chkPrayers.setOnCheckedChangeListener(listener);
            chkBibleReading.setOnCheckedChangeListener(listener);
            chkTalks.setOnCheckedChangeListener(listener);
            chkCounselors.setOnCheckedChangeListener(listener);
            chkCongregationBS.setOnCheckedChangeListener(listener);
            chkChairman.setOnCheckedChangeListener(listener);
            chkTreasures.setOnCheckedChangeListener(listener);
            chkGems.setOnCheckedChangeListener(listener);
            chkReaderBS.setOnCheckedChangeListener(listener);

            listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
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
            chkVisit.setOnCheckedChangeListener(listener);
            chkComment.setOnCheckedChangeListener(listener);
            // Set last, after every listener is attached, so this checks all the midweek children
            // through the "all" listener.
            chkAllMidweek.setChecked(true);
        }

        final CheckBox chkClosingPrayer = (CheckBox) dialogView.findViewById(R.id.chk_Book);
        final CheckBox chkWeekendChairman = (CheckBox) dialogView.findViewById(R.id.chk_Songs);
        final CheckBox chkWeekendReader = (CheckBox) dialogView.findViewById(R.id.chk_participants);
        // The weekend section is hidden only when both cbe and ptc are disabled. With ptc
        // alone, closing prayer and reader are hidden, but the "all" box still checks them, so they
        // reach the handlers as checked.
        if(!displayOptions.cbeEnabled && !displayOptions.ptcEnabled) {
            dialogView.findViewById(R.id.lbl_publicTalk).setVisibility(View.GONE);
        } else {
            if(!displayOptions.cbeEnabled) {
                chkClosingPrayer.setVisibility(View.GONE);
                chkWeekendReader.setVisibility(View.GONE);
            }
            final CheckBox chkAllWeekend = (CheckBox) dialogView.findViewById(R.id.chk_all2);
            chkAllWeekend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Same guard as the midweek group: the box ignores changes made while it is
                    // synced from its children.
                    if(!chkAllWeekend.isClickable()) {
                        return;
                    }

                    chkClosingPrayer.setChecked(isChecked);
                    chkWeekendChairman.setChecked(isChecked);
                    chkWeekendReader.setChecked(isChecked);
                }
            });

            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Same sync rule as the midweek children, applied to closing prayer, chairman
                    // and reader.
                    if(!isChecked) {
                        chkAllWeekend.setClickable(false);
                        chkAllWeekend.setChecked(false);
                        chkAllWeekend.setClickable(true);
                    } else if(chkClosingPrayer.isChecked() && chkWeekendChairman.isChecked() &&
                            chkWeekendReader.isChecked()) {
                        chkAllWeekend.setClickable(false);
                        chkAllWeekend.setChecked(true);
                        chkAllWeekend.setClickable(true);
                    }
                }
            };
            chkClosingPrayer.setOnCheckedChangeListener(listener);
            chkWeekendChairman.setOnCheckedChangeListener(listener);
            chkWeekendReader.setOnCheckedChangeListener(listener);
            chkAllWeekend.setChecked(true);
        }

        final CheckBox chkConductors = (CheckBox) dialogView.findViewById(R.id.chk_attendance);
        final CheckBox chkPublishers = (CheckBox) dialogView.findViewById(R.id.chk_absences);
        // Without soEnabled, the field-service boxes are never set here and keep their layout state.
        if(!displayOptions.soEnabled) {
            dialogView.findViewById(R.id.lbl_serviceAttendance).setVisibility(View.GONE);
        } else {
            final CheckBox chkAllFieldService = (CheckBox) dialogView.findViewById(R.id.chk_all3);
            chkAllFieldService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(!chkAllFieldService.isClickable()) {
                        return;
                    }

                    chkConductors.setChecked(isChecked);
                    chkPublishers.setChecked(isChecked);
                }
            });

            // Same sync rule, applied to the two field-service boxes.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(!isChecked) {
                        chkAllFieldService.setClickable(false);
                        chkAllFieldService.setChecked(false);
                        chkAllFieldService.setClickable(true);
                    } else if(chkConductors.isChecked() && chkPublishers.isChecked()) {
                        chkAllFieldService.setClickable(false);
                        chkAllFieldService.setChecked(true);
                        chkAllFieldService.setClickable(true);
                    }
                }
            };
            chkConductors.setOnCheckedChangeListener(listener);
            chkPublishers.setOnCheckedChangeListener(listener);
            chkAllFieldService.setChecked(true);
        }

        final List taskBoxes = setupTaskCheckBoxes(dialogView);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(AppUtils.tintDrawableDefault(this,
                                R.drawable.ic_filter_list_white_24dp))
                        .setTitle(R.string.lbl_configureAssignments)
                        .setView(dialogView).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.lbl_defaultFilter, null).create();

        // The buttons exist only after show(). Replacing their click listeners here also stops the
        // dialog from closing on its own, so the listeners decide when to dismiss it.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new Presentation(this, copy, chkPrayers,
                        chkChairman, chkTreasures,
                        chkGems, chkCounselors, chkCongregationBS,
                        chkReaderBS, chkBibleReading, chkTalks,
                        chkClosingPrayer, chkWeekendChairman, chkWeekendReader, chkConductors,
                        chkPublishers, taskBoxes,
                        dialog));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(
                        new DefaultFilterListener(this, copy, chkPrayers,
                                chkChairman, chkTreasures,
                                chkGems, chkCounselors, chkCongregationBS,
                                chkReaderBS, chkBibleReading, chkTalks,
                                chkClosingPrayer, chkWeekendChairman, chkWeekendReader, chkConductors,
                                chkPublishers, taskBoxes, dialog));
    }

    private void openLocationList() {
        startActivityForResult(new Intent(this,
                LocationListActivity.class), 535);
    }

    private void showExportDialog(final ExportManager.ExportAction action) {
        // Builds the export dialog. On OK it reads the check boxes and runs createLoadTask on a
        // new thread.
        final View root = AppUtils.inflateLayout(this, 2131492896);

        final EditTextDate editStartDate = (EditTextDate) root.findViewById(2131296827);
        final EditTextDate editEndDate = (EditTextDate) root.findViewById(2131296825);

        RecordFactory.MeetingQuery query = new RecordFactory.MeetingQuery(
                getCurrentAttributes(),
                getCurrentTypeId()
        );

        // The range starts as the first and last dates of the period shown for the current type.
        editStartDate.setDate(RecordFactory.firstDate(query));
        editEndDate.setDate(RecordFactory.lastDate(query));

        final CheckBox cbEventSchool = (CheckBox) root.findViewById(2131296448);
        final CheckBox cbEventRmc = (CheckBox) root.findViewById(2131296419);
        final CheckBox cbEventCbs = (CheckBox) root.findViewById(2131296467);
        final CheckBox cbEventCo = (CheckBox) root.findViewById(2131296432);
        final CheckBox cbEventMon = (CheckBox) root.findViewById(2131296417);
        final CheckBox cbEventLit = (CheckBox) root.findViewById(2131296425);
        final CheckBox cbEventAss = (CheckBox) root.findViewById(2131296423);
        final CheckBox cbEventDem = (CheckBox) root.findViewById(2131296422);
        final CheckBox cbEventCms = (CheckBox) root.findViewById(2131296454);
        final CheckBox cbEventPgm = (CheckBox) root.findViewById(2131296461);
        final CheckBox cbEventSym = (CheckBox) root.findViewById(2131296413);
        final CheckBox cbEventFbs = (CheckBox) root.findViewById(2131296436);
        // With lmmo off, these boxes are hidden and never set here, but they are still read when
        // OK is pressed.
        if (!displayOptions.lmmoEnabled) {
            final View layoutEvent = root.findViewById(2131297021);
            layoutEvent.setVisibility(View.GONE);
        } else {
            final CheckBox cbAllEvents = (CheckBox) root.findViewById(2131296442);

            // the "all" box is made unclickable while it is set from code, so that it does not cascade
            cbAllEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Changes made while the box is unclickable come from a child's sync and are
                    // ignored.
                    if (cbAllEvents.isClickable()) {
                        cbEventSchool.setChecked(isChecked);
                        cbEventRmc.setChecked(isChecked);
                        cbEventCbs.setChecked(isChecked);
                        cbEventCo.setChecked(isChecked);
                        cbEventMon.setChecked(isChecked);
                        cbEventLit.setChecked(isChecked);
                        cbEventAss.setChecked(isChecked);
                        cbEventDem.setChecked(isChecked);
                        cbEventCms.setChecked(isChecked);
                        cbEventPgm.setChecked(isChecked);
                        cbEventSym.setChecked(isChecked);
                        cbEventFbs.setChecked(isChecked);
                    }
                }
            });

            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Unchecking any child unchecks the "all" box, and checking the last unchecked
                    // child checks it again. The box is unclickable around each change so that it
                    // does not cascade back.
                    if (!isChecked) {
                        cbAllEvents.setClickable(false);
                        cbAllEvents.setChecked(false);
                        cbAllEvents.setClickable(true);
                    } else {
                        boolean bChecked = true;
                        if (!cbEventSchool.isChecked()) bChecked = false;
                        if (!cbEventRmc.isChecked()) bChecked = false;
                        if (!cbEventCbs.isChecked()) bChecked = false;
                        if (!cbEventCo.isChecked()) bChecked = false;
                        if (!cbEventMon.isChecked()) bChecked = false;
                        if (!cbEventLit.isChecked()) bChecked = false;
                        if (!cbEventAss.isChecked()) bChecked = false;
                        if (!cbEventDem.isChecked()) bChecked = false;
                        if (!cbEventCms.isChecked()) bChecked = false;
                        if (!cbEventPgm.isChecked()) bChecked = false;
                        if (!cbEventSym.isChecked()) bChecked = false;
                        if (!cbEventFbs.isChecked()) bChecked = false;
                        if (bChecked) {
                            cbAllEvents.setClickable(false);
                            cbAllEvents.setChecked(true);
                            cbAllEvents.setClickable(true);
                        }
                    }
                }
            };

            cbEventSchool.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventRmc.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventCbs.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventCo.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventMon.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventLit.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventAss.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventDem.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventCms.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventPgm.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventSym.setOnCheckedChangeListener(onCheckedChangeListener);
            cbEventSym.setVisibility(View.VISIBLE);
            cbEventFbs.setOnCheckedChangeListener(onCheckedChangeListener);

            // Set after all listeners are attached, so every child in the section starts checked.
            cbAllEvents.setChecked(true);
        }

        final CheckBox cbWeekendSpeakers = (CheckBox) root.findViewById(2131296449);
        final CheckBox cbWeekendArrangements = (CheckBox) root.findViewById(2131296420);
        final CheckBox cbWeekendAttendants = (CheckBox) root.findViewById(2131296451);
        final CheckBox cbWeekendHosts = (CheckBox) root.findViewById(2131296455);
        cbWeekendAttendants.setVisibility(View.VISIBLE);
        if (!displayOptions.cbeEnabled && !displayOptions.ptcEnabled) {
            final View layoutWeekend = root.findViewById(2131297022);
            layoutWeekend.setVisibility(View.GONE);
        } else {
            // With cbe off only the speakers and hosts boxes are hidden; the "all" box still
            // checks them.
            if (!displayOptions.cbeEnabled) {
                cbWeekendSpeakers.setVisibility(View.GONE);
                cbWeekendHosts.setVisibility(View.GONE);
            }

            final CheckBox cbAllWeekend = (CheckBox) root.findViewById(2131296443);
            cbAllWeekend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (cbAllWeekend.isClickable()) {
                        cbWeekendSpeakers.setChecked(isChecked);
                        cbWeekendArrangements.setChecked(isChecked);
                        cbWeekendAttendants.setChecked(isChecked);
                        cbWeekendHosts.setChecked(isChecked);
                    }
                }
            });

            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (!isChecked) {
                        cbAllWeekend.setClickable(false);
                        cbAllWeekend.setChecked(false);
                        cbAllWeekend.setClickable(true);
                    } else {
                        if (cbWeekendSpeakers.isChecked() &&
                                cbWeekendArrangements.isChecked() &&
                                cbWeekendAttendants.isChecked() &&
                                cbWeekendHosts.isChecked()) {
                            cbAllWeekend.setClickable(false);
                            cbAllWeekend.setChecked(true);
                            cbAllWeekend.setClickable(true);
                        }
                    }
                }
            };

            cbWeekendSpeakers.setOnCheckedChangeListener(onCheckedChangeListener);
            cbWeekendArrangements.setOnCheckedChangeListener(onCheckedChangeListener);
            cbWeekendAttendants.setOnCheckedChangeListener(onCheckedChangeListener);
            cbWeekendHosts.setOnCheckedChangeListener(onCheckedChangeListener);

            cbAllWeekend.setChecked(true);
        }

        final CheckBox cbOtherSpecial = (CheckBox) root.findViewById(2131296431);
        final CheckBox cbOtherSpecialTalks = (CheckBox) root.findViewById(2131296452);
        // With so off, the section is hidden and its two boxes keep their layout state.
        if (!displayOptions.soEnabled) {
            final View layoutOthers = root.findViewById(2131297058);
            layoutOthers.setVisibility(View.GONE);
        } else {
            final CheckBox cbAllOthers = (CheckBox) root.findViewById(2131296459);
            cbAllOthers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (cbAllOthers.isClickable()) {
                        cbOtherSpecial.setChecked(isChecked);
                        cbOtherSpecialTalks.setChecked(isChecked);
                    }
                }
            });

            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (!isChecked) {
                        cbAllOthers.setClickable(false);
                        cbAllOthers.setChecked(false);
                        cbAllOthers.setClickable(true);
                    } else {
                        if (cbOtherSpecial.isChecked() &&
                                cbOtherSpecialTalks.isChecked()) {
                            cbAllOthers.setClickable(false);
                            cbAllOthers.setChecked(true);
                            cbAllOthers.setClickable(true);
                        }
                    }
                }
            };

            cbOtherSpecial.setOnCheckedChangeListener(onCheckedChangeListener);
            cbOtherSpecialTalks.setOnCheckedChangeListener(onCheckedChangeListener);

            cbAllOthers.setChecked(true);
        }

        final List<?> selectedTasks = setupTaskCheckBoxes(root);

        new AlertDialog.Builder(this)
                .setIcon(AppUtils.getAppIcon(this))
                .setTitle(2131755582)
                .setView(root)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The check box states are read here, on the UI thread, when OK is
                        // pressed, and the task only receives the values.
                        final Runnable task = createLoadTask(
                                action,
                                MainActivity.this,
                                editStartDate.getDate(),
                                editEndDate.getDate(),
                                cbEventSchool.isChecked(),
                                cbEventRmc.isChecked(),
                                cbEventCbs.isChecked(),
                                cbEventCo.isChecked(),
                                cbEventAss.isChecked(),
                                cbEventMon.isChecked(),
                                cbEventLit.isChecked(),
                                cbEventPgm.isChecked(),
                                cbEventSym.isChecked(),
                                cbEventFbs.isChecked(),
                                cbEventDem.isChecked(),
                                cbEventCms.isChecked(),
                                cbWeekendSpeakers.isChecked(),
                                cbWeekendArrangements.isChecked(),
                                cbWeekendHosts.isChecked(),
                                cbOtherSpecial.isChecked(),
                                cbOtherSpecialTalks.isChecked(),
                                selectedTasks
                        );

                        new Thread(task).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void handleMenuItem(final MenuItem item) {

        switch (item.getGroupId()) {
            case 2:
                showSpecialEvent(-item.getItemId());
                break;

            default:
                if (item.getGroupId() < 0) {
                    final int param = -item.getGroupId();
                    // The talk id and number are negated back: group -12 and item id -40 open talk
                    // 40 with number 12. Results return with request code 525.
                    ActivityHelper.openPublicTalkActivity(this, -item.getItemId(),
                            param, getMenuItemTitle(item), 525);
                } else {
                    if (item.getOrder() == 1) {
                        // The group id is the favorite value stored when the entry was added.
                        // Person ids are negated back, so item id -42 opens record 42.
                        ActivityHelper.openSpeakerDetail(this, -item.getItemId(), item.getTitle().toString(),
                                item.getGroupId(), 510);
                    } else {
                        ActivityHelper.openStudentDetail(this, -item.getItemId(), item.getTitle().toString(),
                                item.getGroupId(), 510);
                    }
                }
                break;
        }
    }

    private void performPendingAction() {
        // Runs the action stored by requestAction. The export and share ids each call their
        // adapter export, and 16 opens the week form.
        switch (pendingAction) {
            case 16:
                openWeekDetail();
                break;

            case 2131296570:
                adapter.exportCurrentPage(ExportManager.ExportAction.Export);
                break;

            case 2131296571:
                adapter.exportStudents(ExportManager.ExportAction.Export);
                break;

            case 2131296578:
                adapter.exportSpeakers(ExportManager.ExportAction.Export);
                break;

            case 2131296580:
                adapter.exportArrangements(ExportManager.ExportAction.Export);
                break;

            case 2131296582:
                adapter.exportAttendants(ExportManager.ExportAction.Export);
                break;

            case 2131296584:
                adapter.exportSpecialEvents(ExportManager.ExportAction.Export);
                break;

            case 2131296586:
                showExportDialog(ExportManager.ExportAction.Export);
                break;

            case 2131296588:
                adapter.exportPublicTalks(ExportManager.ExportAction.Export);
                break;

            case 2131296602:
                adapter.exportCurrentPage(ExportManager.ExportAction.Share);
                break;

            case 2131296603:
                adapter.exportStudents(ExportManager.ExportAction.Share);
                break;

            case 2131296610:
                adapter.exportSpeakers(ExportManager.ExportAction.Share);
                break;

            case 2131296612:
                adapter.exportArrangements(ExportManager.ExportAction.Share);
                break;

            case 2131296614:
                adapter.exportAttendants(ExportManager.ExportAction.Share);
                break;

            case 2131296616:
                adapter.exportSpecialEvents(ExportManager.ExportAction.Share);
                break;

            case 2131296618:
                showExportDialog(ExportManager.ExportAction.Share);
                break;

            case 2131296620:
                adapter.exportPublicTalks(ExportManager.ExportAction.Share);
                break;

            case R.id.action_export_for_import:
                adapter.exportForImport(ExportManager.ExportAction.Export);
                break;

            default:
                // Any other id opens a detail form for the row at contextPosition, passing the id
                // as the action.
                AssignmentDetailSave.openDetailForm(this, adapter.getBundleAt(contextPosition) , pendingAction);
                break;
        }
    }

    private void showVisibleTabsDialog() {
        // The four flags appear in the order cbe, ptc, lmmo, so, matching the items of the string
        // array resource.
        new AlertDialog.Builder(this)
                .setIcon(AppUtils.getIcon(this, 2131230909))
                .setTitle(2131755769)
                .setMultiChoiceItems(2130903048,
                        new boolean[] { displayOptions.cbeEnabled, displayOptions.ptcEnabled, displayOptions.lmmoEnabled, displayOptions.soEnabled },
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                AlertDialog ad = (AlertDialog) dialog;
                                // OK is disabled while no page is checked, so at least one page is
                                // kept.
                                ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ad.getListView().getCheckedItemCount() > 0);
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbsListView listView = ((AlertDialog) dialog).getListView();
                        boolean changed = false;

                        if (displayOptions.cbeEnabled != listView.isItemChecked(0)) {
                            displayOptions.cbeEnabled = listView.isItemChecked(0);
                            changed = true;
                        }
                        if (displayOptions.ptcEnabled != listView.isItemChecked(1)) {
                            displayOptions.ptcEnabled = listView.isItemChecked(1);
                            changed = true;
                        }
                        if (displayOptions.lmmoEnabled != listView.isItemChecked(2)) {
                            displayOptions.lmmoEnabled = listView.isItemChecked(2);
                            changed = true;
                        }
                        if (displayOptions.soEnabled != listView.isItemChecked(3)) {
                            displayOptions.soEnabled = listView.isItemChecked(3);
                            changed = true;
                        }

                        // Flags are saved and the activity restarted only when one changed,
                        // because the pages are built in onCreate.
                        if (changed) {
                            displayOptions.save(MainActivity.this);

                            restartActivity();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    private void requestAction(int actionId) {
        // Stored first so that the action can run later from onRequestPermissionsResult. It runs
        // at once unless the export manager state is Asked.
        pendingAction = actionId;

        if (ExportManager.getState(this) != ExportManager.PromptState.Asked) {
            performPendingAction();
        }
    }

    private void openPublicTalkList() {
        startActivityForResult(new Intent(this, PublicTalkListActivity.class), 525);
    }

    private void openWeekDetail() {
        // Uses the row saved by the last context menu for the week date and hall shown in the
        // form.
        RecordFactory.CalendarDate attrs = new RecordFactory.CalendarDate(arguments, "Week");
        int hall = arguments.getInt("Hall");
        AssignmentDetailSave.openWeekForm(this, arguments, StringUtils.format(this, 2131755527,
                attrs.format(this)),
                ScheduleHelper.hallName(this, hall));
    }

    private void openStudentPicker() {
        // Sends the current type, period, sort direction and hall choice. Request code 0 reloads
        // all pages on return.
        Intent intent = new Intent(this, S89ListActivity.class);

        intent.putExtra("Option", getCurrentTypeId());
        getCurrentAttributes().addToIntent(intent);
        intent.putExtra(ActivityHelper.sortKey, sortAscending);
        brothersItem.addToIntent(intent);
        intent.putExtra("ForMultiSelection", true);

        startActivityForResult(intent, 0);
    }

    private void openAssistantStudents() {
        // Started without a result, so nothing reloads when that screen closes.
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("SelectToAssignments", true);

        Bundle bundle = new Bundle();

        getCurrentAttributes().saveTo(bundle);
        bundle.putInt("Option", getCurrentTypeId());
        bundle.putString("Title", dataController.getTitle());

        intent.putExtra("Assistant", bundle);

        startActivity(intent);
    }

    private void openSchedule() {
        // Request code 515: on OK the midweek page is cleared and the drawer reloaded.
        Intent intent = new Intent(this, ScheduleActivity.class);
        getCurrentAttributes().addToIntent(intent);
        startActivityForResult(intent, 515);
    }

    private void reloadData() {
        reloadAll(false);
    }

    private void openSpeakerList() {
        startActivityForResult(new Intent(this, SpeakerListActivity.class), 510);
    }

    private void reloadAll(final boolean fullRefresh) {
        // Refreshes the pages first, then restarts the loader so the drawer is rebuilt too.
        adapter.refreshAllPages(fullRefresh);

        restartDataLoader();
    }

    private void openSpecialEvents() {
        startActivityForResult(new Intent(this, SpecialEventsListActivity.class), 510);
    }

    private void resetData() {
        // Refreshes only the weekend page. The drawer is not reloaded.
        adapter.refreshWeekend();
    }

    private void openStudentList() {
        Intent intent = new Intent(this, StudentListActivity.class);

        // Page 0 opens tab 2 only for midweek choice -3; page 2 opens tab 1 and page 3 tab 2.
        // Other pages pass no tab.
        switch (adapter.getMode()) {
            case 0:
                if (currentItem.getId() == -3) {
                    intent.putExtra("IdTab", 2);
                }
                break;

            case 2:
                intent.putExtra("IdTab", 1);
                break;

            case 3:
                intent.putExtra("IdTab", 2);
                break;
        }

        startActivityForResult(intent, 0);
    }

    private void selectPosition(int position) {
        // The argument is a schedule type, not a list position. Only the current page is updated,
        // with no full refresh.
        applySelection(position, false);
    }

    private void openArrangementList() {
        startActivityForResult(new Intent(this, ArrangementListActivity.class), 535);
    }

    private void applySelection(int position, boolean clearData) {
        // Retitles the selector from the type's cached date. clearData pushes the date to every
        // page and reloads them all; otherwise only the current page gets it.
        RecordFactory.CalendarDate date = attributesForType(position);

        dataController.setPrimaryTitle(getGroupTitle(date, position));
        dataController.setSecondaryTitle(titleForOption(date, position));

        if (clearData) {
            adapter.setWeekAndDateAll(position, date);
            adapter.refreshAllPages(true);
        } else {
            adapter.setWeekAndDate(position, date);
        }
    }

    private void loadDisplayOptions(final SharedPreferences preferences) {
        displayOptions = new ActivityHelper.ProfileFlags(preferences, false);
        // When no page is enabled, all four are turned on and saved before the dialog opens, so
        // the screen never starts with zero pages.
        if (!displayOptions.anyEnabled()) {
            displayOptions.cbeEnabled = displayOptions.ptcEnabled = displayOptions.lmmoEnabled = displayOptions.soEnabled = true;
            displayOptions.save(this);
            showVisibleTabsDialog();
        }
    }

    private void clearAndReload() {
        // Refreshes only the midweek page, then rebuilds the drawer.
        adapter.refreshMidweek();
        restartDataLoader();
    }

    private void restartActivity() {
        // Restarts with the same intent, so any data it carries is handled again in onCreate.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void restartDataLoader() {
        // Uses loader id 0, the value onLoadFinished expects as LOADER_ID_LIST.
        restartLoader(0, null, loaderCallbacks);
    }

    private void startImport() {
        new PermissionRequest(this, this).start();
    }

    private void clearAndReloadAll() {
        // Clears every page before the drawer reloads.
        adapter.clearAll();
        restartDataLoader();
    }

    private void saveLastTab() {
        // Failures are only logged, since this also runs from onSaveInstanceState and the Back
        // handler.
        try {
            SharedPreferences preferences = getMeetingPreferences();
            preferences.edit().putInt(PRE_KEY_LAST_TAB, adapter.getLastTab()).apply();
        } catch (Exception err) {
            ErrorHandler.logError(err, this);
        }
    }

    private void selectPrimaryItem(final ScheduleParams.AssignmentState option, final boolean clearData) {
        // Field-service counterpart of applyWeekendSelection, retitling page 2.
        if ((option != null) && this.setFieldService(option)) {
            if (clearData) {
                adapter.refreshFieldService();
            }
            adapter.setPageTitle(getFieldServiceTitle(option), 2);
        }
    }

    private static void addFilteredMenuItem(final ContextMenu menu, final Bundle bundle, final String idKey, final String nameKey, final String favoriteKey) {
        // Person entries added this way use order 2, so handleMenuItem opens them as students.
        addMenuItemIfAbsent(menu, bundle, idKey, nameKey, favoriteKey, 2);
    }

    private void showSortDialog(final int position) {
        // The order here defines the indices that switchToGroup maps each type to. Types 8 and -10
        // pass an extra true flag to GroupFilter.
        final List<AppUtils.GroupFilter> list = new ArrayList<>();

        list.add(new AppUtils.GroupFilter(6L, getString(2131755299)));
        list.add(new AppUtils.GroupFilter(1L, getString(2131755297)));
        list.add(new AppUtils.GroupFilter(8L, getString(2131755296), true));
        list.add(new AppUtils.GroupFilter(2L, getString(2131755298)));
        list.add(new AppUtils.GroupFilter(3L, getString(2131755295)));
        list.add(new AppUtils.GroupFilter(4L, getString(2131755300)));
        list.add(new AppUtils.GroupFilter(-10L, getString(2131755650), true));

        final RecordFactory.CalendarDate date = attributesForType(position);

        dataController.showOptions(getGroupTitle(date, position), titleForOption(date, position), list);
    }

    private void selectSecondaryItem(final ScheduleParams.AssignmentState type, final boolean clearData) {
        // Hall counterpart of the other select methods, retitling page 0.
        if ((type != null) && this.selectWeek(type)) {
            if (clearData) {
                adapter.refreshMidweek();
            }
            adapter.setPageTitle(getCurrentWeekTitle(currentItem, type), 0);
        }
    }

    private static void addMenuItemIfAbsent(final ContextMenu menu, final Bundle bundle, final String idKey, final String nameKey, final String favoriteKey, int order) {
        final long id = -bundle.getLong(idKey);

        if (id != 0) {
            // Skips a person whose id is already in the menu, so repeated calls for the same record
            // add it once. The talk entry (negative group) may share the id and is no person.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == id && item.getGroupId() >= 0) {
                    return;
                }
            }

            // The group id comes from the int stored under favoriteKey, and the cast keeps only the
            // low 32 bits of the id.
            menu.add(bundle.getInt(favoriteKey), (int) id, order, bundle.getString(nameKey));
        }
    }

    private boolean setAttendants(final ScheduleParams.AssignmentState item
    ) {
        if ((attendantsItem != null) && (attendantsItem.getId() == item.getId())) {
            return false;
        }

        attendantsItem = item;
        final SharedPreferences preferences = getMeetingPreferences();

        attendantsItem.save(preferences, "Attendants");

        adapter.setAttendantsItem(attendantsItem);

        return true;
    }

    private void changeSecondaryItem(final ScheduleParams.AssignmentState option, final boolean clearData) {
        if (option != null) {
            if (this.setMidweekPeriod(option)) {
                if (clearData) {
                    adapter.refreshMidweek();
                }
                // getCurrentWeekTitle reads only its second argument, so page 0 keeps the hall
                // title after a midweek change.
                adapter.setPageTitle(getCurrentWeekTitle(option, brothersItem), 0);
            }
        }
    }

    private void handleAddAction() {
        // Page 0 opens a new assignment, page 1 a new weekend assignment and page 2 an
        // arrangement. Page 3 does nothing.
        switch (adapter.getMode()) {
            case 0:
                ActivityHelper.openAssignmentNew(this, 515);
                break;

            case 1:
                openNewWeekendAssignment();
                break;

            case 2:
                openArrangementDialog();
                break;
        }
    }

    private void updateFabVisibility(int type) {
        // Only page 2, and page 1 with weekend choice -11, show the button. INVISIBLE keeps its
        // layout space.
        switch (type) {
            case 2:
                floatingButton.setVisibility(View.VISIBLE);
                break;

            case 1:
                if (currentWeek.getId() == -11) {
                    floatingButton.setVisibility(View.VISIBLE);
                } else {
                    floatingButton.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                floatingButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void changePrimaryItem(final ScheduleParams.AssignmentState option, final boolean clearData) {
        // Field-service counterpart of switchPeriod; the same id does nothing.
        if (option.getId() != fieldServiceItem.getId()) {
            showItemInfo(option);

            navigationDrawer.selectItem(fieldServiceItem.getId(), false);

            selectPrimaryItem(option, clearData);
        }
    }

    private boolean showPublicTalkReminder() {
        boolean result = false;

        // The dialog shows only when the reminder is enabled and the rating check passes with 3.
        // The method returns true when the dialog is shown.
        if (GeneralPreference.isPublictalkReminderEnabled(this) &&
                AppUtils.isRatingDue(this, 3)) {
            new AlertDialog.Builder(this)
                    .setIcon(AppUtils.getAlertIcon(this))
                    .setTitle(2131755776)
                    .setMessage(2131755327)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            AppUtils.requestNotificationPermission(MainActivity.this);
                        }
                    })
                    .setNegativeButton(2131755289, null)
                    .show();

            result = true;
        }

        return result;
    }

    private boolean setFieldService(final ScheduleParams.AssignmentState option
    ) {
        if ((fieldServiceItem != null) && (fieldServiceItem.getId() == option.getId())) {
            return false;
        }

        fieldServiceItem = option;
        final SharedPreferences preferences = getMeetingPreferences();

        fieldServiceItem.save(preferences, PREF_NAME_FIELD_SERVICE);

        adapter.setFieldServiceItem(fieldServiceItem);

        return true;
    }

    private void openArrangementDialog() {
        ActivityHelper.openArrangementByGroup(this, 0, 535);
    }

    private void selectItemAt(int position) {
        // -1 is ignored. Otherwise the drawer moves to the position and the hall entry there is
        // applied without a page refresh.
        if (position != -1) {

            navigationDrawer.selectPosition(position, true);

            final ScheduleParams.AssignmentState option = navigationDrawer.getItemAt(position);
            selectDrawerWeek(option, false);
        }
    }

    private boolean shouldShowReminder() {
        // The reminder is offered only while notifications cannot be posted.
        if (AppUtils.canPostNotifications(this)) {
            return false;
        }

        return showPublicTalkReminder();
    }

    /**
     * Returns false and reloads nothing when the item has the same id as the current brothers
     * item. Otherwise the item is saved in the meeting preferences, under the key onCreate reads
     * it back from, before it reaches the adapter. A null brothersItem counts as a change.
     */
    private boolean selectWeek(ScheduleParams.AssignmentState item) {
        if (brothersItem != null && brothersItem.getId() == item.getId()) {
            return false;
        } else {
            brothersItem = item;
            SharedPreferences preferences = this.getMeetingPreferences();
            brothersItem.save(preferences, ScheduleParams.AssignmentState.KEY_DEFAULT);
            adapter.setMidweekItems(currentItem, brothersItem);
            return true;
        }
    }

    private void openNewWeekendAssignment() {
        // The new weekend assignment is flagged when the weekend choice is -11.
        ActivityHelper.openWeekendAssignmentNew(this, currentWeek.getId() == -11, 525);
    }

    private void selectDrawerWeek(ScheduleParams.AssignmentState item, boolean forceRefresh) {
        // Handle brothers drawer type selection (-8 to -5)
        if (item.getId() != this.brothersItem.getId()) {
            this.showItemInfo(item);
            this.navigationDrawer.selectItem(this.brothersItem.getId(), false);
            this.selectSecondaryItem(item, forceRefresh);
        }
    }

    private Cursor queryPublisherCursor(DatabaseSession db, Bundle bundle, Boolean sortOrderType) {
        // The caller owns the returned cursor and must close it.
        return db.queryPublishers(MeetingListFragment.buildSortOrder(this, 8, true, -2000, false, MeetingListFragment.ListType.Publishers, sortOrderType), null, -2L, -2000, false, bundle);
    }

    private void setTooltipIfSupported(MenuItem menuItem, String title) {
        // Tooltips need API 26. On older versions the text is simply not set, and getMenuItemTitle
        // reloads the title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuItem.setTooltipText(title);
        }
    }

    /**
     * The helpers run in this fixed order on one open session, each only when at least one of its
     * flags is set. fillMissingTasks always runs. An exception skips the remaining steps
     * and the success message. The finally block still closes the session and reloads, so the
     * screen shows whatever was written before the failure.
     */
    final void loadScheduleData(CalendarDate meetingDate, boolean fillPrayers, boolean fillChairman, boolean fillTreasures, boolean fillGems, boolean fillCounselors, boolean fillCongregationBS, boolean fillReaderBS, boolean fillStudents10, boolean fillStudents5, boolean fillWeekendPrayer, boolean fillWeekendChairman, boolean fillWeekendReader, boolean fillConductors, boolean fillPublishers, List taskBoxes) {
        DatabaseSession db = new DatabaseSession(this, false);

        try {
            db.open();

            if (fillPrayers || fillChairman || fillTreasures || fillGems || fillCounselors || fillCongregationBS || fillReaderBS) {
                this.autoFillAssignments(db, meetingDate, fillPrayers, fillChairman, fillTreasures, fillGems, fillCounselors, fillCongregationBS, fillReaderBS);
            }

            if (fillStudents10 || fillStudents5) {
                this.fillMissingStudents(db, meetingDate, fillStudents10, fillStudents5);
            }

            if (fillWeekendPrayer || fillWeekendChairman || fillWeekendReader) {
                this.fillMissingAssignments(db, meetingDate, fillWeekendPrayer, fillWeekendChairman, fillWeekendReader);
            }

            if (fillConductors || fillPublishers) {
                this.assignConductors(db, meetingDate, fillConductors, fillPublishers);
            }

            // The task helper returns before querying when no task box is checked.
            this.fillMissingTasks(db, meetingDate, taskBoxes);
            // Every fill helper catches its own exceptions, so this message follows even when a
            // helper stopped early.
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
            // Applies the midweek entry at the position, the same way a drawer click on it would,
            // minus the refresh.
            this.switchPeriod(this.navigationDrawer.getItemAt(position), false);
        }
    }

    public static Bundle buildPublisherMenu(Context context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, long assistantIdToExclude) {
        // Builds the context menu for a plain assignment row and returns its bundle, or null when
        // the row gives none. Being static and taking a context, it can fill the menu without this
        // activity.
        Bundle bundle = ActivityHelper.getAssignmentBundleFromMenu(menuInfo, context);

        if (bundle != null) {
            menu.setHeaderTitle(new CalendarDate(bundle).format(context));
            int assignmentType = bundle.getInt("Assignment");

            // A negative assignment number marks a non-assignment row. Without a special event it
            // offers delete (12), with one it offers edit (11).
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

                // A person is added under their negated id with their favorite value as group,
                // unless the id is 0 or equals assistantIdToExclude. idStudent 42 becomes item
                // -42, which handleMenuItem turns back into 42.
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
     * Shows the option-menu entries of one page and sets the edit titles for it. Page 0 shows the
     * assignment, help and about entries, page 1 the console entry, page 2 the print, filter,
     * delete, export and send entries, and page 3 only the title.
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
        // The export-for-import entry shows on pages 1 and 2.
        if (importFileItem != null) {
            importFileItem.setVisible(pageType == 1 || pageType == 2);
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

    public void HallClickHandler(View view) {
        // Acts only on page 0. For special midweek choices it first switches the drawer to -4,
        // remembering the previous id for Back, and takes the hall from the clicked view.
        // Otherwise the hall comes from the row.
        if (adapter.getMode() == 0) {
            Bundle bundle = this.adapter.getPageBundle(view);
            int adjustment;
            int previousId = -1;

            if (isSpecialGroup()) {
                int position = this.navigationDrawer.getPosition(-4L);
                if (position != -1) {
                    previousId = this.currentItem.getId();
                    this.selectDrawerItem(position);
                }

                if (view.getId() == R.id.HallRight) {
                    // Right maps to hall 2, left to 1, and any other view to 0.
                    adjustment = 2;
                } else if (view.getId() == R.id.HallLeft) {
                    adjustment = 1;
                } else {
                    adjustment = 0;
                }
            } else {
                adjustment = bundle.getInt("Hall");
            }

            // Read before selectItemAt runs, so switchToGroup receives the id as it was at
            // the click.
            int brothersId = this.brothersItem.getId();
            // The hall becomes a drawer position. With firstHallIndex 10 and the left button, 11
            // is selected if it is below hallLimit - 1; with hallLimit 13, 11 < 12 passes.
            adjustment += this.schedule.firstHallIndex;
            if (adjustment < this.schedule.hallLimit - 1) {
                this.selectItemAt(adjustment);
            }

            // Switches to type 6 at the row's week. brothersId and previousId let Back restore the
            // hall and midweek entries.
            this.switchToGroup(new CalendarDate(bundle, "Week"), 6, brothersId, previousId);
        }

    }

    public void HeaderClickHandler(View v) {
        // Opens the period of a clicked header. Pages 1 and 3 use type 1 at the row date, and page
        // 2 uses type 6 at the normalized date. Page 0 uses the week date with type 1 when drafts
        // are allowed, otherwise type 6.
        Bundle bundle = this.adapter.getPageBundle(v);
        int state = this.adapter.getMode();
        if (state != 1 && state != 3) {
            if (state == 2) {
                CalendarDate meetingDate = new CalendarDate(bundle);
                meetingDate.normalize();
                this.openGroup(meetingDate, 6);
            } else if (this.isDraftEnabled()) {
                this.openGroup(new CalendarDate(bundle, "Week"), 1);
            } else {
                this.openGroup(new CalendarDate(bundle, "Week"), 6);
            }
        } else {
            this.openGroup(new CalendarDate(bundle), 1);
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

                int typeId = this.currentWeek.getId();
                // For weekend choices -11 and -10 the row id is a speaker id. The speaker bundle
                // is loaded, with a date-only bundle as fallback.
                if (typeId == -11 || typeId == -10) {
                    long speakerId = cursor.getLong(cursor.getColumnIndex("_id"));
                    bundle = ActivityHelper.loadSpeakerBundle(speakerId, this);
                    if (bundle == null) {
                        bundle = new Bundle();
                        CalendarDate meetingDate = new CalendarDate(cursor);
                        meetingDate.saveTo(bundle);
                    }
                } else {
                    bundle = AppUtils.cursorToBundle(cursor);
                }

                this.openWeekendEditor(bundle);
            }
        } else {
            Bundle bundle = AppUtils.cursorToBundle(cursor);
            if (this.isSpecialGroup()) {
                this.openEventFromBundle(bundle);
            } else if (CursorListAdapter.isHeaderId(bundle.getLong("_id"))) {
                if (this.isDraftEnabled()) {
                    this.openGroup(new CalendarDate(bundle, "Week"), 1);
                } else {
                    this.openGroup(new CalendarDate(bundle, "Week"), 6);
                }
            } else if (this.isDraftEnabled()) {
                this.openScheduleGroup(new CalendarDate(bundle, "Week"));
            } else {
                this.showAssignment(bundle);
            }
        }

    }

    @Override
    public void onCancelled() {
        this.adapter.setBusy(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the list the drawer was set up with, in place.
        if (schedule != null) {
            this.schedule.entries.clear();
        }
    }

    /**
     * Rebuilds the drawer from the loaded state. Each page's choice is then re-applied with
     * refresh off, and flags collect which pages changed so each is reloaded at most once.
     */
    public void onLoadFinished(final Loader loader, ScheduleState loadedState) {
        if (loader.getId() == LOADER_ID_LIST) {
            this.schedule = loadedState;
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
            // With no saved drawer state, every page's stored choice is selected. After a restore,
            // only groups with no checked entry get their default.
            if (this.navigationDrawer.getSavedState() == null) {
                this.selectCurrentItem();
                this.selectCurrentWeekItem();
                this.selectBrothersItem();
                this.selectFieldServiceItem();
                this.selectAttendantsItem();
            } else {
                if (!this.navigationDrawer.isChecked(-2L) && !this.navigationDrawer.isChecked(-3L) && !this.navigationDrawer.isChecked(-4L)) {
                    this.selectCurrentItem();
                }

                if (!this.navigationDrawer.isChecked(-5L) && !this.navigationDrawer.isChecked(-6L) && !this.navigationDrawer.isChecked(-7L) && !this.navigationDrawer.isChecked(-8L)) {
                    this.selectCurrentWeekItem();
                }

                if (!this.navigationDrawer.isChecked(-9L) && !this.navigationDrawer.isChecked(-10L) && !this.navigationDrawer.isChecked(-11L)) {
                    this.selectBrothersItem();
                }

                if (!this.navigationDrawer.isChecked(-15L) && !this.navigationDrawer.isChecked(-16L) && !this.navigationDrawer.isChecked(-17L)) {
                    this.selectFieldServiceItem();
                }
                if (!this.navigationDrawer.isChecked(GROUP_ID)) {
                    this.selectAttendantsItem();
                }
            }

            ids = this.navigationDrawer.getCheckedIds();
            int value;
            int len = ids.length;
            // Each checked id is matched to its page group and applied through the same methods a
            // drawer click uses.
            for(int i = 0; i < len; ++i) {
                type = ids[i];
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
                        this.applyMidweekSelection(this.navigationDrawer.getItemById(type), false);
                        updateGroups = true;
                        break;
                }
            }

            if (updateSubtitle) {
                this.adapter.refreshMidweek();
            }
            if (updateScreen) {
                this.adapter.refreshWeekend();
            }
            if (updateEventTitle) {
                this.adapter.refreshFieldService();
            }
            if (updateGroups) {
                this.adapter.refreshAttendants();
            }

            Resources res = this.getResources();
            // In the two-pane tablet layout the home button is disabled, since the drawer is not
            // opened from it.
            if (res.getBoolean(R.bool.tablet_two_pane)) {
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
            }
        }

    }

    @Override
    public void onDataReady() {
        // The flag is kept for a later onLoadFinished. When the drawer already exists, its header
        // is updated and redrawn now.
        this.dataReady = true;
        if (this.schedule != null) {
            this.navigationDrawer.updateHeader(this.schedule.headerEndIndex, true);
            this.navigationDrawer.refresh();
        }
    }

    @Override
    public AsyncLoader onCreateLoader(int id, Bundle args) {
        // The id is ignored. The loader receives the page flags so that it builds only enabled
        // drawer sections.
        return new MenuLoader(this, this.displayOptions);
    }

    @Override
    public void onDrawerItemSelected(ScheduleParams.AssignmentState item) {
        switch (item.getId()) {
            case -23:
                this.navigationDrawer.selectItem(item.getId(), false);
                this.showVisibleTabsDialog();
                break;
            case -22:
                this.navigationDrawer.selectItem(item.getId(), false);
                AppUtils.openSettings(this);
                break;
            case -21:
                this.navigationDrawer.selectItem(item.getId(), false);
                this.startImport();
                break;
            case -20:
                this.navigationDrawer.selectItem(item.getId(), false);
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
                // Choosing -11 while type -10 is shown first moves to type 1 at attrsDefault.
                if (this.getCurrentTypeId() == -10) {
                    this.openGroup(this.attrsDefault, 1);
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
                // People inside the contacts range open as speakers; all others open as students.
                if (this.schedule.contactsStart <= position && position < this.schedule.contactsEnd) {
                    ActivityHelper.openSpeakerDetail(this, item.getId(), item.getTitle(), 1, 510);
                } else {
                    ActivityHelper.openStudentDetail(this, item.getId(), item.getTitle(), 1, 510);
                }
        }
    }

    @Override
    public void reload() {
        this.restartDataLoader();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try {

            AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
            // The position and row are stored in fields because onContextItemSelected receives
            // only the menu item.
            this.contextPosition = info.position;
            final int currentMode = this.adapter.getMode();
            Bundle bundle;
            int weekType;
            switch (currentMode) {
                case 0:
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
                                menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 3, ScheduleFormatter.weekTypeName(this, weekType));
                            }
                        }
                    } else if (this.isDraftEnabled()) {
                        bundle = this.adapter.getBundleAt(this.contextPosition);
                        this.arguments = bundle;
                        if (this.arguments != null) {
                            CalendarDate classDate = new CalendarDate(this.arguments, "Week");
                            // The variable holds the Hall number here, not a week type.
                            weekType = this.arguments.getInt("Hall");
                            menu.setHeaderTitle(classDate.format(this));
                            menu.add(0, 16, 0, this.getString(2131755527));
                            DatabaseSession db = new DatabaseSession(this, true);
                            Cursor cursor = null;
                            try {
                                db.open();
                                cursor = db.queryHallAssignments(classDate, weekType);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int idCol = cursor.getColumnIndex("idStudent");
                                    int nameCol = cursor.getColumnIndex("StudentName");
                                    int favCol = cursor.getColumnIndex("StudentFavorite");
                                    int assistantIdCol = cursor.getColumnIndex("idAssistant");
                                    int assistantNameCol = cursor.getColumnIndex("AssistantName");
                                    int assistantFavCol = cursor.getColumnIndex("AssistantFavorite");

                                    do {
                                        if (!cursor.isNull(idCol)) {
                                            // Ids are narrowed to int and negated to form the item
                                            // id; the favorite value becomes the group.
                                            menu.add(cursor.getInt(favCol), -cursor.getInt(idCol), 0, cursor.getString(nameCol));
                                        }

                                        if (!cursor.isNull(assistantIdCol)) {
                                            menu.add(cursor.getInt(assistantFavCol), -cursor.getInt(assistantIdCol), 0, cursor.getString(assistantNameCol));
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
                            // The talk entry's group is the negated talk Number, which
                            // handleMenuItem's negative-group branch reads back.
                            MenuItem talkItem = menu.add(-this.arguments.getInt("Number"), (int) (-talkId), 0, StringUtils.format(this.getString(2131755775), String.valueOf(this.arguments.getInt("Number"))));
                            this.setTooltipIfSupported(talkItem, this.arguments.getString("Title"));
                        }
                        this.addMenuItemIfAbsent(menu, this.arguments, "idStudent", "StudentName", "StudentFavorite", 1);
                        this.addMenuItemIfAbsent(menu, this.arguments, "idSymposium", "SymposiumName", "SymposiumFavorite", 1);
                        this.addFilteredMenuItem(menu, this.arguments, "idChairman", "ChairmanName", "ChairmanFavorite");
                        this.addFilteredMenuItem(menu, this.arguments, "idReader", "ReaderName", "ReaderFavorite");
                        this.addFilteredMenuItem(menu, this.arguments, "idPrayerC", "PrayerName_C", "PrayerFavorite_C");
                        weekType = this.arguments.getInt("WeekType");
                        if (weekType > 0) {
                            menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 3, ScheduleFormatter.weekTypeName(this, weekType));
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
                        ActivityHelper.populateStudentMenu(this, menu, this.arguments.getString("PublisherListIds"));
                    }
                    break;
                case 3:
                    this.arguments = this.adapter.getBundleAt(this.contextPosition);
                    if (this.arguments != null) {
                        menu.setHeaderTitle(new CalendarDate(this.arguments).format(this));
                        weekType = this.arguments.getInt("WeekType");
                        // A read-only week gets neither the edit entry nor the attendant entries.
                        if (!DatabaseSession.isReadOnlyWeek(weekType)) {
                            menu.add(0, 11, 0, this.getString(2131755258, this.getString(2131755589).toLowerCase()));
                            ActivityHelper.populateStudentMenu(this, menu, this.arguments.getString("AttendantListIds"));
                        }
                        if (weekType > 0) {
                            // Order 100 places the special event after all other entries.
                            menu.add(2, (int) (-this.arguments.getLong("idSpecialEvent")), 100, ScheduleFormatter.weekTypeName(this, weekType));
                        }
                    }
                    break;
            }
        } catch (Exception exc) {
            ErrorHandler.showError(exc, this);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child that sets RESTART_ACTIVITY has its result forwarded to this activity's caller,
        // and the activity restarts instead of refreshing.
        if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            setResult(resultCode, data);
            restartActivity();
        } else
            //noinspection ConstantConditions
            switch (requestCode) {
                case 0:
                    // Request code 0 reloads everything whatever the result code.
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
        // Uses the page shown now, so the handler matches the page the menu was opened on only if
        // the page did not change in between.
        int pos = adapter.getCurrentPosition();

        switch (pos) {
            case DISPLAY_MIDWEEK:
                switch (item.getItemId()) {
                    case PREF_ACTION_CODE_WEEK_END_NONE:
                        AssignmentDetailSave.openDetail(this, arguments);
                        return true;
                    case PREF_ACTION_CODE_WEEK_END_DELETE:
                        confirmDeleteEntry(arguments);
                        return true;
                    case PREF_ACTION_CODE_WEEK_END_ID:
                        if (isSpecialGroup()) {
                            openEventFromBundle(arguments);
                        } else {
                            showAssignment(arguments);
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
                    openWeekendEditor(arguments);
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
                    openEventEditor(arguments);
                    return true;
                }
                break;
            case DISPLAY_ATTENDANTS:
                if (item.getItemId() == PREF_ACTION_CODE_WEEK_END_ID) {
                    openAssignmentEditor(arguments);
                    return true;
                }
                break;
            default:
                return false;
        }
        // Ids not handled above are record entries (people, talks, special events), routed by
        // handleMenuItem.
        handleMenuItem(item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: flags before page count, selections before the adapter, the adapter
        // before setupDrawer, and the loader last.
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getMeetingPreferences();

        loadDisplayOptions(pref);

        ActivityHelper.ProfileFlags currentOptions = displayOptions;

        // Counts pages with the same conditions as the addPage calls below. lmmo and ptc on with
        // cbe and so off give 2.
        int pageCount = 0;
        if (currentOptions.lmmoEnabled) pageCount++;
        if (currentOptions.cbeEnabled || currentOptions.ptcEnabled) pageCount++;
        if (currentOptions.soEnabled) pageCount++;
        if (currentOptions.cbeEnabled) pageCount++;

        AppUtils.setupToolbarTitleById(this, 2131492904, R.string.title_most_frequent_activity, true);

        // A true result skips the startup dialogs and the reminder.
        boolean restoring = shouldRestoreState(savedInstanceState);

        if (!restoring) {
            if (!AppUtils.showStartupDialogs(this, savedInstanceState, false, AppUtils.App.ServiceReports,
                    AppUtils.App.Territory, AppUtils.App.Secretary,
                    AppUtils.App.Toolmaps, AppUtils.App.WaterMeter)) {
                shouldShowReminder();
            }
        }

        if (savedInstanceState != null) {
            // On recreation the six dates come from the saved state; on a first start they are
            // built fresh.
            attrsWeek = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_WEEKLY);
            attrsDefault = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_MONTH);
            attrsTwoMonths = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_BIMONTHLY);
            attrsQuarter = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_QUARTERLY);
            attrsHalfYear = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_BIANUAL);
            attrsYear = new RecordFactory.CalendarDate(savedInstanceState, KEY_LAST_YEAR);
            pendingAction = savedInstanceState.getInt(KEY_LAST_MENU_ID);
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


        currentWeek = new ScheduleParams.AssignmentState(PREF_ID_WEEK, getString(R.string.delete));
        // Each choice starts from a default and is replaced by the one stored under its name, with
        // the default as fallback. setIds then gets the drawer ids of its group.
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
        // Saved under the default key, the same key selectWeek writes.
        brothersItem = new ScheduleParams.AssignmentState(pref, brothersItem);

        // One congregation hall count gives three hall ids, two gives four, and any other value
        // only -5.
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

        // Without cbe the weekend choice is forced to -10. This forced choice is not saved.
        if (!displayOptions.cbeEnabled && currentWeek.getId() != PREF_ID_WEEK_END) {
            currentWeek = new ScheduleParams.AssignmentState(PREF_ID_WEEK_END, getString(R.string.up_mnu_weekend_mtg));
        }

        // Pages are added in a fixed order, each tagged with its mode 0 to 3.
        adapter = new ListSettings(this, (ViewPager) findViewById(R.id.pager), currentItem, brothersItem, currentWeek, fieldServiceItem, attendantsItem);
        if (currentOptions.lmmoEnabled)
            adapter.addPage(getCurrentWeekTitle(currentItem, brothersItem), 0);
        if (currentOptions.cbeEnabled || currentOptions.ptcEnabled)
            adapter.addPage(getBrothersTitle(currentWeek), 1);
        if (currentOptions.soEnabled)
            adapter.addPage(getFieldServiceTitle(fieldServiceItem), 2);
        if (currentOptions.cbeEnabled)
            adapter.addPage(getAttendantsTitle(attendantsItem), 3);

        dataController = new GroupSelector(this, adapter, 1L, "meeting");
        dataController.setListener(new GroupSelector.GroupChangeListener() {
            @Override
            public void onGroupChanged(int declaredPosition, long id, boolean userTriggered) {
                // Choosing type -10 while the weekend choice is -11 makes the -10 entry visible
                // and switches to it.
                if (id == PREF_ID_WEEK_END) {
                    if (currentWeek.getId() == PREF_ID_WEEK_END_DELETE) {
                        navigationDrawer.setItemVisible(PREF_ID_WEEK_END, true);
                        switchWeekend(navigationDrawer.getItemById(PREF_ID_WEEK_END), userTriggered);
                    }
                }

                // For a change made in code, the type is applied and copied to the other three
                // pages' selectors.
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

                // groupItem and firstMenuItem are set in onCreateOptionsMenu and are hidden for
                // type -10.
                groupItem.setVisible(id != PREF_ID_WEEK_END);
                firstMenuItem.setVisible(id != PREF_ID_WEEK_END);
            }
        });

        sortMenuId = pref.getInt(PRE_KEY_SORT_MENU, sortMenuId);
        sortAscending = pref.getBoolean(PREF_KEY_SORT, sortAscending);
        groupBy = pref.getBoolean(PRE_KEY_GROUP_BY, groupBy);

        // The last tab is used only with more than one page and is reset to 0 when it lies beyond
        // the page count.
        int lastTab = pageCount > 1 ? pref.getInt(PRE_KEY_LAST_TAB, 0) : 0;

        if (pageCount <= lastTab)
            lastTab = 0;

        // Seeds the adapter with the type of the selector at the starting tab and its cached date.
        adapter.weekOption = (int) dataController.getGroupId(lastTab);
        adapter.selectedDate = attributesForType(adapter.weekOption);
        adapter.showAll = sortAscending;
        adapter.groupBy = groupBy;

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

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawer != null) {
            navigationDrawer.refresh();
        }
        // Sets the selector's titles and options for the starting type.
        showSortDialog(adapter.weekOption);
        
        // Starts the loader that loads the data
        loaderCallbacks = this;
        initLoader(0, null, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.meeting, menu);

        // Stores the items so that updateMenuItems and the group listener can change them later.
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
        importFileItem = menu.findItem(R.id.action_export_for_import);
        String allPrefsLabel = StringUtils.buildTitle(this, R.string.delete, R.string.all_public_talks);
        deleteItem.setTitle(allPrefsLabel);
        monthMenuItem.setTitle(allPrefsLabel);
        String weekendLabel = StringUtils.buildTitle(this, R.string.delete, R.string.nav_attendants);
        exportItem.setTitle(weekendLabel);
        sendItem.setTitle(weekendLabel);

        // This count covers only lmmo, cbe and so, so a weekend page shown for ptc alone is not
        // counted here.
        int pageCount = 0;
        ActivityHelper.ProfileFlags currentOptions = displayOptions;

        if (currentOptions.lmmoEnabled) pageCount++;
        if (currentOptions.cbeEnabled) pageCount++;
        if (currentOptions.soEnabled) pageCount++;

        if (pageCount < 2) {
            menu.findItem(R.id.actionExport).setVisible(false);
            menu.findItem(R.id.actionImport).setVisible(false);
        } else {
            String exportLabel = StringUtils.buildTitle(this, R.string.delete, R.string.ml_all_rules);
            menu.findItem(R.id.actionExport).setTitle(exportLabel);
            menu.findItem(R.id.actionImport).setTitle(exportLabel);
        }

        sortMenuItem = menu.findItem(R.id.actionPrintCongregation);
        // Entry id 6 matches the default sortMenuId, so it is found when no other entry was
        // stored.
        sortSubMenuItem = sortMenuItem.getSubMenu().add(0, 6, 2, R.string.pd_title_frequence);
        sortSubMenuItem.setCheckable(true);
        MenuItem sortItem = sortMenuItem.getSubMenu().findItem(sortMenuId);

        if (sortItem == null) {
            sortItem = sortSubMenuItem;
        }

        selectSortItem(sortItem);
        // Applies the current page's visibility now that the menu items exist.
        updateMenuItems(adapter.getCurrentPosition());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The loader, selector and adapter are released before super.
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
            // After a switchToGroup call, Back restores the midweek entry, then the hall entry,
            // then the previous type and date, and consumes the key.
            if (listenerHolder.lastChanged) {
                int savedOption = listenerHolder.option;

                if (listenerHolder.midweek != -1)
                    selectDrawerItem(navigationDrawer.getPosition(listenerHolder.midweek));

                if (listenerHolder.hall != -1)
                    selectItemAt(navigationDrawer.getPosition(listenerHolder.hall));

                listenerHolder.applyOption(dataController, attributesForType(savedOption));

                return true;
            } else {
                // Otherwise the last tab is saved before the default Back handling.
                saveLastTab();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = true;
        // Items the superclass handles are not handled again here.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (itemId) {
            case R.id.actionConsole: {
                openNewWeekendAssignment();
                break;
            }
            case 6:
            case 7: {
                applySortMenuItem(item);
                break;
            }
            case android.R.id.home: {
                // Home closes an open drawer; otherwise it saves the tab and finishes. Either way
                // it reports false.
                if (!navigationDrawer.closeDrawerIfOpen()) {
                    saveLastTab();
                    finish();
                }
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
                openScheduleGroup(RecordFactory.today());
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
            case 2131296618:
            case R.id.action_export_for_import: {
                // Export and share items go through requestAction, which may defer them until a
                // permission result.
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

        // On grant, 21 reloads the drawer, 2874 shows the import confirmation with the pending
        // list, and 8501 and 8502 run the pending action.
        if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            //noinspection ConstantConditions
            switch (requestCode) {
                case 21:
                    restartDataLoader();
                    break;
                case ACTIVITY_IMPORT_ATTRIBUTES: {
                    ImportPreferenceBase.ConfirmDialogImport(this, importedList, getImportSession(), ImportPreference.GetImportListenerBase(this));
                    break;
                }
                case ACTIVITY_CONFIRM_DELETE:
                case DOWNLOAD_SPEAKERS:
                    performPendingAction();
                    break;
            }
        } else {
            //noinspection ConstantConditions
            switch (requestCode) {
                // On denial, 1928 turns off the talk reminder and 8502 still runs the pending
                // action.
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

        // Each cached date is saved when set; onCreate reads them back under the same keys.
        if (attrsWeek != null) {
            attrsWeek.save(outState, KEY_LAST_WEEKLY);
        }
        if (attrsDefault != null) {
            attrsDefault.save(outState, KEY_LAST_MONTH);
        }
        if (attrsTwoMonths != null) {
            attrsTwoMonths.save(outState, KEY_LAST_BIMONTHLY);
        }
        if (attrsQuarter != null) {
            attrsQuarter.save(outState, KEY_LAST_QUARTERLY);
        }
        if (attrsHalfYear != null) {
            attrsHalfYear.save(outState, KEY_LAST_BIANUAL);
        }
        if (attrsYear != null) {
            attrsYear.save(outState, KEY_LAST_YEAR);
        }
        if (importedList != null) {
            ImportPreferenceBase.SaveInstanceState(outState, importedList);
        }
        listenerHolder.saveState(outState);
        outState.putInt(KEY_LAST_MENU_ID, pendingAction);
        outState.putInt(KEY_LAST_POSITION, contextPosition);
        AssignmentDetailSave.save(outState);

        // Also writes the last tab to preferences.
        saveLastTab();
    }

    /**
     * Reads schedule without a null check, so it must run after the first load. People inside the
     * contacts range open the speaker editor and others the student editor, both with
     * ACTIVITY_SHOW_STUDENTS. It returns false when no bundle is found.
     */
    public boolean handleItemClick(ScheduleParams.AssignmentState item) {
        int position = navigationDrawer.getSelectedPosition();
        ScheduleState schedule = this.schedule;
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
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback casts to ScheduleState; any other data type throws ClassCastException.
        onLoadFinished(loader, (ScheduleState) data);
    }
}
