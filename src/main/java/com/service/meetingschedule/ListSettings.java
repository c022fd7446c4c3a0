package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;

import java.util.HashSet;
import java.util.Set;

import app.base.CursorListFragment;
import data.GroupSelector;
import data.ScheduleParams;
import export.ExportManager;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportRow;
import schedule.PagerAdapterBase;
import util.ErrorHandler;

/**
 * The pages of the main screen, one per enabled profile: midweek (type 0, MidweekListFragment),
 * weekend (1, MeetingScheduleFragment3), field service (2, MeetingScheduleFragment2) and
 * attendants (3, AttendantsListFragment). It keeps the period, the drawer filter of each page,
 * the sort and the grouping, hands them to the page fragments and reloads them.
 */
public class ListSettings extends PagerAdapterBase implements GroupSelector.PageSource {
    public int weekOption = RecordFactory.PERIOD_MONTH;
    public RecordFactory.CalendarDate selectedDate;
    public boolean showAll = true;
    public boolean groupBy;

    private ScheduleParams.AssignmentState midweekItem, hallItem, weekendItem, fieldServiceItem, attendantsItem;
    /** The types of the pages whose reload came while their view was gone; they reload when shown. */
    private final Set<Integer> stalePages = new HashSet<>();

    public ListSettings(FragmentActivity activity, ViewPager pager, ScheduleParams.AssignmentState midweekItem,
                        ScheduleParams.AssignmentState hallItem, ScheduleParams.AssignmentState weekendItem,
                        ScheduleParams.AssignmentState fieldServiceItem, ScheduleParams.AssignmentState attendantsItem) {
        super(activity, pager);
        this.midweekItem = midweekItem;
        this.hallItem = hallItem;
        this.weekendItem = weekendItem;
        this.fieldServiceItem = fieldServiceItem;
        this.attendantsItem = attendantsItem;
    }

    private RecordFactory.CalendarDate date() {
        if (selectedDate == null) {
            selectedDate = RecordFactory.today();
        }
        return selectedDate;
    }

    @Override
    protected Fragment createPage(int type) {
        switch (type) {
            case 0: {
                MidweekListFragment fragment = new MidweekListFragment();
                fragment.setQuery(midweekItem, hallItem, weekOption, date(), showAll);
                return fragment;
            }
            case 1: {
                MeetingScheduleFragment3 fragment = new MeetingScheduleFragment3();
                fragment.configure(weekendItem, weekOption, date(), showAll);
                return fragment;
            }
            case 2: {
                MeetingScheduleFragment2 fragment = new MeetingScheduleFragment2();
                fragment.setQuery(fieldServiceItem, weekOption, date(), showAll, groupBy);
                return fragment;
            }
            default: {
                AttendantsListFragment fragment = new AttendantsListFragment();
                fragment.setQuery(attendantsItem, weekOption, date(), showAll);
                return fragment;
            }
        }
    }

    /** The page fragment of that type once its list is on screen, else null. */
    private Fragment shownFragment(int type) {
        Fragment fragment = fragmentOf(type);
        return fragment != null && fragment.isAdded() && fragment.getView() != null ? fragment : null;
    }

    private CursorListFragment currentList() {
        Fragment fragment = shownFragment(getCurrentPosition());
        return fragment instanceof CursorListFragment ? (CursorListFragment) fragment : null;
    }

    public int getMode() {
        return getCurrentPosition();
    }

    /** The row at a list position of the page shown, as a Bundle; null without one. */
    public Bundle getBundleAt(int position) {
        CursorListFragment list = currentList();
        return list == null ? null : list.getItemBundle(position);
    }

    /** The row holding view, on the page shown. */
    public Bundle getPageBundle(View view) {
        CursorListFragment list = currentList();
        return list == null ? null : list.getItemBundleForView(view);
    }

    /** Greys the pages out and stops swiping while the data is not ready. */
    public void setBusy(boolean busy) {
        pager.setEnabled(!busy);
        pager.setAlpha(busy ? 0.5f : 1f);
    }

    public void setPageTitle(String title, int type) {
        setTitle(title, type);
    }

    // The filters of each page. They take effect with the next refresh of the page.

    public void setMidweekItems(ScheduleParams.AssignmentState midweekItem, ScheduleParams.AssignmentState hallItem) {
        this.midweekItem = midweekItem;
        this.hallItem = hallItem;
        Fragment fragment = fragmentOf(0);
        if (fragment != null) {
            ((MidweekListFragment) fragment).setFilter(midweekItem, hallItem);
        }
    }

    public void setWeekendItem(ScheduleParams.AssignmentState weekendItem) {
        this.weekendItem = weekendItem;
        Fragment fragment = fragmentOf(1);
        if (fragment != null) {
            ((MeetingScheduleFragment3) fragment).setAssignment(weekendItem);
        }
    }

