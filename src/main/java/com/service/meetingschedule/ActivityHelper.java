/*
 * Static helpers shared by the app's screens. They start detail and save screens with
 * startActivityForResult and intent extras, and read single records into Bundles. They build and
 * edit paired id/name selection strings, format display text such as ages, time ranges and
 * favorite marks, and derive integer codes from ids and dates. Each method that creates its own
 * DatabaseSession opens it, uses it and closes it in a finally block, so no session outlives the
 * call. The static selectedIds field is shared state. handleSelectionResult fills it, and the
 * selectItemBy* methods later attach it to a found row and empty it again.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import data.DataManager;
import util.ErrorHandler;
import util.StringUtils;

/**
 * Declared abstract and holding only static members, so it serves as a namespace and is never
 * instantiated.
 */
public abstract class ActivityHelper {
    public static String sortKey = "SortAsc";
    public static long unsetParentId = -10L;
    /**
     * Comma-separated ids waiting to be attached to a parent list. It is set by
     * handleSelectionResult and reset to the empty string once a selectItemBy* method or
     * handleSelectionResult has stored them.
     */
    public static String selectedIds = "";
    /**
     * Sentinel compared against a long congregation id in openSpeakerForm. The int is widened, so
     * passing -5L there matches it.
     */
    public static int noCongregationId = -5;
    public static int noStatusCode = -4;
    public static int noGroupCode = -5;
    public static int noOutlineCode = -7;
    public static int noSortCode = -8;

    /**
     * Four boolean switches stored in the "meeting" SharedPreferences file under the PROFILE_CBE,
     * PROFILE_PTC, PROFILE_LMMO and PROFILE_SO keys; both constructors and save use the same four
     * keys.
     */
    public static class ProfileFlags {
        public boolean cbeEnabled;
        public boolean ptcEnabled;
        public boolean lmmoEnabled;
        public boolean soEnabled;

        /**
         * Mode 0 is Context.MODE_PRIVATE. Any key that has not been saved yet reads as false.
         */
        public ProfileFlags(Context context) {
            this(context.getSharedPreferences("meeting", 0), false);
        }

        /**
         * True when at least one of the four flags is set; false only when all four are off.
         */
        public boolean anyEnabled() {
            return this.cbeEnabled || this.ptcEnabled || this.lmmoEnabled || this.soEnabled;
        }

        /**
         * commit() writes synchronously and returns whether the write succeeded, which is what
         * save passes back to the caller.
         */
        public boolean save(Context context) {
            SharedPreferences.Editor editor = context.getSharedPreferences("meeting", 0).edit();
            editor.putBoolean("PROFILE_CBE", this.cbeEnabled);
            editor.putBoolean("PROFILE_PTC", this.ptcEnabled);
            editor.putBoolean("PROFILE_LMMO", this.lmmoEnabled);
            editor.putBoolean("PROFILE_SO", this.soEnabled);
            return editor.commit();
        }

        /**
         * defaultValue applies separately to each missing key, so a file holding only some keys
         * mixes stored values with the default.
         */
        public ProfileFlags(SharedPreferences preferences, boolean defaultValue) {
            this.cbeEnabled = preferences.getBoolean("PROFILE_CBE", defaultValue);
            this.ptcEnabled = preferences.getBoolean("PROFILE_PTC", defaultValue);
            this.lmmoEnabled = preferences.getBoolean("PROFILE_LMMO", defaultValue);
            this.soEnabled = preferences.getBoolean("PROFILE_SO", defaultValue);
        }
    }

    /**
     * Keeps a selection as two parallel strings: ids joined by "," and display names joined by ";
     * ", where position i in one matches position i in the other. previousIds holds the ids as
     * they were when loaded, so hasChanged can tell whether the user edited the selection.
     */
    public static class IdSelection {
        protected String ids;
        protected String previousIds;
        protected String names;

        /**
         * All three fields stay null until clear, the Bundle constructor, or readIdsAndNames
         * assigns them; loadIdsAndNames returns such an instance for a blank id string.
         */
        public IdSelection() {
        }

        /**
         * previousIds is left alone, so after clearing a loaded selection hasChanged compares the
         * emptied ids with the earlier snapshot.
         */
        protected void clear() {
            this.ids = "";
            this.names = "";
        }

        protected boolean hasChanged() {
            return !StringUtils.isEqual(this.ids, this.previousIds);
        }

        protected boolean hasSelection() {
            return !StringUtils.isEmpty(this.ids);
        }

        /**
         * Reads the three keys written by saveTo under the same prefix; a missing key leaves its
         * field null. Every " ★" in the names is removed, the same text addFavoriteMark and
         * appendFavoriteMark append, so display marks do not leak into stored names.
         */
        public IdSelection(Bundle bundle, String prefix) {
            this.ids = bundle.getString(prefix + "Ids");
            this.previousIds = bundle.getString(prefix + "IdsPrev");
            String savedNames = bundle.getString(prefix + "Names");
            this.names = savedNames;
            if (savedNames != null) {
                this.names = savedNames.replace(" ★", "");
            }
        }

