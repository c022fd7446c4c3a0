package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;

import com.apache.fab.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import core.GroupSelector;
import core.ListEvents;
import core.ScheduleParams;
import errors.ErrorHandler;
import settings.SettingsStore;
import widgets.RowList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends SecureActivity implements NavigationDrawerFragment.Callbacks,
		LoaderManager.LoaderCallbacks, RowList.RowCallbacks, ListEvents.Listener, AppUtils.Reloadable {
	private static final int NAV_CONTENT_DEFAULT = 0;
	private static final int NAV_CONTENT_WEEK_PARTS = 1;
	private static final int NAV_CONTENT_ATTENDANTS = 2;

	private NavigationDrawerFragment navigationDrawer;
	private ListSettings adapter;
	private View contentView;
	private GroupSelector dataController;

	protected FloatingActionButton floatingButton;
	private SettingsStore actionMenu;
	private MenuItem groupItem, firstMenuItem, filterItem, assignmentItem, consoleItem,
			printItem, editTitleItem, editTitleItemAlt, helpItem, aboutItem, deleteItem,
			monthMenuItem, exportItem, sendItem, sortSubMenuItem, helpItem2;

	private int contextPosition = -1, previousIndex = -1;
	private Bundle arguments;

	private ScheduleParams.AssignmentState currentItem;
	private ScheduleParams.AssignmentState fieldServiceItem;

	private Boolean sortAscending = Boolean.TRUE;
	private boolean groupBy = false;
	private int sortMenuId = 6;
	private DrawerLayout drawerLayout;
	private Selections.ProfileFlags displayOptions;
	private List importedList;

	private ScheduleState schedule;
	private final OptionState listenerHolder = new OptionState();
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	private RecordFactory.CalendarDate attrsType2, attrsType3, attrsType4,
										attrsType6, attrsType8, attrsDefault;
	private boolean dataReady = false;
	private ScheduleParams.AssignmentState brothersItem, currentWeek, attendantsItem;

	private void autoFillAssignments(DatabaseSession dbHandler, RecordFactory.CalendarDate calendarDate, boolean fillPetitions, boolean fillAssignments, boolean fillOrigins, boolean fillVerbal, boolean fillRight, boolean fillLeft, boolean fillWarehouse) {
		Cursor cursor = null;
		try {
			cursor = dbHandler.queryDates(-5, calendarDate, 1, true, false, false, false, false);
			if (cursor != null && cursor.moveToFirst()) {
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
					// Rows that carry a special event are skipped when their week type is one of
					// the skipped types. A row with an id of 0 is skipped as well.
					if (!cursor.isNull(specialEventIndex) && DatabaseSession.isSkippedWeekType(cursor.getInt(weekTypeIndex)))
						continue;
					if (cursor.getLong(idIndex) == 0)
						continue;

					long assignmentId = cursor.getLong(idIndex);
					RecordFactory.CalendarDate rowDate = new RecordFactory.CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
					int hallCount = cursor.getInt(hallsIndex);

					// A NULL column becomes -1, the "unassigned" marker that every fill step below
					// tests. A slot that already holds an id is never replaced.
					long chairmanLAId = !cursor.isNull(chairmanLAIndex) ? cursor.getLong(chairmanLAIndex) : -1;
					long prayerOId = !cursor.isNull(prayerOIndex) ? cursor.getLong(prayerOIndex) : -1;
					long treasuresId = !cursor.isNull(treasuresIndex) ? cursor.getLong(treasuresIndex) : -1;
					long gemsId = !cursor.isNull(gemsIndex) ? cursor.getLong(gemsIndex) : -1;
					long counselor1Id = !cursor.isNull(counselor1Index) ? cursor.getLong(counselor1Index) : -1;
					long counselor2Id = !cursor.isNull(counselor2Index) ? cursor.getLong(counselor2Index) : -1;
					long bsCongregationId = !cursor.isNull(bsCongregationIndex) ? cursor.getLong(bsCongregationIndex) : -1;
					long bsReaderId = !cursor.isNull(bsReaderIndex) ? cursor.getLong(bsReaderIndex) : -1;
					long prayerCId = !cursor.isNull(prayerCIndex) ? cursor.getLong(prayerCIndex) : -1;

					if (fillAssignments && chairmanLAId == -1) {
						chairmanLAId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -260, counselor1Id, counselor2Id, bsCongregationId);
					}

					// The order of these fill steps matters. Each lookup receives the ids already
					// settled for this row, including ones filled moments earlier. For example,
					// the second counselor lookup gets the counselor1Id just chosen, and the
					// closing prayer lookup gets the prayerOId chosen in the step before it.
					if (fillRight) {
						// The hall count limits how many counselor slots are filled. With 0 halls
						// neither is filled, and with 1 hall only the first is.
						if (hallCount >= 1 && counselor1Id == -1) {
							counselor1Id = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -290, chairmanLAId, counselor2Id);
						}
						if (hallCount >= 2 && counselor2Id == -1) {
							counselor2Id = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -290, chairmanLAId, counselor1Id);
						}
					}

					if (fillLeft && bsCongregationId == -1) {
						bsCongregationId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -410, chairmanLAId, treasuresId, bsReaderId);
					}
					if (fillWarehouse && bsReaderId == -1) {
						bsReaderId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -420, bsCongregationId);
					}
					if (fillOrigins && treasuresId == -1) {
						treasuresId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -270, bsCongregationId, gemsId);
					}
					if (fillPetitions) {
						if (prayerOId == -1) {
							prayerOId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -250, prayerCId);
						}
						if (prayerCId == -1) {
							prayerCId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -250, prayerOId);
						}
					}
					if (fillVerbal && gemsId == -1) {
						gemsId = queryMidweekBrotherIds(dbHandler, rowDate, assignmentId, -280, treasuresId);
					}

					// Three slots between counselor2Id and bsCongregationId are always written as
					// -1 here; this method never reads them from the row.
					ContentValues saveOptions = dbHandler.buildAssignmentValues(rowDate, chairmanLAId, prayerOId, treasuresId, gemsId, counselor1Id, counselor2Id, -1, -1, -1, bsCongregationId, bsReaderId, prayerCId);
					dbHandler.updateAssignment(assignmentId, saveOptions);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure stops the loop at the current row. Rows updated before it keep their
			// changes, and the cursor is still closed below.
			ErrorHandler.report(e, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Does nothing when the requested period is already the current one.
	 */
	private void switchPeriod(ScheduleParams.AssignmentState actionType, boolean fromFilters) {
		if (actionType.getId() == currentItem.getId())
			return;

		showItemMessage(actionType);

		navigationDrawer.selectItem(currentItem.getId(), false);
		changeSecondaryItem(actionType, fromFilters);

		// Menu entries 21 and 22 are mutually exclusive, switching on whether the current item's
		// id is -3.
		actionMenu.setEnabled(21, currentItem.getId() != -3);
		actionMenu.setEnabled(22, currentItem.getId() == -3);
	}

	private void switchSecondPeriod(ScheduleParams.AssignmentState actionType, boolean fromFilters) {
		if (actionType.getId() == attendantsItem.getId())
			return;

		showItemMessage(actionType);

		navigationDrawer.selectItem(attendantsItem.getId(), false);
		showWeekendMessage(actionType, fromFilters);
	}

	/**
	 * There is no catch here, so query failures reach the caller. The cursor is closed whether or
	 * not the lookup succeeds.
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
	 * A position other than the three known constants disables every entry listed here. Entries 21
	 * and 22 also require the brothers section.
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
		actionMenu.setEnabled(21, isBrothersSection && currentItem.getId() != -3);
		actionMenu.setEnabled(22, isBrothersSection && currentItem.getId() == -3);
	}

	/**
	 * The flags pick the assignment type: both set gives -15, allConductors alone gives -16, and
	 * any other case, including facilityConductors alone, gives -17.
	 */
	private void assignConductors(DatabaseSession dbHandler, RecordFactory.CalendarDate calendarDate, boolean allConductors, boolean facilityConductors) {
		Cursor cursor = null;
		try {
				int assignmentTypeId;
				if (allConductors && facilityConductors) {
					assignmentTypeId = -15;
				} else if (allConductors) {
					assignmentTypeId = -16;
				} else {
					assignmentTypeId = -17;
				}

			ScheduleParams.AssignmentState actionType = new ScheduleParams.AssignmentState(assignmentTypeId, "");
			cursor = dbHandler.queryAssignments(actionType, calendarDate, 1, true, false, false, false, false);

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

					// Rows with group 1 take a single conductor. All other rows fill per-shift
					// publisher selections, up to the row's publisher count.
					if (groupId != 1) {
						List detailList = ServiceAssignmentDetailSave.buildDetails(dbHandler, locationId, rowDate, startTime, endTime);
						int assignedShifts = cursor.getInt(shiftsIndex);
						List shiftList;

						// A shift count of zero or less loads the shifts already saved for the
						// assignment. A positive count builds a fresh shift list from that count
						// and the row's time range.
						if (assignedShifts <= 0) {
							shiftList = ServiceAssignmentDetailSave.toDetailList(dbHandler.loadAssignmentShifts(assignmentId));
						} else {
							shiftList = new ArrayList();
							ServiceAssignmentDetailSave.fillDetailList(assignedShifts, startTime, endTime, shiftList);
						}

						Iterator iterator = shiftList.iterator();
						int maxPublishers = cursor.getInt(publishersIndex);
						boolean changed = false;

						while (iterator.hasNext()) {
							ServiceAssignmentDetailSave.AssignmentDetail detail = (ServiceAssignmentDetailSave.AssignmentDetail) iterator.next();

							if (detail.selection == null) {
								detail.selection = new Selections.IdSelection();
							}

							int startIndex;
							if (!detail.selection.hasSelection()) {
								startIndex = 1;
							} else {
								// Counts the ids already stored in the comma-joined selection and
								// resumes after them. For example, "12,40" gives 2, so filling
								// starts at slot 3, and with maxPublishers 4 only slots 3 and 4
								// are tried.
								startIndex = detail.selection.ids.split(",").length + 1;

								if (!detailList.isEmpty()) {
									ServiceAssignmentDetailSave.applyDetails(dbHandler, detailList, detail);
								}
							}

							for (int publisherIndex = startIndex; publisherIndex <= maxPublishers; publisherIndex++) {
								String shiftStart = detail.startPart;
								String shiftEnd = detail.endPart;
								// The last argument is the number of slots still open, counting
								// this one. For example, with maxPublishers 4 and publisherIndex 3
								// it is 2.
								long foundId = findMatchingAssignmentId(dbHandler, locationId, rowDate, assignmentId, shiftStart, shiftEnd, shiftList, detailList, maxPublishers - publisherIndex + 1);
								if (foundId > 0) {
									changed = true;

									// New ids are appended to the comma-separated list, which
									// keeps the count used for startIndex accurate on the next
									// pass.
									if (detail.selection.hasSelection()) {
										detail.selection.ids = detail.selection.ids.concat(",").concat(String.valueOf(foundId));
									} else {
										detail.selection.ids = String.valueOf(foundId);
									}
								}
							}
						}

						// Nothing is written unless at least one publisher was found for some
						// shift.
						if (changed) {
							// A negative id means there is no stored assignment row yet. The row
							// is inserted first so the shifts are saved against the id the insert
							// returns.
							if (assignmentId < 0) {
								ContentValues assignmentInsert = dbHandler.buildAssignmentRow(locationId, groupId, rowDate, startTime, endTime, cursor.getInt(publishersIndex), 0, null);
								assignmentId = dbHandler.insertAssignment(assignmentInsert);
							}

							dbHandler.saveAssignmentShifts(assignmentId, shiftList, true);
						}
					} else {
						// -1 marks a missing conductor; the search runs only in that case. If it
						// still returns -1, the row is left untouched.
						long conductorId = !cursor.isNull(conductorIdIndex) ? cursor.getLong(conductorIdIndex) : -1;
						if (conductorId == -1) {
							ServiceAssignmentDetailSave.BundleWrapper wrapper = new ServiceAssignmentDetailSave.BundleWrapper(AppUtils.cursorToBundle(cursor));
							conductorId = findServiceAssignmentId(dbHandler, rowDate, assignmentId, conductorId, startTime, wrapper);
						}

						if (conductorId != -1) {
							// Unlike the shift branch, the id returned by this insert is not kept,
							// because nothing more is written for this row.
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
	 * Every slot filled through here is queried with the assistant flag cleared.
	 */
	private long queryMidweekBrotherIds(DatabaseSession dbHandler, RecordFactory.CalendarDate date, long assignmentId, int assignmentTypeId, long... args) {
		Bundle arguments = MidweekAssignmentDetailSave.buildBundle(date, assignmentTypeId, assignmentId);
		arguments.putBoolean("AssignmentAssistant", false);
		return queryBrotherIds(dbHandler, arguments, args);
	}

	/**
	 * Returns false and persists nothing when the period is unchanged. A null currentItem counts
	 * as a change. Otherwise the choice is saved under the "Midweek" key before the adapter is
	 * refreshed.
	 */
	private boolean setMidweekPeriod(ScheduleParams.AssignmentState actionType) {
		if (currentItem != null && currentItem.getId() == actionType.getId()) {
			return false;
		}

		currentItem = actionType;

		SharedPreferences preferences = getMeetingPreferences();
		currentItem.saveTo(preferences, "Midweek");

		adapter.setWeekendItems(currentItem, brothersItem);
		return true;
	}

	public static class ScheduleState {
		int columnCount;
		int contactsEnd;
		int contactsStart;
		int favoritesEnd;
		int favoritesStart;
		int firstHallIndex;
		int firstVisibleRow;
		int hallCount;
		int hallLimit;
		int headerEndIndex;
		int listEnd;
		int listStart;
		int recentEnd;
		int recentStart;
		int rowCount;
		int rowHeight;
		int scrollOffset;
		int sectionFourEnd;
		int sectionFourStart;
		int sectionThreeEnd;
		List entries;
	}
}