    public void setFieldServiceItem(ScheduleParams.AssignmentState fieldServiceItem) {
        this.fieldServiceItem = fieldServiceItem;
        Fragment fragment = fragmentOf(2);
        if (fragment != null) {
            ((MeetingScheduleFragment2) fragment).setFilter(fieldServiceItem);
        }
    }

    public void setAttendantsItem(ScheduleParams.AssignmentState attendantsItem) {
        this.attendantsItem = attendantsItem;
        Fragment fragment = fragmentOf(3);
        if (fragment != null) {
            ((AttendantsListFragment) fragment).setFilter(attendantsItem);
        }
    }

    public void setSortAscending(boolean ascending) {
        showAll = ascending;
        Fragment fragment;
        if ((fragment = fragmentOf(0)) != null) ((MidweekListFragment) fragment).showAll = ascending;
        if ((fragment = fragmentOf(1)) != null) ((MeetingScheduleFragment3) fragment).includeHidden = ascending;
        if ((fragment = fragmentOf(2)) != null) ((MeetingScheduleFragment2) fragment).showAll = ascending;
        if ((fragment = fragmentOf(3)) != null) ((AttendantsListFragment) fragment).showAll = ascending;
        refreshAllPages(false);
    }

    public void setGroupBy(boolean groupBy) {
        this.groupBy = groupBy;
        Fragment fragment = fragmentOf(2);
        if (fragment != null) {
            ((MeetingScheduleFragment2) fragment).groupBy = groupBy;
        }
        refreshFieldService();
    }

    // The period.

    /** Sets the period and shows it on the current page; the others take it when they come into view. */
    public void setWeekAndDate(int option, RecordFactory.CalendarDate date) {
        weekOption = option;
        selectedDate = date;
        applyPeriod(getCurrentPosition());
    }

    public void setWeekAndDateAll(int option, RecordFactory.CalendarDate date) {
        weekOption = option;
        selectedDate = date;
        for (Page page : pages) {
            applyPeriod(page.type);
        }
    }

    @Override
    protected void onPageShown(int type) {
        applyPeriod(type);
        if (stalePages.contains(type)) {
            refreshPage(type);
        }
    }

    private void applyPeriod(int type) {
        Fragment fragment = shownFragment(type);
        if (fragment == null || selectedDate == null) {
            return;
        }
        switch (type) {
            case 0: ((MidweekListFragment) fragment).changeOption(weekOption, selectedDate); break;
            case 1: ((MeetingScheduleFragment3) fragment).changeOption(weekOption, selectedDate); break;
            case 2: ((MeetingScheduleFragment2) fragment).changeOption(weekOption, selectedDate); break;
            case 3: ((AttendantsListFragment) fragment).changeOption(weekOption, selectedDate); break;
        }
    }

    // Reloads.

    /** Reloads the midweek page. */
    public void refreshMidweek() {
        refreshPage(0);
    }

    /** Reloads the weekend page. */
    public void refreshWeekend() {
        refreshPage(1);
    }

    /** Reloads the field-service page. */
    public void refreshFieldService() {
        refreshPage(2);
    }

    /** Reloads the attendants page. */
    public void refreshAttendants() {
        refreshPage(3);
    }

    /** Reloads every page; full also rebuilds the rows of the pages that have their own. */
    public void refreshAllPages(boolean full) {
        for (Page page : pages) {
            if (full || page.type == 0 || page.type == 3) {
                refreshPage(page.type);
            } else {
                Fragment fragment = shownFragment(page.type);
                if (fragment instanceof MeetingScheduleFragment3) {
                    ((MeetingScheduleFragment3) fragment).reloadCursor();
                } else if (fragment instanceof MeetingScheduleFragment2) {
                    ((MeetingScheduleFragment2) fragment).reloadContent();
                } else if (fragmentOf(page.type) != null) {
                    stalePages.add(page.type);
                }
            }
        }
    }

    public void clearAll() {
        refreshAllPages(true);
    }

    private void refreshPage(int type) {
        Fragment fragment = shownFragment(type);
        if (fragment == null) {
            if (fragmentOf(type) != null) {
                stalePages.add(type);
            }
            return;
        }
        stalePages.remove(type);
        switch (type) {
            case 0: ((MidweekListFragment) fragment).refreshAll(); break;
            case 1: ((MeetingScheduleFragment3) fragment).refreshAll(); break;
            case 2: ((MeetingScheduleFragment2) fragment).refreshAll(); break;
            case 3: ((AttendantsListFragment) fragment).refreshAll(); break;
        }
    }