        /**
         * Writes the exact keys the Bundle constructor reads, so saveTo followed by new
         * IdSelection(bundle, prefix) with the same prefix round-trips the state. The only change
         * is that star marks are stripped on the way back.
         */
        protected void saveTo(Bundle bundle, String prefix) {
            bundle.putString(prefix + "Ids", this.ids);
            bundle.putString(prefix + "IdsPrev", this.previousIds);
            bundle.putString(prefix + "Names", this.names);
        }

        /**
         * Removes the entry at index from both lists by rebuilding them. For example, ids "4,9,12"
         * with names "Ann; Bob; Cy" and index 1 give "4,12" and "Ann; Cy". An index outside the
         * list removes nothing. The names list must have at least as many "; " parts as ids has
         * "," parts, or the lookup by position throws. Both ids and names must be non-null.
         */
        protected void removeAt(int index) {
            String[] idParts = this.ids.split(",");
            String[] nameParts = this.names.split("; ");
            StringBuilder idBuilder = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();
            // Each kept part is written with a leading separator, and that separator is cut off
            // afterwards by substring. This avoids tracking whether a part is the first one.
            for (int position = 0; position < idParts.length; position++) {
                if (position != index) {
                    idBuilder.append(",");
                    idBuilder.append(idParts[position]);
                    nameBuilder.append("; ");
                    // Names are trimmed as they are copied, so stray spaces left around a
                    // separator do not build up across removals.
                    nameBuilder.append(nameParts[position].trim());
                }
            }
            // Reached when every entry was removed, for example index 0 on a one-element list.
            // Calling substring here would otherwise fail on an empty builder.
            if (idBuilder.length() == 0) {
                this.ids = "";
            } else {
                this.ids = idBuilder.substring(1);
            }
            if (nameBuilder.length() == 0) {
                this.names = "";
            } else {
                this.names = nameBuilder.substring(2);
            }
        }
    }

