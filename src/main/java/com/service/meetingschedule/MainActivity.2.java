package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.loader.app.LoaderManager;

import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.calendar.CalendarDate;
import com.service.common.security.SecurityActivity;
import com.service.meetingschedule.preferences.CongregationTasksPreference;

import errors.ErrorHandler;
import lists.RecordListAdapter;
import schedule.ScheduleFragment;
import schedule.ScheduleParams;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SecurityActivity
		implements NavigationDrawerFragment.DrawerCallbacks, LoaderManager.LoaderCallbacks,
		RecordListAdapter.RowCallbacks, ScheduleFragment.Listener, AppUtils.Reloadable {

	private LoaderManager.LoaderCallbacks loaderCallbacks;
	private ListSettings adapter;
	private NavigationDrawerFragment navigationDrawer;
	private MenuItem sortSubMenuItem;
	private Boolean sortAscending = Boolean.TRUE;
	private View contentView;
	private ScheduleState schedule;
	private ScheduleParams.AssignmentState currentItem;
	private ScheduleParams.AssignmentState currentWeek;
	private boolean dataReady = false;


	public static class ScheduleState {
		int headerEndIndex;
		int scrollOffset;
		int rowHeight;
		int columnCount;
		int rowCount;
		int sectionThreeEnd;
		int sectionFourStart;
		int sectionFourEnd;
		int hallCount;
		int firstVisibleRow;
		int firstHallIndex;
		int hallLimit;
		int contactsStart;
		int contactsEnd;
		int favoritesStart;
		int favoritesEnd;
		int recentStart;
		int recentEnd;
		int listStart;
		int listEnd;
		List entries;
	}

	/**
	 * Fills the empty student slots of assignment types 10 and 5 for the weeks from date on. A
	 * filled slot is also reset to not absent. Errors are logged and swallowed, and the cursor is
	 * always closed.
	 */
	private void fillMissingStudents(CalendarDatabase db, CalendarDate date, boolean students, boolean speakers) {
		Cursor cursor = null;
		try {
			List assignments = new ArrayList();
			if (students) {
				assignments.add(Integer.valueOf(10));
			}
			if (speakers) {
				assignments.add(Integer.valueOf(5));
			}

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
				// Only slots with no student are touched, so existing choices are never
				// overwritten.
				if (cursor.isNull(studentIndex)) {
					long assignmentId = cursor.getLong(idIndex);
					int assignment = cursor.getInt(assignmentIndex);
					CalendarDate rowDate = new CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
					long studentId = -1L;
					switch (assignment) {
					case 10:
					case 5:
						studentId = findAssignmentIdInDb(db, rowDate, assignmentId, assignment);
						break;
					default:
						break;
					}
					// -1 means no candidate was found, and the slot stays empty.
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

	private void switchWeekend(ScheduleParams.AssignmentState state, boolean force) {
		// Does nothing when the state is already the current week. currentWeek must not be null
		// here.
		if (state.getWeekId() != currentWeek.getWeekId()) {
			showItemMessage(state);
			navigationDrawer.selectWeek(currentWeek.getWeekId(), false);
			applyWeekendSelection(state, force);
		}
	}

	private long findWeekendAssignment(CalendarDatabase db, CalendarDate date, long weekendId, long studentId, int assignmentType, long... excludedIds) {
		Bundle bundle = WeekendAssignmentDetailSave.createBundle(date, assignmentType, weekendId, studentId);
		return queryBrotherIds(db, bundle, excludedIds);
	}

	private void updateWeekTypeDisplay(int mode, boolean refresh) {
		if (schedule == null || navigationDrawer == null) {
			return;
		}
		boolean checked = mode == 1;
		boolean position = mode == 0;
		boolean balance = mode == 0;
		boolean missing = mode == 2;
		boolean isOursMode = mode == 3;
		// Each pair of fields is a half-open range [start, end) of drawer items. A range whose
		// start is not below its end checks nothing. Mode 0 checks the position and balance
		// ranges, 1 the checked ones, 2 the missing ones and 3 the last two.
		int index = schedule.scrollOffset;

		while (index < schedule.rowHeight) {
			navigationDrawer.setItemChecked(index, checked);
			index++;
		}

		index = schedule.contactsStart;
		while (index < schedule.contactsEnd) {
			navigationDrawer.setItemChecked(index, checked);
			index++;
		}

		index = schedule.columnCount;
		while (index < schedule.rowCount) {
			navigationDrawer.setItemChecked(index, position);
			index++;
		}

		index = schedule.firstVisibleRow;
		while (index < schedule.hallLimit) {
			navigationDrawer.setItemChecked(index, position);
			index++;
		}

		index = schedule.favoritesStart;
		while (index < schedule.favoritesEnd) {
			navigationDrawer.setItemChecked(index, balance);
			index++;
		}

		index = schedule.sectionThreeEnd;
		while (index < schedule.sectionFourStart) {
			navigationDrawer.setItemChecked(index, missing);
			index++;
		}

		index = schedule.recentStart;
		while (index < schedule.recentEnd) {
			navigationDrawer.setItemChecked(index, missing);
			index++;
		}

		index = schedule.sectionFourEnd;
		while (index < schedule.hallCount) {
			navigationDrawer.setItemChecked(index, isOursMode);
			index++;
		}

		index = schedule.listStart;
		while (index < schedule.listEnd) {
			navigationDrawer.setItemChecked(index, isOursMode);
			index++;
		}

		// Setting the checks does not redraw by itself. Callers batching several updates pass
		// false.
		if (refresh) {
			navigationDrawer.notifyChanged();
		}
	}

	private void fillMissingTasks(CalendarDatabase db, CalendarDate date, List taskBoxes) {
		Cursor cursor = null;
		try {
			cursor = db.queryWeeks(-18, date, 1, true, false);
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			boolean tasksScheduleWeekly = CongregationTasksPreference.isTasksScheduleWeekly(this);

			do {
				if (!CalendarDatabase.isExcludedWeekType(cursor.getInt(1))) {
					// Columns are read by position (0 id, 1 week type, 6 to 8 date), so this
					// depends on the column order returned by queryWeeks.
					CalendarDate rowDate = new CalendarDate(cursor, 6, 7, 8);
					long weekId = resolveWeekId(db, cursor.getLong(0), rowDate);
					// These exclusion lists are rebuilt per week, so no publisher or group is
					// picked twice within one week across the checked tasks, but the same one may
					// be picked again in a later week.
					List publisherIds = new ArrayList();
					List groupIds = new ArrayList();
					for (CheckBox box : (List<CheckBox>) taskBoxes) {
						if (box.isChecked()) {
							CongregationTasksPreference.Task task = (CongregationTasksPreference.Task) box.getTag();
							int assigned = db.countTaskAssignments(weekId, task.id);
							if (assigned < task.participants) {
								Bundle bundle = TaskAssignmentDetailSave.createBundle(weekId, rowDate,
										task.id, tasksScheduleWeekly, rowDate.getWeekday());
								// one new assignment for each participant still missing
								for (int slot = assigned + 1; slot <= task.participants; slot++) {
									long assigneeId;
									if (task.serviceGroups) {
										assigneeId = findServiceGroupId(db, bundle, AppUtils.toLongArray(groupIds));
										if (assigneeId > 0L) {
											groupIds.add(Long.valueOf(assigneeId));
										}
									} else {
										assigneeId = findPublisherId(db, bundle, AppUtils.toLongArray(publisherIds));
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

	private void applyMidweekSelection(ScheduleParams.AssignmentState state, boolean refresh) {
		if (state != null && setCurrentMidweek(state)) {
			if (refresh) {
				adapter.refreshMidweekPage(true);
			}
			adapter.showTitle(getMidweekTitle(state), 3);
		}
	}

	/**
	 * Returns the first id not in excludedIds, or -1 when the cursor is null, empty or fully
	 * excluded. The cursor is left open for the caller to close.
	 */
	private long findFirstMatchingId(Cursor cursor, long... excludedIds) {
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("_id");
			do {
				long id = cursor.getLong(idIndex);
				if (isAllowedId(id, excludedIds)) {
					return id;
				}
			} while (cursor.moveToNext());
		}
		return -1L;
	}

	private void selectSortItem(MenuItem item) {
		sortSubMenuItem.setChecked(false);
		item.setChecked(true);
		sortSubMenuItem.setIcon(null);
		// Only the descending order shows an icon. The previous item's icon and check are cleared
		// first.
		if (!sortAscending) {
			item.setIcon(2131230841);
		}
	}

	private void fillMissingAssignments(CalendarDatabase db, CalendarDate date, boolean prayer, boolean chairman, boolean reader) {
		Cursor cursor = null;
		try {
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
			int prayerIndex = cursor.getColumnIndex("idReader");
			int prayerCIndex = cursor.getColumnIndex("idPrayerC");
			int prayerTypeIndex = cursor.getColumnIndex("Prayer");
			cursor.getColumnIndex("Confirmed");
			int specialEventIdIndex = cursor.getColumnIndex("idSpecialEvent");
			int weekTypeIndex = cursor.getColumnIndex("WeekType");

			do {
				// A row is skipped only when it has a special event and its week type is a skipped
				// one.
				if (cursor.isNull(specialEventIdIndex) || !CalendarDatabase.isSkippedWeekType(cursor.getInt(weekTypeIndex))) {
					if (cursor.getLong(idIndex) != 0L) {
						long assignmentId = cursor.getLong(idIndex);
						CalendarDate rowDate = new CalendarDate(cursor, yearIndex, monthIndex, dayIndex);
						int assignmentType = cursor.getInt(prayerTypeIndex);
						// -1 stands for an empty id column, both here and in the searches and
						// checks below.
						long weekendId = cursor.isNull(studentIndex) ? -1L : cursor.getLong(studentIndex);
						long chairmanId = cursor.isNull(chairmanIndex) ? -1L : cursor.getLong(chairmanIndex);
						long readerId = cursor.isNull(prayerIndex) ? -1L : cursor.getLong(prayerIndex);
						long prayerCId = cursor.isNull(prayerCIndex) ? -1L : cursor.getLong(prayerCIndex);
						if (chairman && chairmanId == -1L) {
							// Order matters: the chairman is filled first so the reader search
							// below can exclude the new chairman, and the prayer search excludes
							// whichever chairman ends up set.
							chairmanId = findWeekendAssignment(db, rowDate, assignmentId, weekendId, -430, new long[] {weekendId, readerId});
						}
						if (reader && readerId == -1L) {
							readerId = findWeekendAssignment(db, rowDate, assignmentId, weekendId, -440, new long[] {weekendId, chairmanId});
						}
						if (prayer && prayerCId == -1L && assignmentType == 0) {
							prayerCId = findWeekendAssignment(db, rowDate, assignmentId, weekendId, -250, new long[] {chairmanId});
						}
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

	private void applyWeekendSelection(ScheduleParams.AssignmentState state, boolean refresh) {
		if (state != null && setCurrentWeek(state)) {
			if (refresh) {
				adapter.refreshWeekendPage(true);
			}
			adapter.showTitle(getDeleteTitle(state), 1);
		}
	}

	private long findServiceAssignmentId(CalendarDatabase db, CalendarDate date, long weekendId, long studentId, String countryCode, ServiceAssignmentDetailSave.Role role) {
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

	/**
	 * Returns true only when the week actually changed, so callers skip the refresh and title
	 * update otherwise. The new week is saved under "Weekend" in the private "meeting"
	 * preferences.
	 */
	private boolean setCurrentWeek(ScheduleParams.AssignmentState state) {
		if (currentWeek == null || currentWeek.getWeekId() != state.getWeekId()) {
			currentWeek = state;
			updateFabVisibility(adapter.getCurrentMode());
			SharedPreferences prefs = getSharedPreferences("meeting", 0);
			currentWeek.saveTo(prefs, "Weekend");
			adapter.setMidweekItem(currentWeek);
			return true;
		}
		return false;
	}

	private void openAssignmentEditor(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		long assignmentId = bundle.getLong("_id");
		// A week without a stored row and with an excluded type is a special event, not an
		// editable assignment.
		if (assignmentId < 0L && CalendarDatabase.isExcludedWeekType(bundle.getInt("WeekType"))) {
			openSpecialEvent(bundle.getLong("idSpecialEvent"));
			return;
		}

		Bundle repeatBundle = null;
		if (assignmentId > 0L) {
			repeatBundle = ScheduleLauncher.loadOutlineBundle(bundle.getLong("_id"), this);
		}
		Bundle editorBundle = repeatBundle;
		// Without a saved outline (no positive id, or nothing loaded), the editor starts from just
		// the date and meeting.
		if (editorBundle == null) {
			editorBundle = new Bundle();
			new CalendarDate(bundle).writeTo(editorBundle);
			editorBundle.putInt("Meeting", bundle.getInt("Meeting"));
		}
		ScheduleLauncher.openTaskAssignmentSave(this, editorBundle, 510);
	}

	private void openEventEditor(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		int weekType = bundle.getInt("WeekType");
		if (weekType == 0) {
			ScheduleLauncher.openServiceAssignmentSave(this, bundle, 510);
			return;
		}
		// The event id is the negated row id, so an _id of -7 opens event 7.
		openSpecialEvent(-bundle.getLong("_id"));
	}

}