    // Exports of the lists.

    /** The page's fragment of that type, its page shown first when it was not created yet. */
    private Fragment pageFragment(int type) {
        if (fragmentOf(type) == null) {
            selectPage(indexOfType(type), false);
        }
        return fragmentOf(type);
    }

    /** The schedule of the page shown, as that page prints it. */
    public void exportCurrentPage(ExportManager.ExportAction action) {
        switch (getCurrentPosition()) {
            case 1: ((MeetingScheduleFragment3) pageFragment(1)).startShare(action); break;
            case 2: exportArrangements(action); break;
            case 3: exportAttendants(action); break;
            default: MidweekListFragment.startExport(action, activity, false, date(), weekOption, showAll); break;
        }
    }

    public void exportStudents(ExportManager.ExportAction action) {
        MidweekListFragment.startExport(action, activity, true, date(), weekOption, showAll);
    }

    public void exportAttendants(ExportManager.ExportAction action) {
        AttendantsListFragment.startExport(action, activity, date(), weekOption, showAll);
    }

    /**
     * The field-service meetings of the period as the page's filter shows them: the weekly grid
     * of the meetings for field service (-16), the detailed grid of the public witnessing shifts
     * (-17), else the meeting schedule document.
     */
    public void exportArrangements(ExportManager.ExportAction action) {
        MeetingScheduleFragment2 fragment = (MeetingScheduleFragment2) pageFragment(2);
        if (fieldServiceItem.getId() == -16) {
            fragment.runWeeklyExportAsync(action, activity);
        } else if (fieldServiceItem.getId() == -17) {
            fragment.runDetailedExportAsync(action, activity);
        } else {
            fragment.runMeetingPdfExport(action);
        }
    }

    /** The ready-to-import file of the page shown, the weekend or the field-service page. */
    public void exportForImport(ExportManager.ExportAction action) {
        if (getCurrentPosition() == 1) {
            ((MeetingScheduleFragment3) pageFragment(1)).startImport(action);
        } else {
            ((MeetingScheduleFragment2) pageFragment(2)).runImportAsync(action);
        }
    }

    public void exportSpeakers(ExportManager.ExportAction action) {
        exportRows(action, "speakers", R.string.lbl_speakerNames, null, new String[] {"FullName", "Congregation", "PhoneMobile", "Email"},
                new int[] {R.string.label_name_speaker, R.string.label_congregation, R.string.column_phone_mobile,
                        R.string.column_email});
    }

    public void exportPublicTalks(ExportManager.ExportAction action) {
        exportRows(action, "publictalks", R.string.publicTalk_list, null, new String[] {"Number", "Title"},
                new int[] {R.string.sort_publicTalk_no, R.string.sort_publicTalk_title});
    }

    public void exportSpecialEvents(ExportManager.ExportAction action) {
        exportRows(action, "specialevents", R.string.lbl_specialEvents, ScheduleHelper.getSubtitle(activity, date(), weekOption),
                new String[] {"Day", "Title", "Notes"}, new int[] {R.string.column_date, R.string.column_title, R.string.column_notes});
    }

    /**
     * Writes the rows of table (every speaker or public talk, the special events of the period)
     * into a file named by title and hands it on, on a new thread.
     */
    private void exportRows(final ExportManager.ExportAction action, final String table, final int title, final String subtitle,
                            final String[] fields, final int[] titles) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseSession db = new DatabaseSession(activity, true);
                try {
                    db.open();
                    Cursor cursor = table.equals("speakers") ? db.querySpeakers(null, null, -1, 0)
                            : table.equals("publictalks") ? db.queryPublicTalksByIds(null, null, "Number")
                            : db.querySpecialEvents(date(), weekOption);
                    ReportBuilder builder = new ReportBuilder(activity, cursor);
                    for (int i = 0; i < fields.length; i++) {
                        builder.addColumn(fields[i], titles[i], fields[i].equals("Title") ? 10f : 3f);
                    }
                    String name = activity.getString(title);
                    ExportManager.export(action, cursor, builder, name, new ReportCallback() {
                        @Override
                        public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
                            if (fieldIndex >= 0 && "Day".equals(cursor.getColumnName(fieldIndex))) {
                                row.setCell(columnIndex, new RecordFactory.CalendarDate(cursor).format(activity));
                                return true;
                            }
                            return false;
                        }
                    }, activity, name, subtitle, ActivityHelper.getCodeFor800(date(), weekOption), R.drawable.th004_10000,
                            null, ActivityHelper.getMeetingsLabel(activity));
                } catch (Exception e) {
                    ErrorHandler.handleError(e, activity);
                } finally {
                    db.close();
                }
            }
        }).start();
    }
}