    /**
     * Turns a comma-separated id string into an IdSelection with names read from the database. A
     * null argument gives null. A blank string gives an empty IdSelection whose fields are still
     * null. A database failure is logged and also gives null, so callers must check for null.
     */
    public static IdSelection loadIdsAndNames(Context context, String ids) {
        if (ids == null) {
            return null;
        }
        if (ids.trim().length() == 0) {
            return new IdSelection();
        }
        // Every read helper in this class passes true as the second constructor argument, while
        // methods that write (handleSelectionResult, saveSelectionFromIntent, deleteById) pass
        // false.
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return readIdsAndNames(database.queryIdsAndNames(ids));
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            database.close();
        }
    }

    /**
     * Joins the cursor's _id and Name columns into an IdSelection. For example, rows (3, "A") and
     * (7, "B; C") give ids "3,7" and names "A; B, C". A null or empty cursor yields empty strings
     * rather than nulls. The cursor is always closed here, so the caller must not use it
     * afterwards.
     */
    public static IdSelection readIdsAndNames(Cursor cursor) {
        IdSelection idSelection = new IdSelection();
        StringBuilder idBuilder = new StringBuilder();
        StringBuilder nameBuilder = new StringBuilder();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // absent. Because that happens inside the try, the finally still closes the
                    // cursor.
                    int idColumn = cursor.getColumnIndexOrThrow("_id");
                    int nameColumn = cursor.getColumnIndexOrThrow("Name");
                    do {
                        idBuilder.append(",");
                        idBuilder.append(cursor.getLong(idColumn));
                        nameBuilder.append("; ");
                        // Any "; " inside a name becomes ", " so it cannot be mistaken for the
                        // list separator when removeAt later splits on "; ".
                        nameBuilder.append(cursor.getString(nameColumn).replace("; ", ", "));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        if (idBuilder.length() == 0) {
            idSelection.ids = "";
        } else {
            idSelection.ids = idBuilder.substring(1);
        }
        // The freshly loaded ids become the baseline, so hasChanged reports false until the
        // selection is edited.
        idSelection.previousIds = idSelection.ids;
        if (nameBuilder.length() == 0) {
            idSelection.names = "";
        } else {
            idSelection.names = nameBuilder.substring(2);
        }
        return idSelection;
    }

    /**
     * An id of 0 opens the empty speaker form instead of a detail screen. Otherwise the speaker
     * row is loaded first for its FullName and Favorite values. If that load fails (null bundle),
     * nothing is started.
     */
    public static void openSpeakerById(Activity activity, long id, SpeakerListActivity.SpeakerListMode speakerListMode, int requestCode) {
        if (id == 0) {
            // 0L differs from noCongregationId, so this form receives an idCongregation extra of
            // 0.
            openSpeakerForm(activity, speakerListMode, 0L, requestCode);
            return;
        }
        Bundle speakerBundle = loadSpeakerBundle(id, activity);
        if (speakerBundle != null) {
            openSpeakerDetail(activity, id, speakerBundle.getString("FullName"), speakerBundle.getInt("Favorite"), requestCode);
        }
    }

    /**
     * Visiting and symposium modes each add one integer flag set to 1; every other mode adds
     * neither flag.
     */
    public static void openSpeakerForm(Activity activity, SpeakerListActivity.SpeakerListMode speakerListMode, long congregationId, int requestCode) {
        Intent intent = new Intent(activity, SpeakerDetailSave.class);
        if (speakerListMode == SpeakerListActivity.SpeakerListMode.visiting) {
            intent.putExtra("Visiting", 1);
        } else if (speakerListMode == SpeakerListActivity.SpeakerListMode.symposium) {
            intent.putExtra("Symposium", 1);
        }
        // noCongregationId leaves the congregation extra out.
        if (congregationId != noCongregationId) {
            intent.putExtra("idCongregation", congregationId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Mode none adds no Visiting or Symposium flag, so only the congregation id (unless it equals
     * noCongregationId) reaches the form.
     */
    public static void openSpeakerNone(Activity activity, long congregationId, int requestCode) {
        openSpeakerForm(activity, SpeakerListActivity.SpeakerListMode.none, congregationId, requestCode);
    }

    public static void openSpeakerDetail(Activity activity, long id, String fullName, int favorite, int requestCode) {
        Intent intent = new Intent(activity, SpeakerDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles a list-selection result. The chosen ids are copied into selectedIds and, unless
     * IdParent is -2, attached to that parent in the list chosen by requestCode. data must be
     * non-null and carry extras, or the first line throws. A missing IdParent reads as 0 through
     * Bundle.getLong.
     */
    public static void handleSelectionResult(int requestCode, int resultCode, Intent data, Activity activity) {
        selectedIds = data.getExtras().getString("ListIds");
        long parentId = data.getExtras().getLong("IdParent");
        // With IdParent -2 nothing is stored and selectedIds stays filled, so a later
        // selectItemBy* call can attach it once its parent row is found.
        if (parentId != -2) {
            DatabaseSession database = new DatabaseSession(activity, false);
            try {
                database.open();
                // The request codes pair with lists: 1015 with the public talk list, 1016 with the
                // group list, and 1025 with the congregation list. The same pairings are used by
                // selectItemByName, selectItemByTitle and selectItemByText.
                if (requestCode == 1015) {
                    if (!database.addToPublicTalkList(selectedIds, parentId)) {
                        // A false return leaves the method at once. The finally block still closes
                        // the session, but the message below is skipped and selectedIds is not
                        // reset.
                        return;
                    }
                    GeneralPreference.OpenListPublicTalkSubject(activity);
                } else if (requestCode == 1016) {
                    if (!database.addToGroupList(selectedIds, parentId)) {
                        return;
                    }
                    LocalCongregationPreference.OpenListGroupsService(activity);
                } else if (requestCode == 1025) {
                    if (!database.addToCongregationList(selectedIds, parentId)) {
                        return;
                    }
                    GeneralPreference.OpenListCongregation(activity);
                }
            } catch (Exception e) {
                // After an exception is reported, control still falls through to the message and
                // the reset below.
                ErrorHandler.reportError(e, activity);
            } finally {
                database.close();
            }
            // Shown after a successful add, after a reported exception, and for any other request
            // code. In that last case nothing was written, yet the message still appears.
            ErrorHandler.showMessage(activity, 2131755140);
            selectedIds = "";
        }
    }

    /**
     * Same pattern as openSpeakerById: an id of 0 opens the empty student form and passes status,
     * extraKey and taskId on to it. Any other id opens the detail screen only if the student row
     * loads.
     */
    public static void openStudentById(Activity activity, long id, int status, String extraKey, long taskId, int requestCode) {
        if (id == 0) {
            startStudentDetailForm(activity, status, extraKey, taskId, requestCode);
            return;
        }
        Bundle studentBundle = loadStudentBundle(id, activity);
        if (studentBundle != null) {
            openStudentDetail(activity, id, studentBundle.getString("FullName"), studentBundle.getInt("Favorite"), requestCode);
        }
    }

    /**
     * Status 5 is not passed through. It becomes Status 2 plus a Pioneer flag of 1, so the form
     * never receives 5. A non-empty extraKey is used as the name of an extra set to 1. A taskId of
     * 0 leaves idTask out.
     */
    public static void startStudentDetailForm(Activity activity, int status, String extraKey, long taskId, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
        if (status == 5) {
            intent.putExtra("Status", 2);
            intent.putExtra("Pioneer", 1);
        } else {
            intent.putExtra("Status", status);
        }
        if (!StringUtils.isEmpty(extraKey)) {
            intent.putExtra(extraKey, 1);
        }
        if (taskId != 0) {
            intent.putExtra("idTask", taskId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Forwards to openStudentById with taskId 0, so a new student form opened this way gets no
     * idTask extra.
     */
    public static void openStudentOrNew(Activity activity, long id, int status, String extraKey, int requestCode) {
        openStudentById(activity, id, status, extraKey, 0L, requestCode);
    }

    public static void openNewStudent(Activity activity, int requestCode) {
        // Status 0 with no extra key and no task id.
        openNewStudentWithType(activity, 0, requestCode);
    }

    public static void openNewStudentWithType(Activity activity, int status, int requestCode) {
        openStudentWithName(activity, status, null, requestCode);
    }

    /**
     * The string argument is used as an extra key set to 1, exactly as in startStudentDetailForm,
     * and is not stored as a student name.
     */
    public static void openStudentWithName(Activity activity, int status, String extraKey, int requestCode) {
        startStudentDetailForm(activity, status, extraKey, 0L, requestCode);
    }

    public static void openStudentDetail(Activity activity, long id, String fullName, int favorite, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The request code is fixed at 184, so the calling activity must check for 184 in its result
     * handler rather than pass its own code.
     */
    public static void openStudentMultiSelect(Activity activity, long studentId, String fullName, boolean editing) {
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("idStudent", studentId);
        intent.putExtra("FullName", fullName);
        intent.putExtra(MeetingListFragment.FilerParentKey, false);
        intent.putExtra(MeetingListFragment.EditingModeKey, editing);
        activity.startActivityForResult(intent, 184);
    }

    /**
     * A null bundle starts nothing; the same guard appears in most of the save launchers below.
     */
    public static void openSpecialEventSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, SpecialEventsDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Unlike openSpecialEventSave and most other save launchers, this one starts the screen
     * without checking bundle for null.
     */
    public static void openStudentSave(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the student list in selection mode for a publisher slot. The caller's bundle travels
     * unchanged inside the intent through startSelectionIntent.
     */
    public static void openStudentSelectionPublisher(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        startSelectionIntent(intent, activity, bundle, requestCode);
    }

    public static void openStudentSelectionOther(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("SelectToOther", true);
        startSelectionIntent(intent, activity, bundle, requestCode);
    }

    /**
     * The caller's bundle is nested whole under the "Assistant" key rather than merged, so its
     * keys cannot overwrite ForSelection or IdItem. IdItem is always -2000 for these selection
     * launches.
     */
    static void startSelectionIntent(Intent intent, Activity activity, Bundle bundle, int requestCode) {
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a sorted query for tableName. resolve(context, false) is called before toString, so
     * the text reflects the sort settings as they are at the time of the call.
     */
    public static String buildQueryText(Context context, String tableName) {
        DataManager.SortQueryBuilder sortQueryBuilder = new DataManager.SortQueryBuilder(tableName, true);
        sortQueryBuilder.resolve(context, false);
        return sortQueryBuilder.toString();
    }

    /**
     * Same as getStudentsQuery, except that the idCongregation column is added before resolve.
     */
    public static String getStudentsByCongregationQuery(Context context) {
        DataManager.SortQueryBuilder sortQueryBuilder = new DataManager.SortQueryBuilder("students", true);
        sortQueryBuilder.addColumn("idCongregation");
        sortQueryBuilder.resolve(context, false);
        return sortQueryBuilder.toString();
    }

    public static String getStudentsQuery(Context context) {
        return buildQueryText(context, "students");
    }

    /**
     * Adds the ids from the intent's ListIds extra to groupId, and replace is passed through
     * unchanged. A null intent does nothing. No exception is caught, so failures reach the caller
     * after the finally block has closed the session.
     */
    public static void saveSelectionFromIntent(Context context, long groupId, Intent intent, boolean replace) {
        if (intent != null) {
            DatabaseSession database = new DatabaseSession(context, false);
            try {
                String listIds = intent.getExtras().getString("ListIds");
                database.open();
                database.addIdsToGroup(groupId, listIds, replace);
            } finally {
                database.close();
            }
        }
    }

    /**
     * Opens the weekend assignment form prefilled with a talk's id, number and title.
     */
    public static void openWeekendAssignmentDetail(Activity activity, long talkId, int number, String title, int requestCode) {
        Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
        intent.putExtra("idTalk", talkId);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Null bundles start nothing. Otherwise every key in the bundle becomes an intent extra.
     */
    public static void openWeekendAssignment(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openMidweekSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, MidweekAssignmentDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openTaskAssignmentSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, TaskAssignmentDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Starts the assignment form with no extras at all.
     */
    public static void openAssignmentNew(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AssignmentDetailSave.class), requestCode);
    }

    /**
     * Prefills the assignment form with one student's id and display name.
     */
    public static void openAssignmentForStudent(Activity activity, long studentId, String studentName, int requestCode) {
        Intent intent = new Intent(activity, AssignmentDetailSave.class);
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", studentName);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openAssignmentForm(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, AssignmentDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openArrangementSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, ArrangementDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A group id of 0 or less leaves idGroup out, so the form opens without a group.
     */
    public static void openArrangementByGroup(Activity activity, long groupId, int requestCode) {
        Intent intent = new Intent(activity, ArrangementDetailSave.class);
        if (groupId > 0) {
            intent.putExtra("idGroup", groupId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same rule as openArrangementByGroup: idGroup is put only when groupId is positive.
     */
    public static void openLocationNew(Activity activity, long groupId, int requestCode) {
        Intent intent = new Intent(activity, LocationDetailSave.class);
        if (groupId > 0) {
            intent.putExtra("idGroup", groupId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openLocationSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, LocationDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opens the read-only location screen for one row, with its name passed along for display.
     */
    public static void openLocationDetail(Activity activity, long id, String name, int requestCode) {
        Intent intent = new Intent(activity, LocationDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("Name", name);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Like openStudentSave, this starts the screen without checking bundle for null.
     */
    public static void openAbsenceSave(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, AbsenceDetailSave.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openAbsenceNew(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AbsenceDetailSave.class), requestCode);
    }

    public static void openPublicTalkSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, PublicTalkDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Unlike the arrangement and location launchers, idGroup is put even when it is 0 or negative,
     * and Title is set to the empty string.
     */
    public static void openPublicTalkByGroup(Activity activity, long groupId, int requestCode) {
        openPublicTalkDetail(activity, "", groupId, requestCode);
    }

    public static void openPublicTalkDetail(Activity activity, String title, long groupId, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailSave.class);
        intent.putExtra("idGroup", groupId);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the public talk detail screen with the id, number and title passed as extras.
     */
    public static void openPublicTalkActivity(Activity activity, long id, int number, String title, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openPublisherScheduleSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Prefills the publisher schedule form with one publisher's id and name.
     */
    public static void openPublisherSchedule(Activity activity, long publisherId, String publisherName, int requestCode) {
        Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
        intent.putExtra("idPublisher", publisherId);
        intent.putExtra("PublisherName", publisherName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns early on a null bundle, which has the same effect as the if-guard used by the other
     * save launchers.
     */
    public static void openSpeakerSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle == null) {
            return;
        }
        Intent intent = new Intent(activity, SpeakerDetailSave.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Always puts idCongregation as the long -1L, whatever boolean is passed.
     */
    public static void openWeekendAssignmentNew(Activity activity, boolean flag, int requestCode) {
        Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
        intent.putExtra("idCongregation", -1L);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openServiceAssignmentNew(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ServiceAssignmentDetailSave.class), requestCode);
    }

    public static void openServiceAssignmentSave(Activity activity, Bundle bundle, int requestCode) {
        if (bundle != null) {
            Intent intent = new Intent(activity, ServiceAssignmentDetailSave.class);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Delegates to putStudentAndStart with a new intent for the weekend assignment form.
     */
    public static void openWeekendAssignmentForStudent(Activity activity, long studentId, String studentName, int requestCode) {
        putStudentAndStart(activity, studentId, studentName, requestCode, new Intent(activity, WeekendAssignmentDetailSave.class));
    }

    /**
     * Adds the student id and name to whatever intent the caller built and starts it. Any extras
     * already on the intent are kept.
     */
    public static void putStudentAndStart(Activity activity, long studentId, String studentName, int requestCode, Intent intent) {
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", studentName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Looks up a row by text and returns its id, with -1 treated as no match. When ids are pending
     * in selectedIds and a row was found, they are added to that row's congregation list and
     * selectedIds is emptied. The caller's session must already be open, since this method neither
     * opens nor closes it.
     */
    public static long selectItemByText(String text, View view, DatabaseSession calendarDatabase) {
        long selectByText = calendarDatabase.selectByText(text, view);
        if (selectedIds.length() != 0 && selectByText != -1) {
            calendarDatabase.addToCongregationList(selectedIds, selectByText);
            selectedIds = "";
        }
        return selectByText;
    }

    /**
     * Same pending-selection step as selectItemByText, but the lookup is by name and the ids go to
     * the found row's public talk list.
     */
    public static long selectItemByName(String name, DatabaseSession calendarDatabase) {
        long selectByName = calendarDatabase.selectByName(name);
        if (selectedIds.length() != 0 && selectByName != -1) {
            calendarDatabase.addToPublicTalkList(selectedIds, selectByName);
            selectedIds = "";
        }
        return selectByName;
    }

    /**
     * Same pending-selection step, but the lookup is by title and the ids go to the found row's
     * group list.
     */
    public static long selectItemByTitle(String title, DatabaseSession calendarDatabase) {
        long selectByTitle = calendarDatabase.selectByTitle(title);
        if (selectedIds.length() != 0 && selectByTitle != -1) {
            calendarDatabase.addToGroupList(selectedIds, selectByTitle);
            selectedIds = "";
        }
        return selectByTitle;
    }

    /**
     * -2 is replaced by the date's year. Any other id is cast to int, so values beyond the int
     * range keep only their low 32 bits.
     */
    public static int resolveIdOrDefault(long id, CalendarDate calendarDate) {
        if (id == -2) {
            return calendarDate.year;
        }
        return (int) id;
    }

    /**
     * For example, 45 gives "45%". No range check is made, so negative values or values above 100
     * pass through.
     */
    public static String percentText(int value) {
        return String.valueOf(value) + "%";
    }

    /**
     * The appended " ★" is the text that the IdSelection Bundle constructor strips, so marked
     * names can be saved and restored without the mark.
     */
    public static String addFavoriteMark(String text, Context context) {
        return text.concat(AppUtils.getColoredText(context, " ★", 2131099798));
    }

    /**
     * Appends the same colored " ★" as addFavoriteMark and returns the same builder so calls can
     * be chained.
     */
    public static StringBuilder appendFavoriteMark(StringBuilder builder, Context context) {
        builder.append(AppUtils.getColoredText(context, " ★", 2131099798));
        return builder;
    }

    /**
     * If both bounds are empty, a placeholder string is appended instead of a range. If only one
     * is empty, both still go through RecordFactory.formatHour.
     */
    public static StringBuilder appendRange(Context context, StringBuilder builder, String from, String to, boolean use12h) {
        if (StringUtils.isEmpty(from) && StringUtils.isEmpty(to)) {
            builder.append(context.getString(2131755413));
            return builder;
        }
        return appendRange(builder, from, to, use12h);
    }

    /**
     * Produces "<from>➝ <to>", with both times formatted by RecordFactory.formatHour using the
     * same use12h flag. Unlike the Context overload, this one has no special case for empty
     * bounds.
     */
    public static StringBuilder appendRange(StringBuilder builder, String from, String to, boolean use12h) {
        return appendRangeStart(builder, from, use12h).append(RecordFactory.formatHour(to, use12h));
    }

    /**
     * The arrow is written with a trailing space and no leading space, so callers that append the
     * end time get "from➝ to".
     */
    public static StringBuilder appendRangeStart(StringBuilder builder, String from, boolean use12h) {
        builder.append(RecordFactory.formatHour(from, use12h));
        builder.append("➝ ");
        return builder;
    }

    /**
     * Appends a fixed string resource in a fixed color and returns the builder for chaining.
     */
    public static StringBuilder appendColoredLabel(StringBuilder builder, Context context) {
        builder.append(AppUtils.getColoredString(context, 2131755835, 2131099823));
        return builder;
    }

    /**
     * Reads the date from the given cursor column and then formats it exactly as the CalendarDate
     * overload does.
     */
    public static String formatAge(Context context, int formatRes, Cursor cursor, String column) {
        return formatAge(context, formatRes, new CalendarDate(cursor, column));
    }

    // Elapsed time from the given date until today, as months when under a year, else as fractional years.
    public static String formatAge(Context context, int formatRes, CalendarDate calendarDate) {
        // An empty date yields null rather than a string, so callers must handle null.
        if (calendarDate.isEmpty()) {
            return null;
        }
        CalendarDate today = RecordFactory.today();
        int years = today.year - calendarDate.year;
        int todayMonth = today.month;
        int month = calendarDate.month;
        int months = todayMonth - month;
        // When this year's anniversary has not arrived, one year is borrowed as 12 months. For
        // example, a start month of 8 and today's month of 5 give years - 1 and months -3 + 12 =
        // 9. The same happens for the same month when today's day is still earlier.
        if (todayMonth < month || todayMonth == month && today.day < calendarDate.day) {
            years--;
            months += 12;
        }
        // Applied on top of the borrow: if today's day is before the start day, the current month
        // is not yet complete. For example, start month 3 day 20 and today month 5 day 10 in the
        // same year give 2 - 1 = 1 month.
        if (today.day < calendarDate.day) {
            months--;
        }
        // Under a year, the plural string is chosen by months and shows the month count. Otherwise
        // it is chosen by whole years and shows years + months / 12 as a float. For example, 2
        // years and 9 months show 2.75.
        return StringUtils.formatResource(context, formatRes,
                years == 0 ? context.getResources().getQuantityString(2131689472, months, Integer.valueOf(months))
                : context.getResources().getQuantityString(2131689473, years, Float.valueOf(years + months / 12.0F)));
    }

    /**
     * Any database error is logged and returns 0, so a failure looks the same as a date with no
     * assignments.
     */
    public static int countAssignments(CalendarDate calendarDate, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countAssignmentsFor(calendarDate);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return 0;
        } finally {
            database.close();
        }
    }

    // Each loader reads one row into a Bundle and returns null on a database error.
    public static Bundle loadAbsenceBundle(long id, Context context) {
        // The cursor is turned into a Bundle before the finally block closes the cursor and then
        // the session; the same order is used by every loader below.
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadAbsence(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadArrangementBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadArrangement(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadAssignmentBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadAssignment(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadMeetingBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadMeeting(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadPublicTalkBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadPublicTalk(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Despite its name, this loader reads through loadServiceWeek, so the Bundle holds that row's
     * columns.
     */
    public static Bundle loadOutlineBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadServiceWeek(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadLocationBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadLocation(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * This is the only loader here that takes an int id; the others take a long.
     */
    public static Bundle loadSpecialEventBundle(int id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadSpecialEvent(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadMidweekBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadMidweek(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadSpeakerBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadSpeaker(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Keyed by a date and an id together; both are passed unchanged to loadTalk.
     */
    public static Bundle loadTalkBundle(CalendarDate calendarDate, long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadTalk(calendarDate, id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadPublisherBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadPublisher(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Keyed only by date, with no row id.
     */
    public static Bundle loadServiceBundle(CalendarDate calendarDate, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadService(calendarDate);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadStudentBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadStudent(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadTaskBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadTask(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    public static Bundle loadWeekendBundle(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadWeekend(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Opens the session with the false flag, as the other writers do. No exception is caught, so a
     * failed delete reaches the caller after the session is closed.
     */
    public static void deleteById(Context context, long id) {
        DatabaseSession database = new DatabaseSession(context, false);
        try {
            database.open();
            database.deleteById(id);
        } finally {
            database.close();
        }
    }

    /**
     * A database error is logged and returns false, which is indistinguishable from there being no
     * assignment.
     */
    public static boolean hasSpeakerAssignment(CalendarDate calendarDate, long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.hasAssignment(calendarDate, id);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return false;
        } finally {
            database.close();
        }
    }

    /**
     * On error it logs and returns 0, so callers cannot tell a failure from a zero count.
     */
    public static long getCountForId(long id, Context context) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countForId(id);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return 0L;
        } finally {
            database.close();
        }
    }

    /**
     * No exception is caught here, unlike the logged read helpers above. text must be non-null
     * because toString is called on it.
     */
    public static long countByText(Context context, CharSequence text) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countByName(text.toString());
        } finally {
            database.close();
        }
    }

    /**
     * Same shape as countByText, but the count comes from countCongregationsByName.
     */
    public static long countByTextAlt(Context context, CharSequence text) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countCongregationsByName(text.toString());
        } finally {
            database.close();
        }
    }

    /**
     * The filter string is passed to countMatchingText unchanged, together with the text.
     */
    public static long countMatchingText(Context context, CharSequence text, String filter) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countMatchingText(text.toString(), filter);
        } finally {
            database.close();
        }
    }

    /**
     * Like countMatchingText, but narrowed by an id instead of a filter string.
     */
    public static long countMatchingTextWithId(Context context, CharSequence text, long id) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            return database.countMatchingTextWithId(text.toString(), id);
        } finally {
            database.close();
        }
    }

    /**
     * The menu info must come from an AdapterView, or the cast throws ClassCastException. Its id
     * field is the adapter's row id, which is then used as the record id. The same applies to each
     * menu getter below.
     */
    public static Bundle getAbsenceBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadAbsenceBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getArrangementBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadArrangementBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getAssignmentBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadAssignmentBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getPublicTalkBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadPublicTalkBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getLocationBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadLocationBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getMidweekBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadMidweekBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getSpeakerBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadSpeakerBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getPublisherBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadPublisherBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getStudentBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadStudentBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    public static Bundle getWeekendBundleFromMenu(ContextMenu.ContextMenuInfo contextMenuInfo, Context context) {
        return loadWeekendBundle(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id, context);
    }

    /**
     * Adds one context-menu item per student listed in ids. An empty or null id string adds
     * nothing and opens no session. Any failure, including a missing column, is logged and leaves
     * the items added so far in place.
     */
    public static void populateStudentMenu(Context context, ContextMenu contextMenu, String ids) {
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        DatabaseSession database = new DatabaseSession(context, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.queryStudents(ids);
            // getColumnIndex returns -1 for a missing column. The first getInt or getString on -1
            // then throws, and the catch below logs it.
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int nameColumn = cursor.getColumnIndex("FullName");
                int favoriteColumn = cursor.getColumnIndex("Favorite");
                // Student items start at order 5 and increase by one per row, so they appear after
                // any items the caller gave lower orders.
                int order = 5;
                do {
                    int favorite = cursor.getInt(favoriteColumn);
                    // Item ids are the negated student ids.
                    int itemId = (int) -cursor.getLong(idColumn);
                    // The Favorite value becomes the item's group id, so favorites and
                    // non-favorites fall into separate menu groups.
                    contextMenu.add(favorite, itemId, order, cursor.getString(nameColumn));
                    order++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * The long is cast to int before the addition, so values beyond the int range are truncated
     * first and the sum can wrap. For example, addOffset(42, 500000) gives 500042.
     */
    private static int addOffset(long value, int offset) {
        return offset + ((int) value);
    }

    public static int getDefaultCode() {
        return AppUtils.combineHash(0L, 388000);
    }

    /**
     * Brothers adds 100 to the id and Publishers adds 200; any other type leaves it unchanged. The
     * result is combineHash(id, offset + base). For example, Brothers with id 3, base 1000 and
     * offset 2 gives combineHash(103, 1002).
     */
    public static int getCodeForRole(MeetingListFragment.ListType listType, long id, int base, int offset) {
        if (listType == MeetingListFragment.ListType.Brothers) {
            id += 100;
        } else if (listType == MeetingListFragment.ListType.Publishers) {
            id += 200;
        }
        return AppUtils.combineHash(id, offset + base);
    }

    /**
     * Same scheme as getCodeForRole, but with shifts of 1500 and 3000 and a fixed base of 5000
     * added to offset.
     */
    public static int getCodeForRoleOffset(MeetingListFragment.ListType listType, long id, int offset) {
        if (listType == MeetingListFragment.ListType.Brothers) {
            id += 1500;
        } else if (listType == MeetingListFragment.ListType.Publishers) {
            id += 3000;
        }
        return AppUtils.combineHash(id, offset + 5000);
    }

    /**
     * Each getCodeForNNN method that calls computeDateCode passes its own fixed base with the date
     * and offset. Two different bases can still give equal codes, depending on computeDateCode.
     */
    public static int getCodeFor160000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(160000, calendarDate, offset);
    }

    public static int getCodeFor150000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(150000, calendarDate, offset);
    }

    /**
     * The long offset is cast to int before it reaches computeHashCode.
     */
    public static int getCodeFor190000(long id, long offset) {
        return AppUtils.computeHashCode(190000, id, (int) offset);
    }

    /**
     * Uses the same base and arguments as getCodeFor110000, so both return the same code for equal
     * inputs.
     */
    public static int getCodeFor110000Offset(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(110000, calendarDate, offset);
    }

    /**
     * The result is id + 500000, with the id truncated to int first.
     */
    public static int getCodeFor500000(long id) {
        return addOffset(id, 500000);
    }

    /**
     * For year y and offset k the result is 140 * y + k. Different (y, k) pairs can give the same
     * code when k is 140 or more.
     */
    public static int getCodeFor140Scaled(CalendarDate calendarDate, int offset) {
        return addOffset(calendarDate.year * 140, offset);
    }

    public static int getCodeFor140000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(140000, calendarDate, offset);
    }

    /**
     * For year y and offset k the result is 100 * y + k. getCodeFromList relies on this formula.
     */
    public static int getCodeFor100Scaled(CalendarDate calendarDate, int offset) {
        return addOffset(calendarDate.year * 100, offset);
    }

    public static int getCodeFor130000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(130000, calendarDate, offset);
    }

    /**
     * For year y and month m the result is 248 * y + m. getCodeFor249Scaled differs only in the
     * multiplier.
     */
    public static int getCodeFor248Scaled(CalendarDate calendarDate) {
        return addOffset(calendarDate.year * 248, calendarDate.month);
    }

    public static int getCodeFor249Scaled(CalendarDate calendarDate) {
        return addOffset(calendarDate.year * 249, calendarDate.month);
    }

    /**
     * For example, index 3 and offset 7 give 600 + 5007 = 5607.
     */
    public static int getCodeFor200Scaled(int index, int offset) {
        return addOffset(index * 200, offset + 5000);
    }

    /**
     * id * 1000 is computed as a long and then cast to int. For example, id 12 and offset 4 give
     * 12004.
     */
    public static int getCodeFor1000Scaled(long id, int offset) {
        return addOffset(id * 1000, offset);
    }

    public static int getCodeFor900(long id, int offset) {
        return AppUtils.computeHashCode(900, id, offset);
    }

    public static int getCodeFor800(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(800, calendarDate, offset);
    }

    public static int getCodeFor800000(long id) {
        return addOffset(id, 800000);
    }

    /**
     * The result is 7000 plus the filter's group id cast to int.
     */
    public static int getCodeFor7000(AppUtils.GroupFilter groupFilter) {
        return addOffset(7000L, (int) groupFilter.groupId);
    }

    public static int getCodeFor700(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(700, calendarDate, offset);
    }

    /**
     * The result is 6000 + id, after the id is cast to int.
     */
    public static int getCodeFor6000(long id) {
        return addOffset(6000L, (int) id);
    }

    public static int getCodeFor600(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(600, calendarDate, offset);
    }

    /**
     * The result is 8000 + id, after the id is cast to int.
     */
    public static int getCodeFor8000(long id) {
        return addOffset(8000L, (int) id);
    }

    /**
     * The id is shifted by 7000 before it is combined with the fixed value 400.
     */
    public static int getCodeFor400(long id) {
        return AppUtils.combineHash(400L, (int) (id + 7000));
    }

    /**
     * The id is shifted by 6000 before it is combined with the fixed value 300.
     */
    public static int getCodeFor300(long id) {
        return AppUtils.combineHash(300L, (int) (id + 6000));
    }

    /**
     * For id 2 and year y the result is 4000 + y + 1234.
     */
    public static int getCodeFor2000Scaled(long id, CalendarDate calendarDate) {
        return addOffset(id * 2000, calendarDate.year + 1234);
    }

    /**
     * For example, index 0 and id 5 give 4000 + 500 = 4500 when unscaled is false, and 4005 when
     * it is true.
     */
    public static int getCodeForWeighted(long index, long id, boolean unscaled) {
        return addOffset((index + 1) * 4000, (int) (unscaled ? id : id * 100));
    }

    /**
     * The cast applies to index alone, so the offset passed on is offset + (int) index * 100. For
     * example, index 2 and offset 3 pass 203.
     */
    public static int getCodeFor180000(long index, long id, int offset) {
        return AppUtils.computeHashCode(180000, id, offset + (int) index * 100);
    }

    public static int getCodeFor120000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(120000, calendarDate, offset);
    }

    public static int getCodeFor110000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(110000, calendarDate, offset);
    }

    public static int getCodeFor100000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(100000, calendarDate, offset);
    }

    /**
     * The second date's own code serves as the offset for the first date.
     */
    public static int getCodeFor10000(CalendarDate calendarDate, CalendarDate otherDate) {
        return AppUtils.computeDateCode(10000, calendarDate, otherDate.getCode());
    }

    public static int getCodeFor200000(CalendarDate calendarDate, int offset) {
        return AppUtils.computeDateCode(200000, calendarDate, offset);
    }

    /**
     * The numbers in the comma list are summed, each part parsed with AppUtils.parseIntOrZero, and
     * the sum is taken off the offset before scaling. For example, list "3,4" with offset 20 gives
     * 100 * y + 13. list must be non-null.
     */
    public static int getCodeFromList(CalendarDate calendarDate, int offset, String list) {
        int sum = 0;
        for (String part : list.split(",")) {
            sum += AppUtils.parseIntOrZero(part);
        }
        return getCodeFor100Scaled(calendarDate, offset - sum);
    }

    /**
     * Each label getter passes a fixed tag, two fixed resource ids and a negative number straight
     * to AppUtils.logAndReturnText, and returns whatever string that call produces.
     */
    public static String getPublishersLabel(Context context) {
        return AppUtils.logAndReturnText(context, "publishers", 2131755885, 2131230947, -8);
    }

    public static String getMeetingsLabel(Context context) {
        return AppUtils.logAndReturnText(context, "meetings", 2131755606, 2131230960, -5);
    }

    public static String getOutlinesLabel(Context context) {
        return AppUtils.logAndReturnText(context, "Outlines", 2131755750, 2131230964, -7);
    }

    public static String getS89Label(Context context) {
        return AppUtils.logAndReturnText(context, "S89", 2131755443, 2131230939, -6);
    }

    public static String getImportLabel(Context context) {
        return AppUtils.logAndReturnText(context, "import", 2131755783, 2131230850, -8);
    }
}
