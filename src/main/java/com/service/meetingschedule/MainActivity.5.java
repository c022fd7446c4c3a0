package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.loader.app.LoaderManager;

import com.apache.fab.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.GeneralPreference;

import data.DataManager;
import data.GroupSelector;
import data.ScheduleParams;
import export.ExportManager;
import helpers.ErrorHandler;
import helpers.StringUtils;
import app.base.CursorListFragment;
import permissions.PermissionRequest;
import settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SecureActivity implements
        NavigationDrawerFragment.NavigationCallbacks,
        LoaderManager.LoaderCallbacks,
        AppUtils.Reloadable,
        CursorListFragment.RowCallbacks,
        DataManager.Listener
{

    private LoaderManager.LoaderCallbacks loaderCallbacks;

    private ScheduleParams.AssignmentState currentItem;
    private ScheduleParams.AssignmentState brothersItem;
    private ScheduleParams.AssignmentState currentWeek;
    private ScheduleParams.AssignmentState fieldServiceItem;
    private ScheduleParams.AssignmentState attendantsItem;

    private RecordFactory.CalendarDate attrsDefault;
    private RecordFactory.CalendarDate attrsType8;

    private ScheduleLauncher.ProfileFlags displayOptions;

    private ListSettings adapter;
    private GroupSelector dataController;
    private SettingsStore actionMenu;
    private NavigationDrawerFragment navigationDrawer;

    protected FloatingActionButton floatingButton;

    private MenuItem menuItemPrimary;
    private MenuItem menuItemSecondary;
    private Bundle arguments;
    private Boolean sortAscending = Boolean.TRUE;
    private boolean initialized = false;
    /**
     * -1 in both fields means nothing is pending or selected.
     */
    private int pendingAction = -1;
    private int contextPosition = -1;

    private void showExportDialog(final ExportManager.ExportAction action) {
        final View root = AppUtils.inflateLayout(this, 2131492896);

        final EditTextDate editStartDate = (EditTextDate) root.findViewById(2131296827);
        final EditTextDate editEndDate = (EditTextDate) root.findViewById(2131296825);

        RecordFactory.MeetingQuery query = new RecordFactory.MeetingQuery(
                getCurrentAttributes(),
                getCurrentTypeId()
        );

        editStartDate.setDate(RecordFactory.startDate(query));
        editEndDate.setDate(RecordFactory.endDate(query));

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
        // With the midweek section hidden, no listeners are attached and nothing is checked from
        // code. The hidden boxes are still read when OK is pressed, with whatever state the layout
        // gives them.
        if (!displayOptions.midweekEnabled) {
            final View layoutEvent = root.findViewById(2131297021);
            layoutEvent.setVisibility(View.GONE);
        } else {
            final CheckBox cbAllEvents = (CheckBox) root.findViewById(2131296442);

            // the "all" box is made unclickable while it is set from code, so that it does not cascade
            cbAllEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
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
                    // Unchecking any single box only clears the "all" box; the other boxes keep
                    // their state because the cascade listener skips changes made while "all" is
                    // unclickable.
                    if (!isChecked) {
                        cbAllEvents.setClickable(false);
                        cbAllEvents.setChecked(false);
                        cbAllEvents.setClickable(true);
                    } else {
                        // The "all" box turns back on only once every one of the twelve boxes is
                        // checked. Add any new event box both here and to the cascade list above.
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

            // This runs while "all" is clickable, so it cascades and checks all twelve boxes. It
            // must come after the listeners are attached, or the boxes keep their layout state.
            cbAllEvents.setChecked(true);
        }

        final CheckBox cbWeekendSpeakers = (CheckBox) root.findViewById(2131296449);
        final CheckBox cbWeekendArrangements = (CheckBox) root.findViewById(2131296420);
        final CheckBox cbWeekendAttendants = (CheckBox) root.findViewById(2131296451);
        final CheckBox cbWeekendHosts = (CheckBox) root.findViewById(2131296455);
        cbWeekendAttendants.setVisibility(View.VISIBLE);
        // The weekend section is hidden only when both the speakers and the weekend options are
        // off. Either one alone keeps it visible.
        if (!displayOptions.speakersEnabled && !displayOptions.weekendEnabled) {
            final View layoutWeekend = root.findViewById(2131297022);
            layoutWeekend.setVisibility(View.GONE);
        } else {
            // Speakers and hosts are hidden but stay in the "all" check below. The cascade at
            // setup therefore checks them too, and they reach the export as checked.
            if (!displayOptions.speakersEnabled) {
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
        if (!displayOptions.othersEnabled) {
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

        final List<?> selectedTasks = buildTaskCheckBoxes(root);

        // Not cancelable, so only OK or Cancel closes it; back and outside touches are ignored.
        new AlertDialog.Builder(this)
                .setIcon(AppUtils.getAppIcon(this))
                .setTitle(2131755582)
                .setView(root)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The flags are positional booleans, and their order differs from the
                        // order the boxes are found (Ass before Mon, Pgm before Dem). Reorder with
                        // care.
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

                        // The load runs on a plain background thread. The positive button has
                        // already dismissed the dialog by then.
                        new Thread(task).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void handleMenuItem(final MenuItem item) {

        // Item ids were added negated, so -getItemId() restores the record id. Group 2 is tested
        // before the sign check, so that group never reaches the branches below.
        switch (item.getGroupId()) {
            case 2:
                openSpecialEvent(-item.getItemId());
                break;

            default:
                // A negative group goes to the public-talk screen, and its negation is passed as
                // the extra parameter.
                if (item.getGroupId() < 0) {
                    final int param = -item.getGroupId();
                    ScheduleLauncher.openPublicTalk(this, -item.getItemId(),
                            param, getMenuItemTitle(item), 525);
                } else {
                    // Order 1 opens speaker detail. Any other order, including the 2 used by
                    // addFilteredMenuItem, opens the speaker's talks.
                    if (item.getOrder() == 1) {
                        ScheduleLauncher.openSpeakerDetail(this, -item.getItemId(), item.getTitle().toString(),
                                item.getGroupId(), 510);
                    } else {
                        ScheduleLauncher.openSpeakerTalks(this, -item.getItemId(), item.getTitle().toString(),
                                item.getGroupId(), 510);
                    }
                }
                break;
        }
    }

    private void performPendingAction() {
        switch (pendingAction) {
            // 16 is handled apart from the export and share codes that follow.
            case 16:
                openWeekDetail();
                break;

            case 2131296570:
                adapter.exportMidweek(ExportManager.ExportAction.Export);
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
                adapter.exportMidweek(ExportManager.ExportAction.Share);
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

            // Any value not listed above is handed to the detail form as its own code, along with
            // the page at contextPosition.
            default:
                AssignmentDetailSave.openDetailForm(this, adapter.getPageBundle(contextPosition) , pendingAction);
                break;
        }
    }

    private void showVisibleTabsDialog() {
        new AlertDialog.Builder(this)
                .setIcon(AppUtils.getIcon(this, 2131230909))
                .setTitle(2131755769)
                .setMultiChoiceItems(2130903048,
                        new boolean[] { displayOptions.speakersEnabled, displayOptions.weekendEnabled, displayOptions.midweekEnabled, displayOptions.othersEnabled },
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                AlertDialog ad = (AlertDialog) dialog;
                                // OK is enabled only while at least one tab is checked, so all
                                // four can never be saved as off.
                                ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ad.getListView().getCheckedItemCount() > 0);
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbsListView listView = ((AlertDialog) dialog).getListView();
                        boolean changed = false;

                        // Indexes 0 to 3 must match the order of the initial boolean array and of
                        // the item array resource.
                        if (displayOptions.speakersEnabled != listView.isItemChecked(0)) {
                            displayOptions.speakersEnabled = listView.isItemChecked(0);
                            changed = true;
                        }
                        if (displayOptions.weekendEnabled != listView.isItemChecked(1)) {
                            displayOptions.weekendEnabled = listView.isItemChecked(1);
                            changed = true;
                        }
                        if (displayOptions.midweekEnabled != listView.isItemChecked(2)) {
                            displayOptions.midweekEnabled = listView.isItemChecked(2);
                            changed = true;
                        }
                        if (displayOptions.othersEnabled != listView.isItemChecked(3)) {
                            displayOptions.othersEnabled = listView.isItemChecked(3);
                            changed = true;
                        }

                        // Saving and restarting happen only on a real change, so pressing OK with
                        // nothing changed leaves the screen as it is.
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
        // The action is stored first, so that while the export prompt state is Asked it stays
        // pending and runs later instead of now.
        pendingAction = actionId;

        if (ExportManager.getState(this) != ExportManager.PromptState.Asked) {
            performPendingAction();
        }
    }

    private void openPublicTalkList() {
        startActivityForResult(new Intent(this, PublicTalkListActivity.class), 525);
    }

    private void openWeekDetail() {
        RecordFactory.CalendarDate attrs = new RecordFactory.CalendarDate(arguments, "Week");
        // "Hall" reads 0 when absent from arguments.
        int hall = arguments.getInt("Hall");
        AssignmentDetailSave.openWeekForm(this, arguments, StringUtils.format(this, 2131755527,
                attrs.describe(this)),
                ScheduleHelper.formatWeek(this, hall));
    }

    private void openStudentPicker() {
        Intent intent = new Intent(this, S89ListActivity.class);

        intent.putExtra("Option", getCurrentTypeId());
        getCurrentAttributes().addToIntent(intent);
        intent.putExtra(ScheduleLauncher.KEY_ASCENDING, sortAscending);
        brothersItem.addToIntent(intent);
        // Opened for multi-selection. The result comes back under request code 0.
        intent.putExtra("ForMultiSelection", true);

        startActivityForResult(intent, 0);
    }

    private void openAssistantStudents() {
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("SelectToAssignments", true);

        Bundle bundle = new Bundle();

        getCurrentAttributes().saveToBundle(bundle);
        bundle.putInt("Option", getCurrentTypeId());
        // The cast assumes the title is a String.
        bundle.putString("Title", (String) dataController.getTitle());

        intent.putExtra("Assistant", bundle);

        startActivity(intent);
    }

    private void openSchedule() {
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
        // Pages are refreshed before the loader restarts, so the new data lands in cleared pages.
        adapter.refreshAllPages(fullRefresh);

        restartDataLoader();
    }

    private void openSpecialEvents() {
        startActivityForResult(new Intent(this, SpecialEventsListActivity.class), 510);
    }

    private void resetData() {
        adapter.refreshPartsPageNoReload();
    }

    private void openStudentList() {
        Intent intent = new Intent(this, StudentListActivity.class);

        // Types without a case, and type 0 unless the current id is -3, open the list with no
        // IdTab extra.
        switch (adapter.getSelectedType()) {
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
        applySelection(position, false);
    }

    private void openArrangementList() {
        startActivityForResult(new Intent(this, ArrangementListActivity.class), 535);
    }

    private void applySelection(int position, boolean clearData) {
        RecordFactory.CalendarDate date = attributesForType(position);

        dataController.setPrimaryTitle(getTitleForType(date, position));
        dataController.setSecondaryTitle(titleForOption(date, position));

        // With clearData, the week and date go to every page and all pages reload. Without it,
        // only the page at position is updated.
        if (clearData) {
            adapter.setWeekAndDateAll(position, date);
            adapter.refreshAllPages(true);
        } else {
            adapter.setWeekAndDate(position, date);
        }
    }

    private void loadDisplayOptions(final SharedPreferences preferences) {
        displayOptions = new ScheduleLauncher.ProfileFlags(preferences, false);
        // When every tab is off, all four are switched on and saved before the dialog opens.
        // Cancelling therefore still leaves every tab on.
        if (!displayOptions.anyEnabled()) {
            displayOptions.speakersEnabled = displayOptions.weekendEnabled = displayOptions.midweekEnabled = displayOptions.othersEnabled = true;
            displayOptions.save(this);
            showVisibleTabsDialog();
        }
    }

    private void clearAndReload() {
        adapter.refreshMidweekPageNoReload();
        restartDataLoader();
    }

    private void restartActivity() {
        // This reuses the current Intent, so the restarted activity gets the same extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void restartDataLoader() {
        // Loader id 0 with no args. Restarting drops the previous loader's results.
        restartLoader(0, null, loaderCallbacks);
    }

    private void startImport() {
        new PermissionRequest(this, this).start();
    }

    private void clearAndReloadAll() {
        adapter.clearAll();
        restartDataLoader();
    }

    private void saveLastTab() {
        try {
            SharedPreferences preferences = getMeetingPreferences();
            preferences.edit().putInt("LastTab", adapter.getLastTab()).apply();
        } catch (Exception err) {
            ErrorHandler.logError(err, this);
        }
    }

    private void selectPrimaryItem(final ScheduleParams.AssignmentState option, final boolean clearData) {
        // A null option, or one with the same id as the current item, changes nothing. The page is
        // refreshed and the pending title set only on a real change.
        if ((option != null) && this.setFieldService(option)) {
            if (clearData) {
                adapter.refreshPartsPage(true);
            }
            adapter.setPendingItem(getItemTitle(option), 2);
        }
    }

    private static void addFilteredMenuItem(final ContextMenu menu, final Bundle bundle, final String paramName, final String fieldName, final String titleIndex) {
        addMenuItemIfAbsent(menu, bundle, paramName, fieldName, titleIndex, 2);
    }

    private void showSortDialog(final int position) {
        final List<AppUtils.GroupFilter> list = new ArrayList<>();

        list.add(new AppUtils.GroupFilter(6L, getString(2131755299)));
        list.add(new AppUtils.GroupFilter(1L, getString(2131755297)));
        list.add(new AppUtils.GroupFilter(8L, getString(2131755296), true));
        list.add(new AppUtils.GroupFilter(2L, getString(2131755298)));
        list.add(new AppUtils.GroupFilter(3L, getString(2131755295)));
        list.add(new AppUtils.GroupFilter(4L, getString(2131755300)));
        list.add(new AppUtils.GroupFilter(-10L, getString(2131755650), true));

        final RecordFactory.CalendarDate date = attributesForType(position);

        dataController.showOptions(getTitleForType(date, position), titleForOption(date, position), list);
    }

    private void selectSecondaryItem(final ScheduleParams.AssignmentState type, final boolean clearData) {
        // Needs a non-null type whose id differs from the current one. The title pairs currentItem
        // with the new type.
        if ((type != null) && this.setBrothersItem(type)) {
            if (clearData) {
                adapter.refreshMidweekPageNoReload();
            }
            adapter.setPendingItem(getItemTitleFor(currentItem, type), 0);
        }
    }

    private static void addMenuItemIfAbsent(final ContextMenu menu, final Bundle bundle, final String paramName, final String fieldName, final String titleIndex, int order) {
        // Ids are stored negated, and readers undo this with -getItemId(). For example, bundle
        // value 42 becomes item -42. A missing key reads as 0 and adds nothing.
        final long id = -bundle.getLong(paramName);

        if (id != 0) {
            // Skips an item whose id is already in the menu, so repeated calls for the same record
            // add it once.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == id) {
                    return;
                }
            }

            // The group id comes from the int stored under titleIndex, and the cast keeps only the
            // low 32 bits of the id.
            menu.add(bundle.getInt(titleIndex), (int) id, order, bundle.getString(fieldName));
        }
    }

    private boolean setAttendants(final ScheduleParams.AssignmentState item
    ) {
        // Compared by id, not by reference, so an equal-id item is treated as unchanged and false
        // is returned. item must be non-null whenever attendantsItem is set.
        if ((attendantsItem != null) && (attendantsItem.getId() == item.getId())) {
            return false;
        }

        attendantsItem = item;
        final SharedPreferences preferences = getMeetingPreferences();

        // Persisted under "Attendants" before the adapter sees it, so the stored value already
        // matches what is shown.
        attendantsItem.save(preferences, "Attendants");

        adapter.setTalksItem(attendantsItem);

        return true;
    }

    private void changeSecondaryItem(final ScheduleParams.AssignmentState option, final boolean clearData) {
        if (option != null) {
            // The title pairs the new option with the existing brothersItem.
            if (this.setCurrentItem(option)) {
                if (clearData) {
                    adapter.refreshMidweekPageNoReload();
                }
                adapter.setPendingItem(getItemTitleFor(option, brothersItem), 0);
            }
        }
    }

    private void handleAddAction() {
        // Types outside 0 to 2 do nothing.
        switch (adapter.getSelectedType()) {
            case 0:
                ScheduleLauncher.addMeeting(this, 515);
                break;

            case 1:
                addAssignment();
                break;

            case 2:
                openArrangementDialog();
                break;
        }
    }

    private void updateFabVisibility(int type) {
        switch (type) {
            case 2:
                floatingButton.setVisibility(View.VISIBLE);
                break;

            case 1:
                // On type 1, the button shows only when the week id is -11. INVISIBLE keeps its
                // layout space.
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
        // Both option and fieldServiceItem must be non-null here. Picking the current id again
        // does nothing.
        if (option.getId() != fieldServiceItem.getId()) {
            onFieldServiceSelected(option);

            // Must stay before selectPrimaryItem, which replaces fieldServiceItem. After it, this
            // line would unselect the new item.
            navigationDrawer.setItemSelected(fieldServiceItem.getId(), false);

            selectPrimaryItem(option, clearData);
        }
    }

    private boolean showPublicTalkReminder() {
        boolean result = false;

        // Returns true whenever the dialog is shown, whatever the user answers later.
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
        // Same rule as setAttendants: true only when the id differs. The item is stored under
        // "FieldService".
        if ((fieldServiceItem != null) && (fieldServiceItem.getId() == option.getId())) {
            return false;
        }

        fieldServiceItem = option;
        final SharedPreferences preferences = getMeetingPreferences();

        fieldServiceItem.save(preferences, "FieldService");

        adapter.setPartsItem(fieldServiceItem);

        return true;
    }

    private void openArrangementDialog() {
        ScheduleLauncher.addArrangement(this, 535);
    }

    private void selectItemAt(int position) {
        // -1 means no position and is ignored.
        if (position != -1) {

            navigationDrawer.selectPosition(position, true);

            final ScheduleParams.AssignmentState option = navigationDrawer.getItemAt(position);
            selectDrawerWeek(option, false);
        }
    }

    private boolean shouldShowReminder() {
        // No dialog when notifications can already be posted.
        if (AppUtils.canPostNotifications(this)) {
            return false;
        }

        return showPublicTalkReminder();
    }
}
