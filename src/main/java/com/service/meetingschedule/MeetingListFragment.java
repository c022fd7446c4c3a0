/*
 * Shows a list of contacts from a database cursor in four list types (Students, Publishers,
 * Brothers and Assignments) and builds report documents from the same data. For the list,
 * buildAdapter turns the list type, option, sort menu and grouping into a parallel list of cursor
 * columns and view ids, a row layout and a ViewBinder, and MeetingCursorLoader picks the
 * DatabaseSession query that fills it. The state fields are set by the show methods or by
 * restoreExtraState and written back by saveExtraState. onViewsReady reads them to build the
 * adapter and start the loader, and updateListState compares old and new values to decide whether
 * the adapter must be rebuilt. importRecords fills a named report section per list type, and
 * makeExportRunnable lays out publishers by group and sends the finished file.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.base.CursorListFragment;
import base.LayoutResolver;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.meetingschedule.preferences.ImportPreference;

import export.ExportManager;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument;
import support.ColumnListAdapter;
import data.CursorListAdapter;
import data.DataManager;
import app.adapter.BindingAdapter;
import support.PhotoLoader;
import util.ErrorHandler;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw LoaderCallbacks are served by onCreateLoader, which returns a MeetingCursorLoader built
 * from the state bundle; all list rows come from that loader's cursor.
 */
public class MeetingListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Holds the adapter last built by createAdapter; onViewsReady and reloadAdapter both replace
	 * it before binding.
	 */
	private BindingAdapter listAdapter;
	/**
	 * These public keys name values that saveExtraState writes and that both restoreExtraState and
	 * MeetingCursorLoader's constructor read back, so the writer and the readers must use the same
	 * strings.
	 */
	public static String FilerParentKey = "FilerParent";
	public static String EditingModeKey = "EditingMode";
	public static String ListModeKey = "ListMode";
	/**
	 * Key for the option field in the state bundle; it is private, but the nested loader reads it
	 * too.
	 */
	private static String ItemKey = "Item";
	/**
	 * Mode value passed to queries and adapters; -2000 switches buildAdapter to the assignment
	 * layouts, turns grouping off and enables sort keys in cases 5 to 8.
	 */
	int option;

	private PhotoLoader contactPhotoLoader;
	private int sortMenu;
	private boolean sortAscending;
	private boolean filerParent;
	private boolean editingMode;
	private String familyName;
	private boolean showHeader;
	/**
	 * Set by updateListState when a change needs a different layout or column set; reloadAdapter
	 * clears it after building the new adapter.
	 */
	boolean reloadNeeded = false;
	/**
	 * A non-zero value makes the loader use queryFamily whatever the list type, and makes
	 * onViewsReady show the family header unless filerParent is set.
	 */
	long familyId = 0;

	ListType listType;
	boolean groupBy;
	/**
	 * Extra options from the caller, or null in the family view. Keys read from it include
	 * "Option", "AssignmentAssistant", "idTask", "ListIds", "ShowHeader", "HourStart", "HourEnd",
	 * "Assignment" and "Hint".
	 */
	Bundle assignmentArgs;

	/**
	 * Grouping needs all three conditions: not list mode, groupBy on, and an option other than
	 * -2000. For example, option 5 with groupBy true and listMode false gives true, while option
	 * -2000 gives false with any other inputs.
	 */
	public static boolean isGroupingActive(int option, boolean groupBy, boolean listMode)
	{
		return !listMode && groupBy && option != -2000;
	}

	/**
	 * Queries the rows for one list type, declares the report columns and writes them through
	 * ExportManager.runImport into the section named for that type. It returns false when the
	 * query gives no cursor or when any Error or Exception is thrown (each is logged), and true
	 * otherwise. The database session is closed in the finally block on every path, including the
	 * early return.
	 */
	public static boolean importRecords(final ReportDocument report, Activity act, ListType listType, String sort, AppUtils.GroupFilter filter, int option, Bundle extras)
	{
		DatabaseSession database = new DatabaseSession(act, true);
		try
		{
			Cursor data;
			database.open();
			// Only Brothers and Publishers have their own queries; Students and Assignments both
			// fall through to queryStudents, which takes one fewer trailing flag.
			if (listType == ListType.Brothers)
				data = database.queryBrothers(sort, "", filter, option, false, extras, true, true);
			else if (listType == ListType.Publishers)
				data = database.queryPublishers(sort, "", filter, option, false, extras, true, true);
			else
				data = database.queryStudents(sort, "", filter, option, false, extras, true);

			// A null cursor ends the import with false; the finally block still closes the
			// database.
			if (data == null)
				return false;

			// handleCell returns true for zero flags, null or 100 frequencies, the four date and
			// status columns, and a GroupDesc whose idGroup is null; all other cells return false.
			final ReportCallback callback = new ReportCallback() {
				@Override
				public boolean handleCell(ReportDocument.ReportSection section, Cursor record, int column,
											int no, ReportDocument.ReportSection.ReportRow row)
				{
					// getColumnIndex returns -1 for a name the cursor lacks, and the column
					// argument is a real index, so names absent from this list type's query never
					// match and such cells fall through to the final return false.
					if ((column == record.getColumnIndex("BibleReading")) || (column == record.getColumnIndex("Assistant")) ||
							(column == record.getColumnIndex("InitialCall")) || (column == record.getColumnIndex("ReturnVisits")) ||
							(column == record.getColumnIndex("Explaining")) || (column == record.getColumnIndex("BibleStudy")) ||
							(column == record.getColumnIndex("Talk")) || (column == record.getColumnIndex("Pioneer")) ||
							(column == record.getColumnIndex("Disabled")))
					{
						if (record.getInt(column) == 0)
							return true;
					}
					else if (column == record.getColumnIndex("Prayers") ||
							column == record.getColumnIndex("ChairmanLAMM") ||
							column == record.getColumnIndex("Treasures") || column == record.getColumnIndex("Gems") ||
							column == record.getColumnIndex("discussion") || column == record.getColumnIndex("Counselor") ||
							column == record.getColumnIndex("Living") || column == record.getColumnIndex("CongregationBS") ||
							column == record.getColumnIndex("ReaderBS") || column == record.getColumnIndex("Chairman") ||
							column == record.getColumnIndex("ReaderW"))
					{
						if (record.getInt(column) == 0)
							return true;
					}
					else if ((column == record.getColumnIndex("FieldServiceMeeting")) ||
							(column == record.getColumnIndex("PublicWitnessing")) || (column == record.getColumnIndex("PublicMetropolitan")))
					{
						if (record.getInt(column) == 0)
							return true;
					}
					else if ((column == record.getColumnIndex("Frequency")) ||
							(column == record.getColumnIndex("PublicWitnessingFrequency")) ||
							(column == record.getColumnIndex("FieldServiceMeetingFrequency")))
					{
						if ((record.isNull(column)) || (record.getInt(column) == 100))
							return true;
					}
					else if (column == record.getColumnIndex("DayBirth"))
					{
						// Each of these four columns highlights cell no only for one Status value
						// (1 for DayBirth, 2 for DayBapt, 3 for Status, 4 for MonthBapt), and each
						// returns true whether or not it highlights.
						if (record.getInt(record.getColumnIndex("Status")) == 1)
							row.highlight(no, 1);
						return true;
					}
					else if (column == record.getColumnIndex("DayBapt"))
					{
						if (record.getInt(record.getColumnIndex("Status")) == 2)
							row.highlight(no, 1);
						return true;
					}
					else if (column == record.getColumnIndex("Status"))
					{
						if (record.getInt(column) == 3)
							row.highlight(no, 1);
						return true;
					}
					else if (column == record.getColumnIndex("MonthBapt"))
					{
						if (record.getInt(record.getColumnIndex("Status")) == 4)
							row.highlight(no, 1);
						return true;
					}
					else if (column == record.getColumnIndex("GroupDesc"))
					{
						if (record.isNull(record.getColumnIndexOrThrow("idGroup")))
							return true;
					}
					return false;
				}

				// No per-cell styling is applied; the method exists only to satisfy
				// ReportCallback.
				@Override
				public void styleCell(ReportDocument.ReportSection section, Cursor record, int column, ReportDocument.ReportSection.ReportCell cell,
										  ReportDocument.ReportSection.ReportRow row)
				{
				}

				// No per-row styling is applied either.
				@Override
				public void styleRow(ReportDocument.ReportSection section, Cursor record, int column, int no,
										   ReportDocument.ReportSection.ReportRow row)
				{
				}
			};

			// The builder reads from the same cursor the callback sees, and columns appear in the
			// report in the order they are added below.
			ReportBuilder builder = new ReportBuilder(act, data);
			builder.showHeader = true;
			builder.addTextColumn("FirstName", "", 2.5f);
			builder.addColumn("LastName", R.string.column_last, 2.5f);
			if (listType == ListType.Brothers)
			{
				builder.addColumn("Prayers", R.string.schedule_prayers_rating, 1.5f);
				// The role columns depend on the profile flags: the nine midweek roles only when
				// lmmoEnabled, and Chairman and ReaderW only when cbeEnabled or ptcEnabled.
				// handleCell tests all these names in every case, so a column left out here is
				// simply never matched.
				ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(act);
				if (flags.lmmoEnabled)
				{
					builder.addColumn("ChairmanLAMM", R.string.task_chairman, 1.5f);
					builder.addColumn("Treasures", R.string.task_treasures, 1.5f);
					builder.addColumn("Gems", R.string.column_gems, 1.5f);
					builder.addColumn("discussion", R.string.schedule_discussion_rating, 1.5f);
					builder.addColumn("Counselor", R.string.schedule_counselor_rating, 1.5f);
					builder.addColumn("Living", R.string.column_living, 1.5f);
					builder.addColumn("CongregationBS", R.string.column_congregationBS, 1.5f);
					builder.addColumn("ReaderBS", R.string.task_reader_bible, 1.5f);
				}
				if (flags.cbeEnabled || flags.ptcEnabled)
				{
					builder.addColumn("Chairman", R.string.task_chairman_talk, 1.5f);
					builder.addColumn("ReaderW", R.string.column_reader, 1.5f);
				}
			}
			else if (listType == ListType.Publishers)
			{
				builder.addColumn("GroupDesc", R.string.column_group_desc, 2.7f);
				builder.addColumn("FieldServiceMeeting", R.string.title_field_service, 1.5f);
				builder.addColumn("FieldServiceMeetingFrequency", R.string.column_frequency, 1.5f);
				builder.addColumn("PublicWitnessing", R.string.schedule_public_witnessing, 1.5f);
				builder.addColumn("PublicWitnessingFrequency", R.string.column_frequency, 1.5f);
				builder.addColumn("PublicMetropolitan", R.string.column_public_metropolitan, 1.5f);
				builder.addColumn("SexMF", R.string.contact_sex, 1.5f);
				builder.addColumn("DayBapt", R.string.column_baptized, 1.7f);
			}
			else
			{
				builder.addColumn("SexMF", R.string.contact_sex, 1.5f);
				builder.addColumn("BibleReading", R.string.task_bible_reading, 1.5f);
				builder.addColumn("Assistant", R.string.column_assistant, 1.5f);
				builder.addColumn("InitialCall", R.string.task_initial_call, 1.5f);
				builder.addColumn("ReturnVisits", R.string.task_return_visits, 1.5f);
				builder.addColumn("Explaining", R.string.task_explaining, 1.5f);
				builder.addColumn("BibleStudy", R.string.task_bible_study, 1.5f);
				builder.addColumn("Talk", R.string.task_talk, 1.5f);
				builder.addColumn("Frequency", R.string.column_frequency, 1.5f);
				builder.addColumn("DayBirth", R.string.column_birth_date, 1.7f);
				builder.addColumn("DayBapt", R.string.column_baptized, 1.7f);
			}
			// These trailing columns are added for every list type after the type-specific ones.
			builder.addColumn("Pioneer", R.string.column_pioneer, 1.2f);
			builder.addColumn("Status", R.string.column_status, 2.0f);
			builder.addColumn("MonthBapt", R.string.column_month_baptized, 2.0f);
			builder.addColumn("Disabled", R.string.column_disabled, 2.0f);
			builder.addColumn(DatabaseSession.BIRTH_COLUMN, R.string.column_birth, 1.7f);
			builder.addColumn(DatabaseSession.BAPT_COLUMN, R.string.column_baptism, 1.7f);
			builder.addColumn("PhoneMobile", R.string.column_phone_mobile, 2.2f);
			builder.addColumn("Email", R.string.column_email, 3.8f);
			builder.addColumn("Notes", R.string.title_notes, 5.0f);

			// The section name follows the list type; Assignments shares the students section
			// because it is neither Brothers nor Publishers.
			ReportDocument.ReportSection section = report.getSection(listType == ListType.Brothers ? "IMPORT_BROTHERS_MS" :
					(listType == ListType.Publishers ? "IMPORT_PUBLISHERS_MS" :
							"IMPORT_STUDENTS_MS"));
			section.nextRow -= 1;
			ExportManager.runImport(act, section, data, builder, callback);
		}
		catch (Error e)
		{
			ErrorHandler.logError(e, act);
			return false;
		}
		catch (Exception e)
		{
			ErrorHandler.logException(e, act);
			return false;
		}
		finally
		{
			database.close();
		}
		return true;
	}

	/**
	 * Formats the age or date through ActivityHelper.formatAge, using the suffix ("Birth" or
	 * "Bapt") to pick the cursor columns. An empty result hides and clears the view. It returns
	 * true in every case, so the adapter never writes the raw column value over this text.
	 */
	private static Boolean bindDateField(Context context, View view, Cursor cursor, int resource, String suffix)
	{
		TextView text = (TextView) view;
		String date = ActivityHelper.formatAge(context, resource, cursor, suffix);
		if (StringUtils.isEmpty(date))
		{
			text.setVisibility(View.GONE);
			text.setText(null);
		}
		else
		{
			text.setVisibility(View.VISIBLE);
			text.setText(date);
		}
		return true;
	}

	/**
	 * Builds an HTML summary of meeting roles into the Prayers view, with separate midweek and
	 * weekend sections chosen by the profile flags, and returns true for that column. For
	 * GroupDesc it only hides the view when the text is empty and returns false, so the adapter
	 * still sets the text. Every other column returns false.
	 */
	private static boolean bindPrayerColumn(Context context, View view, Cursor cursor, int column, ActivityHelper.ProfileFlags profile)
	{
		if (column == cursor.getColumnIndex("Prayers"))
		{
			TextView text = (TextView) view;
			StringBuilder info = new StringBuilder();
			// When only ptcEnabled is set, the summary is just the Chairman role. appendCount
			// starts with ", ", and substring(1) drops the comma before the bullet is added.
			if (profile.ptcEnabled && !profile.cbeEnabled && !profile.lmmoEnabled)
			{
				int value = cursor.getInt(cursor.getColumnIndex("Chairman"));
				int freq = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));
				StringBuilder chairmanText = new StringBuilder();
				appendCount(context, chairmanText, value, freq, R.string.task_chairman_talk);
				if (chairmanText.length() > 0) {
					info.append("\u2022 ");
					info.append(chairmanText.substring(1));
				}
			}
			else
			{
				if (profile.lmmoEnabled)
				{
					int prayers = cursor.getInt(column);
					int praysFreq = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
					int chairman = cursor.getInt(cursor.getColumnIndex("ChairmanLAMM"));
					int chairFreq = cursor.getInt(cursor.getColumnIndex("ChairmanLAMMFrequency"));
					int treasures = cursor.getInt(cursor.getColumnIndex("Treasures"));
					int treaFreq = cursor.getInt(cursor.getColumnIndex("TreasuresFrequency"));
					int gems = cursor.getInt(cursor.getColumnIndex("Gems"));
					int gemsFreq = cursor.getInt(cursor.getColumnIndex("GemsFrequency"));
					int discussion = cursor.getInt(cursor.getColumnIndex("discussion"));
					int disFreq = cursor.getInt(cursor.getColumnIndex("DiscussionFrequency"));
					int counselor = cursor.getInt(cursor.getColumnIndex("Counselor"));
					int counFreq = cursor.getInt(cursor.getColumnIndex("CounselorFrequency"));
					int living = cursor.getInt(cursor.getColumnIndex("Living"));
					int livingFreq = cursor.getInt(cursor.getColumnIndex("LivingFrequency"));
					int congregation = cursor.getInt(cursor.getColumnIndex("CongregationBS"));
					int congFreq = cursor.getInt(cursor.getColumnIndex("CongregationBSFrequency"));
					int reader = cursor.getInt(cursor.getColumnIndex("ReaderBS"));
					int readerFreq = cursor.getInt(cursor.getColumnIndex("ReaderBSFrequency"));

					// total counts the nine role flags, each expected to be 0 or 1. all100 ignores
					// roles that are off and is true when every role that is on has frequency 100.
					// For example, with all nine on and every frequency 100 the summary is the
					// "all" text; with one frequency at 50 it falls to the itemised list instead.
					int total = chairman + prayers + treasures + gems + discussion + counselor + living + congregation + reader;
					boolean all100 = !((chairman != 0) && (chairFreq != 100)) &&
							!((prayers != 0) && (praysFreq != 100)) &&
							!((treasures != 0) && (treaFreq != 100)) &&
							!((gems != 0) && (gemsFreq != 100)) &&
							!((discussion != 0) && (disFreq != 100)) &&
							!((counselor != 0) && (counFreq != 100)) &&
							!((living != 0) && (livingFreq != 100)) &&
							!((congregation != 0) && (congFreq != 100)) &&
							!((reader != 0) && (readerFreq != 100));

					// The label is the generic meetings title when only the midweek set is
					// enabled, and the midweek title when a weekend section will follow.
					int label = !profile.cbeEnabled && !profile.ptcEnabled ? R.string.title_meetings :
							R.string.task_midweek_meeting;
					info.append(AppUtils.wrapInColorTag(context, StringUtils.getString(context, label), R.color.dark_orange));
					// The cases are tested in this order: all nine at full frequency, none at all,
					// exactly eight at full frequency (named by the first missing role in the
					// fixed checking order), and otherwise a list of each enabled role with its
					// frequency.
					if ((total == 9) && all100)
					{
						info.append(" ");
						info.append(context.getString(R.string.rating_all));
					}
					else if (total == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.rating_none));
					}
					else if ((total == 8) && all100)
					{
						info.append(" ");
						info.append(context.getString(R.string.rating_most));
						info.append(" ");
						if (prayers == 0)
							info.append(context.getString(R.string.schedule_prayers_rating));
						else if (chairman == 0)
							info.append(context.getString(R.string.status_prof_chairman));
						else if (treasures == 0)
							info.append(context.getString(R.string.task_treasures));
						else if (gems == 0)
							info.append(context.getString(R.string.column_gems));
						else if (discussion == 0)
							info.append(context.getString(R.string.schedule_discussion_rating));
						else if (counselor == 0)
							info.append(context.getString(R.string.rating_counselor));
						else if (living == 0)
							info.append(context.getString(R.string.column_living));
						else if (congregation == 0)
							info.append(context.getString(R.string.keyword_congregation_bs));
						else if (reader == 0)
							info.append(context.getString(R.string.task_reader_bible));
					}
					else
					{
						StringBuilder roles = new StringBuilder();
						appendCount(context, roles, prayers, praysFreq, R.string.schedule_prayers_rating);
						appendCount(context, roles, chairman, chairFreq, R.string.status_prof_chairman);
						appendCount(context, roles, treasures, treaFreq, R.string.task_treasures);
						appendCount(context, roles, gems, gemsFreq, R.string.column_gems);
						appendCount(context, roles, discussion, disFreq, R.string.schedule_discussion_rating);
						appendCount(context, roles, counselor, counFreq, R.string.rating_counselor);
						appendCount(context, roles, living, livingFreq, R.string.column_living);
						appendCount(context, roles, congregation, congFreq, R.string.keyword_congregation_bs);
						appendCount(context, roles, reader, readerFreq, R.string.task_reader_bible);
						// substring(1) removes the leading comma left by the first appendCount,
						// leaving the space after the label.
						if (roles.length() > 0)
							info.append(roles.substring(1));
					}
				}
				// The weekend section is appended after the midweek one, separated by a line break
				// when the midweek text exists. Prayers is counted in both sections when both are
				// enabled.
				if (profile.cbeEnabled || profile.ptcEnabled)
				{
					int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
					int chairFreq = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));
					int reader = cursor.getInt(cursor.getColumnIndex("ReaderW"));
					int readerFreq = cursor.getInt(cursor.getColumnIndex("ReaderWFrequency"));
					int prayers = cursor.getInt(cursor.getColumnIndex("Prayers"));
					int praysFreq = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
					int total = chairman + reader + prayers;
					boolean all100 = !(((chairman != 0) && (chairFreq != 100)) ||
							((prayers != 0) && (praysFreq != 100)) ||
							((reader != 0) && (readerFreq != 100)));

					// When the midweek section is also shown, this section gets the weekend title;
					// otherwise it uses the generic meetings title.
					int label = profile.lmmoEnabled ? R.string.task_weekend_meeting :
							R.string.title_meetings;
					if (info.length() > 0)
						info.append("<br></br>");
					info.append(AppUtils.wrapInColorTag(context, StringUtils.getString(context, label), R.color.dark_orange));
					// A total of 3 means Chairman, ReaderW and Prayers are all on; together with
					// all100 this gives the "all" text.
					if ((total == 3) && all100)
					{
						info.append(" ");
						info.append(context.getString(R.string.rating_all));
					}
					else if (total == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.rating_none));
					}
					else
					{
						StringBuilder roles = new StringBuilder();
						appendCount(context, roles, prayers, praysFreq, R.string.schedule_prayers_rating);
						appendCount(context, roles, chairman, chairFreq, R.string.status_prof_chairman);
						appendCount(context, roles, reader, readerFreq, R.string.column_reader);
						if (roles.length() > 0)
							info.append(roles.substring(1));
					}
				}
			}
			// The text is parsed as HTML because of the colour tags and line breaks. If no flags
			// are enabled, nothing is built and the view is hidden.
			if (info.length() > 0)
			{
				text.setText(Html.fromHtml(info.toString()));
				text.setVisibility(View.VISIBLE);
			}
			else
				text.setVisibility(View.GONE);
			return true;
		}

		if (column == cursor.getColumnIndex("GroupDesc"))
		{
			view.setVisibility(StringUtils.isEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
		}
		return false;
	}

	/**
	 * Loads the photo using the column's string value and the thumbnailUri column only when enable
	 * is true. It returns true in both cases, so the adapter never binds the id text to the image
	 * view.
	 */
	public static boolean bindContactPhoto(PhotoLoader loader, boolean enable, View view, Cursor record, int column)
	{
		if (enable)
			loader.loadPhoto(view, record.getString(column), record.getString(
					record.getColumnIndex("thumbnailUri")));
		return true;
	}

	/**
	 * getInt is read before the null check; a null or 100 value hides and clears the view. For
	 * example, 0 shows the "none" text and 40 shows percentText(40).
	 */
	private static Boolean bindFrequency(View view, Cursor cursor, int column)
	{
		int freq = cursor.getInt(column);
		TextView text = (TextView) view;
		if ((freq == 100) || (cursor.isNull(column)))
		{
			text.setVisibility(View.GONE);
			text.setText("");
		}
		else
		{
			text.setVisibility(View.VISIBLE);
			if (freq == 0)
				text.setText(R.string.rating_none_full);
			else
				text.setText(ActivityHelper.percentText(freq));
		}
		return true;
	}

	/**
	 * For the FieldServiceMeeting column, builds one HTML line per active flag:
	 * FieldServiceMeeting and PublicWitnessing with their frequencies, then PublicMetropolitan and
	 * Transport without one. When no flag is on, the view shows the "no activity" message rather
	 * than being hidden. The named lookups throw if a column is missing from the cursor.
	 */
	private static boolean bindFieldService(Context context, View view, Cursor cursor, int column)
	{
		if (column == cursor.getColumnIndex("FieldServiceMeeting"))
		{
			TextView text = (TextView) view;
			StringBuilder info = new StringBuilder();
			appendRoleLine(context, info, cursor, column, "FieldServiceMeetingFrequency", R.string.title_field_service);
			appendRoleByName(context, info, cursor, "PublicWitnessing",
					"PublicWitnessingFrequency", R.string.schedule_public_witnessing);
			appendRoleByName(context, info, cursor, "PublicMetropolitan", null, R.string.column_public_metropolitan_field_service);
			appendRoleByName(context, info, cursor, "Transport", null, R.string.column_transport);
			if (info.length() == 0)
				text.setText(R.string.msg_no_activity_assigned);
			else
				text.setText(Html.fromHtml(info.toString()));
			return true;
		}
		else if (column == cursor.getColumnIndex("GroupDesc"))
		{
			view.setVisibility(StringUtils.isEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
		}
		return false;
	}

	/**
	 * Status 3 maps to the appointment string, 4 to the month-baptized string, and every other
	 * value to the baptized string. When Pioneer is 1, the pioneer string is joined on. The method
	 * returns true in every case.
	 */
	public static Boolean bindStatus(Context context, View view, Cursor cursor, int column)
	{
		int statusCode = cursor.getInt(column);
		String status;
		if (statusCode == 3)
			status = context.getString(R.string.column_appointment);
		else if (statusCode == 4)
			status = context.getString(R.string.column_month_baptized);
		else
			status = context.getString(R.string.column_baptized);

		if (cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer")) == 1)
			status = StringUtils.joinWith(status, context.getString(R.string.column_pioneer));
		((TextView) view).setText(status);
		return true;
	}

	/**
	 * Shows one assignment (Prev, Next or Recent) using the columns named by adding the suffix,
	 * such as "HallNext" and "AssistantNext". A null assignment column hides the view.
	 */
	private static Boolean bindAssignment(Context context, View view, Cursor cursor, int column, String suffix)
	{
		if (cursor.isNull(column))
			view.setVisibility(View.GONE);
		else
		{
			view.setVisibility(View.VISIBLE);
			RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, suffix);

			int concurrent = cursor.getInt(cursor.getColumnIndex("Hall".concat(suffix)));
			// The role text is chosen in this order: the assistant label when the suffixed
			// Assistant flag is 1, the assignment label when Hall is 0, and the hall label
			// otherwise.
			String roleName = (cursor.getInt(cursor.getColumnIndex(
					"Assistant".concat(suffix))) == 1) ?
					context.getString(R.string.column_assistant) :
					( (concurrent == 0) ? ScheduleHelper.getAssignmentLabel(context, cursor, column,
							date, suffix) : ScheduleHelper.getHallLabel(context, cursor, column,
							suffix));
			String text = StringUtils.getAssignmentText(context, roleName, date.format(context));
			// Hall values 1 and 2 add the second or third hall name in brackets, and any other
			// value adds nothing. For example, HallNext = 2 gives "<text> (<hall3>)".
			switch (concurrent)
			{
				case 1: text = text.concat(" (").concat(context.getString(R.string.text_hall2)).concat(")"); break;
				case 2: text = text.concat(" (").concat(context.getString(R.string.text_hall3)).concat(")"); break;
			}
			((TextView) view).setText(text);
		}
		return true;
	}

	/**
	 * Sends Frequency to bindFrequency and turns the Assistant column into an abilities summary.
	 * When SexMF is 1, seven flags are considered (adding BibleReading and Talk); otherwise five
	 * are. Every other column returns false.
	 */
	private static boolean bindAssistant(Context context, View view, Cursor cursor, int column)
	{
		if (column == cursor.getColumnIndex("Frequency"))
			return bindFrequency(view, cursor, column);
		if (column == cursor.getColumnIndex("Assistant"))
		{
			TextView text = ((TextView) view);
			int assistant = cursor.getInt(column);
			int initial = cursor.getInt(cursor.getColumnIndex("InitialCall"));
			int revisit = cursor.getInt(cursor.getColumnIndex("ReturnVisits"));
			int study = cursor.getInt(cursor.getColumnIndex("BibleStudy"));
			int explain = cursor.getInt(cursor.getColumnIndex("Explaining"));
			if (cursor.getInt(cursor.getColumnIndex("SexMF")) == 1)
			{
				int bible = cursor.getInt(cursor.getColumnIndex("BibleReading"));
				int talk = cursor.getInt(cursor.getColumnIndex("Talk"));
				// The cases are tested in this order: all flags 1 gives "all", only the assistant
				// gives "many", none gives "none", exactly one flag missing gives "most" plus that
				// flag, and anything else gives a comma list.
				if ((assistant == 1) && (initial == 1) && (revisit == 1) &&
						(study == 1) && (explain == 1) && (bible == 1) && (talk == 1))
					text.setText(R.string.rating_all);
				else if ((assistant == 1) && ((initial == 0) && (revisit == 0) &&
						(study == 0) && (explain == 0) && (bible == 0) && (talk == 0)))
					text.setText(R.string.rating_many);
				else if ((assistant == 0) && ((initial == 0) && (revisit == 0) &&
						(study == 0) && (explain == 0) && (bible == 0) && (talk == 0)))
					text.setText(R.string.rating_none);
				else if (bible + initial + revisit + study + explain + talk + assistant == 6)
				{
					StringBuilder info = new StringBuilder(context.getString(R.string.rating_most));
					if (bible == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_bible_reading));
					}
					else if (initial == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_initial_call));
					}
					else if (revisit == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.task_return_visits));
					}
					else if (study == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_bible_study));
					}
					else if (explain == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_explaining));
					}
					else if (talk == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_talk));
					}
					else if (assistant == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.column_assistant));
					}
					text.setText(info.toString());
				}
				else
				{
					StringBuilder info = new StringBuilder();
					if (bible == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_bible_reading));
					}
					if (initial == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_initial_call));
					}
					if (revisit == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.task_return_visits));
					}
					if (study == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_bible_study));
					}
					if (explain == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_explaining));
					}
					if (talk == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_talk));
					}
					if (assistant == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.column_assistant));
					}
					// substring(2) removes the ", " in front of the first item; with no item set,
					// the text is cleared.
					if (info.length() > 0)
						text.setText(info.substring(2));
					else
						text.setText("");
				}
			}
			else
			{
				if ((assistant == 1) && (initial == 1) && (revisit == 1) && (study == 1) && (explain == 1))
					text.setText(R.string.rating_all);
				else if ((assistant == 1) && ((initial == 0) && (revisit == 0) &&
						(study == 0) && (explain == 0)))
					text.setText(R.string.rating_many);
				else if ((assistant == 0) && ((initial == 0) && (revisit == 0) &&
						(study == 0) && (explain == 0)))
					text.setText(R.string.rating_none);
				else if (initial + revisit + study + explain + assistant == 4)
				{
					StringBuilder info = new StringBuilder(context.getString(R.string.rating_most));
					if (initial == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_initial_call));
					}
					else if (revisit == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.task_return_visits));
					}
					else if (study == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_bible_study));
					}
					else if (explain == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.short_explaining));
					}
					else if (assistant == 0)
					{
						info.append(" ");
						info.append(context.getString(R.string.column_assistant));
					}
					text.setText(info.toString());
				}
				else
				{
					StringBuilder info = new StringBuilder();
					if (initial == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_initial_call));
					}
					if (revisit == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.task_return_visits));
					}
					if (study == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_bible_study));
					}
					if (explain == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.short_explaining));
					}
					if (assistant == 1)
					{
						info.append(", ");
						info.append(context.getString(R.string.column_assistant));
					}
					if (info.length() > 0)
						text.setText(info.substring(2));
					else
						text.setText("");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Passes the instance state to the static builder. context, idGroup and indexColumn come from
	 * the base class, and indexColumn is kept in step with sortMenu by setSortState.
	 */
	private BindingAdapter createAdapter()
	{
		return buildAdapter(context, this, contactPhotoLoader, idGroup,
				option, groupBy, indexColumn, sortMenu, filerParent, assignmentArgs, listType);
	}

	/**
	 * Builds two parallel lists in which the i-th cursor column binds to the i-th view id, so
	 * every branch must add to both together. There are four branches: the -2000 assignment
	 * pickers, the Assignments list, date sorts (menu 13 or 21) and the default list. Each branch
	 * chooses the adapter class and layout, and all of them end with one ViewBinder set on the
	 * adapter. The READ_CONTACTS check is made once, and photos load only when it is granted.
	 */
	private static BindingAdapter buildAdapter(final Context context, CursorListFragment host, final PhotoLoader photoLoader,
			long idGroup, int option, boolean groupBy, String sortColumnName, int sortMenu, boolean filerParent, Bundle arguments, final ListType listType)
	{
		final List<String> columns = new ArrayList<>();
		final List<Integer> resources = new ArrayList<>();

		columns.add("IdContact");
		resources.add(R.id.photo);

		columns.add("FullName");
		resources.add(R.id.full_name);
		final boolean permissionGranted = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
		BindingAdapter adapter;
		SimpleCursorAdapter.ViewBinder viewBinder;
		// In the -2000 mode with Brothers, arguments is read without a null check, so callers must
		// supply a bundle there. Its "idTask" key chooses the midweek role binder over the
		// id-keyed text binder.
		if (option == -2000)
		{
			if (listType == ListType.Brothers)
			{
				columns.add("Status");
				resources.add(R.id.status);
				columns.add(DatabaseSession.LAST_COLUMN);
				resources.add(R.id.last_assigned);
				columns.add("_id");
				resources.add(R.id.icon);

				adapter = new ColumnListAdapter(context, R.layout.fragment_brother_assignment_item, null, columns, resources, 0, sortColumnName);
				if (arguments.containsKey("idTask"))
					viewBinder = createMidweekBinder(context, arguments, photoLoader, permissionGranted);
				else
					viewBinder = createIdBinder(context, arguments, photoLoader, permissionGranted);
			}
			else
			{
				if (listType == ListType.Publishers)
				{
					columns.add("Status");
					resources.add(R.id.status);
					columns.add(DatabaseSession.PREV_COLUMN);
					resources.add(R.id.last);
					columns.add(DatabaseSession.NEXT_COLUMN);
					resources.add(R.id.next);

					// When "Option" is -220, the publisher row shows the scheduled LAST column
					// with the publisher binder. Otherwise Transport and PartnerName1 are added
					// for the prev/next binder, which reads the partner columns at fixed offsets
					// after PartnerName1.
					if (isOptionSet(arguments))
					{
						columns.add(DatabaseSession.LAST_COLUMN);
						resources.add(R.id.scheduled_publisher);

						adapter = new ColumnListAdapter(context, R.layout.fragment_publisher_assignment_item, null, columns, resources, 0, sortColumnName);
						viewBinder = createPublisherBinder(context, arguments, photoLoader, permissionGranted);
					}
					else
					{
						columns.add("Transport");
						resources.add(R.id.gofield_service);
						columns.add("PartnerName1");
						resources.add(R.id.standby);

						adapter = new ColumnListAdapter(context, R.layout.fragment_material_assignment_item, null, columns, resources, 0, sortColumnName);
						viewBinder = createPrevNextBinder(context, arguments, photoLoader, permissionGranted);
					}
				}
				else
				{
					columns.add("AssignmentPrev");
					resources.add(R.id.last);
					columns.add("AssignmentNext");
					resources.add(R.id.next);
					columns.add("AssignmentRecent");
					resources.add(R.id.future);
					// Student assignment rows add either an assistant count column or the
					// idChairmanLAMM role column, depending on the AssignmentAssistant flag.
					if (isAssistantFlag(arguments))
					{
						columns.add("AssignmentAssistant");
						resources.add(R.id.assistant);
					}
					else
					{
						columns.add("idChairmanLAMM");
						resources.add(R.id.midweek_meeting);
					}
					adapter = new ColumnListAdapter(context, R.layout.fragment_assignment_item, null, columns, resources, 0, sortColumnName);
					viewBinder = createAssignmentBinder(context, photoLoader, permissionGranted);
				}
			}
		}
		else if (listType == ListType.Assignments)
		{
			columns.add("PhoneMobile");
			resources.add(R.id.phone_mobile);
			columns.add("Email");
			resources.add(R.id.email);

			// Grouping uses CursorListAdapter with a group header layout and binds GroupDesc;
			// without grouping, ColumnListAdapter gets the sort column name.
			if (isGroupingEnabled(option, groupBy))
			{
				columns.add("GroupDesc");
				resources.add(R.id.group);
				adapter = new CursorListAdapter(context, R.layout.group_contact_item, R.layout.header_group, null, columns, resources);
			}
			else
				adapter = new ColumnListAdapter(context, R.layout.group_contact_item, null, columns, resources, 0, sortColumnName);

			viewBinder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					if (column == cursor.getColumnIndex("IdContact"))
						return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
					else
					{
						// Every non-photo column, including FullName, PhoneMobile and Email, is
						// hidden when its string is empty. Returning false leaves the text to the
						// adapter.
						view.setVisibility(StringUtils.isEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
					}
					return false;
				}
			};
		}
		else if (isDateSort(sortMenu))
		{
			columns.add(DatabaseSession.BIRTH_COLUMN);
			resources.add(R.id.birth);
			columns.add(DatabaseSession.BAPT_COLUMN);
			resources.add(R.id.baptism);

			if (listType == ListType.Students)
			{
				columns.add("Assistant");
				resources.add(R.id.abilities);
				columns.add("Frequency");
				resources.add(R.id.frequent_assignment);

				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex(DatabaseSession.BIRTH_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_birth, "Birth");
						else if (column == cursor.getColumnIndex(DatabaseSession.BAPT_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_baptism, "Bapt");
						else if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
						// Columns other than the dates and the photo go to bindAssistant, which
						// handles Assistant and Frequency and returns false for the rest.
						return bindAssistant(context, view, cursor, column);
					}
				};
			}
			else if (listType == ListType.Brothers)
			{
				columns.add("Prayers");
				resources.add(R.id.abilities);
				final ActivityHelper.ProfileFlags profile = new ActivityHelper.ProfileFlags(context);

				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex(DatabaseSession.BIRTH_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_birth, "Birth");
						else if (column == cursor.getColumnIndex(DatabaseSession.BAPT_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_baptism, "Bapt");
						else if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);

						return bindPrayerColumn(context, view, cursor, column, profile);
					}
				};
			}
			else
			{
				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex(DatabaseSession.BIRTH_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_birth, "Birth");
						else if (column == cursor.getColumnIndex(DatabaseSession.BAPT_COLUMN))
							return bindDateField(context, view, cursor, R.string.label_baptism, "Bapt");
						else if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);

						return bindFieldService(context, view, cursor, column);
					}
				};
			}
			int listResource = LayoutResolver.pickLayoutWithHeader(context, host, R.layout.detail_student_dates, R.layout.detail_student_dates_members_header, R.layout.detail_student_dates_header);
			if (isGroupingEnabled(option, groupBy))
			{
				columns.add("GroupDesc");
				resources.add(R.id.group);
				adapter = new CursorListAdapter(context, listResource, R.layout.header_group, null, columns, resources);
			}
			else
				adapter = new ColumnListAdapter(context, listResource, null, columns, resources, 0, sortColumnName);
		}
		else
		{
			// The default list puts the type's summary column on R.id.icon for Brothers and
			// Publishers, or on the abilities and frequency views for Students.
			if (listType == ListType.Students)
			{
				columns.add("Assistant");
				resources.add(R.id.abilities);
				columns.add("Frequency");
				resources.add(R.id.frequent_assignment);
			}
			else if (listType == ListType.Brothers)
			{
				columns.add("Prayers");
				resources.add(R.id.icon);
			}
			else if (listType == ListType.Publishers)
			{
				columns.add("FieldServiceMeeting");
				resources.add(R.id.icon);
			}
			int listResource;
			// filerParent takes the plain detail layout for any type; otherwise Students get a
			// resolved layout and other types get the header layout.
			if (filerParent)
				listResource = R.layout.detail_student;
			else if (listType == ListType.Students)
				listResource = LayoutResolver.pickLayout(context, host, R.layout.detail_student_list, R.layout.detail_student_list_header);
			else
				listResource = R.layout.detail_student_header;

			if (isGroupingEnabled(option, groupBy))
			{
				columns.add("GroupDesc");
				resources.add(R.id.group);
				adapter = new CursorListAdapter(context, listResource, R.layout.header_group, null, columns, resources);
			}
			else
			{
				// Without grouping, non-student rows still show their group through the homegroup
				// view instead of a section header.
				if (listType != ListType.Students)
				{
					columns.add("GroupDesc");
					resources.add(R.id.homegroup);
				}
				adapter = new ColumnListAdapter(context, listResource, null, columns, resources, 0, sortColumnName);
			}

			if (listType == ListType.Students)
			{
				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
						return bindAssistant(context, view, cursor, column);
					}
				};
			}
			else if (listType == ListType.Brothers)
			{
				final ActivityHelper.ProfileFlags profile = new ActivityHelper.ProfileFlags(context);

				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);

						return bindPrayerColumn(context, view, cursor, column, profile);
					}
				};
			}
			else
			{
				viewBinder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int column)
					{
						if (column == cursor.getColumnIndex("IdContact"))
							return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);

						return bindFieldService(context, view, cursor, column);
					}
				};
			}
		}
		// One binder is set in every branch, so each adapter leaves here with its binder attached.
		adapter.setViewBinder(viewBinder);
		return adapter;
	}

	/**
	 * Fixed settings for lists built outside a fragment: no host, idGroup -2, option 0, no
	 * grouping, FullName as the sort column and sortMenu 23. Option 0 avoids the -2000 branch, and
	 * 23 is not a date sort, so the default branch runs. For Brothers, that gives Prayers on the
	 * icon, GroupDesc on homegroup and the detail_student_header layout.
	 */
	private static BindingAdapter buildListAdapter(final Context context,
			final PhotoLoader photoLoader, final ListType listType)
	{
		return buildAdapter(context, null, photoLoader, -2, 0, false,
				"FullName", 23, false, null, listType);
	}

	public static BindingAdapter createBrothersAdapter(final Context context, final PhotoLoader photoLoader)
	{
		return buildListAdapter(context, photoLoader, ListType.Brothers);
	}

	/**
	 * A fixed three-column member list; only the photo is handled by the binder, and FullName and
	 * GroupDesc are bound by the adapter itself.
	 */
	public static BindingAdapter createGroupContactsAdapter(final Context context, final PhotoLoader photoLoader)
	{
		final List<String> columns = new ArrayList<>();
		final List<Integer> resources = new ArrayList<>();
		columns.add("IdContact");
		resources.add(R.id.photo);
		columns.add("FullName");
		resources.add(R.id.full_name);
		columns.add("GroupDesc");
		resources.add(R.id.homegroup);
		final boolean permissionGranted = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
		ColumnListAdapter adapter = new ColumnListAdapter(context, R.layout.group_member_item, null, columns, resources, 0, "FullName");
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("IdContact"))
					return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
				return false;
			}
		});
		return adapter;
	}

	public static BindingAdapter createPublishersAdapter(final Context context, final PhotoLoader photoLoader)
	{
		return buildListAdapter(context, photoLoader, ListType.Publishers);
	}

	public static BindingAdapter createStudentsAdapter(final Context context, final PhotoLoader photoLoader)
	{
		return buildListAdapter(context, photoLoader, ListType.Students);
	}

	/**
	 * Runs on the thread started by startImportThread. If the export session may start, it shows
	 * the ready message, fills a report through importRecords from the fragment's current
	 * sortOrder, idGroup, option and assignmentArgs, and on success sends it with a title chosen
	 * by list type. Assignments gets the publishers title because it matches neither earlier test.
	 * Errors are logged and not rethrown, so the thread ends quietly.
	 */
	private Runnable makeImportRunnable(final ExportManager.ExportAction export, final int option, final Activity activity, final String sort, final String filter, final String familyName)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ExportManager.ExportSession session = ExportManager.openSession(activity);
					if (session.canStart(activity, ExportManager.permissionOf(export)))
					{
						ErrorHandler.showMessage(activity, activity.getString(R.string.msg_import_file_ready));
						ReportDocument report = new ReportDocument();
						if (importRecords(report, activity, listType, sortOrder, new AppUtils.GroupFilter(idGroup),
								MeetingListFragment.this.option, assignmentArgs))
						{
							String title;
							if (listType == ListType.Brothers)
								title = activity.getString(R.string.title_brothers);
							else if (listType == ListType.Students)
								title = activity.getString(R.string.title_students);
							else
								title = activity.getString(R.string.title_publishers);
							ImportPreference.sendReadyToImport(export, activity, report, session,
								ActivityHelper.getCodeForRoleOffset(listType, idGroup, MeetingListFragment.this.option), title, filter, idGroup);
						}
					}
				}
				catch (Error e)
				{
					ErrorHandler.logError(e, activity);
				}
				catch (Exception e)
				{
					ErrorHandler.logException(e, activity);
				}
			}
		};
	}

	private boolean hasAssistantOption()
	{
		return isAssistantFlag(assignmentArgs);
	}

	/**
	 * Hands all arguments to ThreadRunnable along with this fragment; that class does the work for
	 * the other import options.
	 */
	private Runnable makeThreadRunnable(final ExportManager.ExportAction exportAction, final int option, final Activity activity, final String sort, final String filter, final String guest, final String familyName) {
		return new ThreadRunnable(this, activity, familyName, option, guest, exportAction, sort, filter);
	}

	/**
	 * A null bundle or a missing key both give false, because Bundle.getBoolean defaults to false.
	 */
	private static boolean isAssistantFlag(Bundle extras)
	{
		if (extras == null)
			return false;
		return extras.getBoolean("AssignmentAssistant");
	}

	/**
	 * Builds and sends a one-sheet field service list of all publishers, laid out in blocks by
	 * group. If canRun refuses, it returns before opening the database. The query sorts by
	 * GroupDesc first so each group's rows are consecutive; the loop opens a new block only when
	 * the name changes, so a group whose rows were split would get a second block. An empty cursor
	 * writes no file.
	 */
	private Runnable makeExportRunnable(final ExportManager.ExportAction export, final Activity activity, final String sort)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				ExportManager.ExportSession session = ExportManager.openSession(activity);
				if (!session.canRun(activity, export))
					return;
				DatabaseSession database = new DatabaseSession(activity, true);
				Cursor cursor = null;
				try
				{
					String columns = "GroupDesc," + sort;
					database.open();
					cursor = database.queryPublisherAssignments(columns, "", -2L, 0, false, null);
					if (cursor == null)
						return;

					if (cursor.moveToFirst())
					{
						int groupDesc = cursor.getColumnIndex("GroupDesc");
						int idGroup = cursor.getColumnIndex("idGroup");
						int fullName = cursor.getColumnIndex("FullName");
						int status = cursor.getColumnIndex("Status");
						int pioneer = cursor.getColumnIndex("Pioneer");
						String appTitle = activity.getString(R.string.title_publishers_field_service);
						ReportDocument report = new ReportDocument();

						ReportDocument.ReportSection section = report.newSection();
						ReportDocument.CellStyle headerStyle = section.newStyle();
						(headerStyle.border = section.styles.newBorder()).top = true;
						headerStyle.border.width = 14;
						headerStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.HorizontalAlignment.Center,
								ReportDocument.CellAlignment.AlignmentType.Center);
						headerStyle.background = section.colorOf("#A4C2F4");

						// The first new row holds the title at column 0 with height 30, and row 3
						// is given height 48 before the group headers go into row 4.
						ReportDocument.ReportSection.ReportRow row = section.newRow();
						row.setHeight(30f);
						row.addCell(0, appTitle).setStyle(headerStyle);
						section.getRow(3).setHeight(48f);

						ReportDocument.CellStyle groupStyle = section.newStyle();
						(groupStyle.border = section.styles.newBorder()).top = true;
						groupStyle.border.width = 12;
						groupStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.HorizontalAlignment.Center,
								ReportDocument.CellAlignment.AlignmentType.Center);
						groupStyle.background = section.colorOf("#C9DAF8");

						ReportDocument.CellStyle listStyle = section.newStyle();
						(listStyle.border = section.styles.newBorder()).bottom = true;
						listStyle.border.color = new ReportDocument.ColorValue("#999999");
						listStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Center);
						listStyle.background = section.colorOf("#F3F3F3");

						// Only the first letter of each string is used as a marker, so these three
						// strings must not be empty or substring throws.
						String specialMonth = activity.getString(R.string.column_month_baptized).substring(0, 1);
						String appointment = activity.getString(R.string.column_appointment).substring(0, 1);
						String pioneerAbbr = activity.getString(R.string.column_pioneer).substring(0, 1);
						// group titles go into row 4, the members of each group below it in three-column blocks
						ReportDocument.ReportSection.ReportRow groupRow = section.getRow(4);
						groupRow.setHeight(20f);
						int rowIndex = groupRow.index;
						// previousColumn starts at -3 so the first group begins at column 0:
						// header at 0, merged through name column 1, with a narrow spacer at
						// column 2. For example, with group A (two members) and group B (one
						// member), A's names go in column 1 at rows 5 and 6, and B starts at
						// column 3 with its name in column 4 at row 5.
						int previousColumn = -3;
						String lastGroup = null;
						while (true)
						{
							String groupName;
							// Rows with a null idGroup are collected under the "others" header,
							// whatever their GroupDesc text.
							if (cursor.isNull(idGroup))
								groupName = activity.getString(R.string.header_others);
							else
								groupName = StringUtils.normalize(cursor.getString(groupDesc));

							int groupColumn;
							if (!StringUtils.equals(lastGroup, groupName))
							{
								groupColumn = previousColumn + 3;
								groupRow.addCell(groupColumn, groupName).setStyle(groupStyle);
								int headerIndex = groupRow.index;
								int nameColumn = previousColumn + 4;
								section.merge(groupColumn, headerIndex, nameColumn, headerIndex);

								section.setColumnWidth(groupColumn, 2.96f);
								section.setColumnWidth(nameColumn, 21.92f);
								section.setColumnWidth(previousColumn + 5, 2.22f);
								// rowIndex goes back to the header row for each new group, and the
								// increment below puts the group's first member on the row under
								// it.
								rowIndex = groupRow.index;
							}
							else
							{
								groupName = lastGroup;
								groupColumn = previousColumn;
							}
							rowIndex++;
							row = section.getRowAt(rowIndex);

							// Status 4 and 3 put the first letter of the month-baptized and
							// appointment strings in the marker cell, and Pioneer 1 appends the
							// pioneer letter, so a row can show two letters.
							String marker;
							if (cursor.getInt(status) == 4)
								marker = specialMonth;
							else if (cursor.getInt(status) == 3)
								marker = appointment;
							else
								marker = "";
							if (cursor.getInt(pioneer) == 1)
								marker = marker.concat(pioneerAbbr);

							row.addCell(groupColumn, marker).setStyle(listStyle);
							int nameColumn = groupColumn + 1;
							row.addCell(nameColumn, cursor.getString(fullName));
							// After the last record, row 1 is merged from column 0 to the final
							// name column, and today's date is written right-aligned in row 2 at
							// that column with a span of groupColumn + 2. The file is built and
							// sent only when buildFile returns a URI.
							if (!cursor.moveToNext())
							{
								section.merge(0, 1, nameColumn, 1);

								ReportDocument.CellStyle footerStyle = section.newStyle();
								(footerStyle.border = section.styles.newBorder()).bottom = true;
								footerStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Right);
								ReportDocument.ReportSection.ReportRow dateRow = section.getRow(2);
								dateRow.addCell(nameColumn, RecordFactory.today().format(activity)).setStyle(footerStyle);
								dateRow.setSpan(groupColumn + 2);

								Uri uri = session.buildFile(activity, report, appTitle);
								if (uri != null)
									ExportManager.sendFile(export, uri, activity,
											activity.getString(R.string.title_publishers), appTitle, ActivityHelper.noOutlineCode, R.drawable.ic_export,
											null, ActivityHelper.getPublishersLabel(activity));
								break;
							}
							lastGroup = groupName;
							previousColumn = groupColumn;
						}
					}
				}
				catch (Error e)
				{
					ErrorHandler.logError(e, activity);
				}
				catch (Exception e)
				{
					ErrorHandler.logException(e, activity);
				}
				finally
				{
					// The database and the cursor are both closed here, on the early return paths
					// and after errors too.
					database.close();
					if (cursor != null)
						cursor.close();
				}
			}
		};
	}

	/**
	 * Frequency 100 yields an empty string, 0 the full "none" text, and any other value
	 * percentText.
	 */
	public static String formatFrequency(final Context context, int frequency)
	{
		switch (frequency)
		{
			case 100: return "";
			case 0: return context.getString(R.string.rating_none_full);
			default: return ActivityHelper.percentText(frequency);
		}
	}

	private String buildSortQuery()
	{
		return buildSortOrder(context, sortMenu, sortAscending, option, groupBy, listType, hasOptionBundle());
	}

	/**
	 * Only sort menus 11 and 12 name a column, FullName and LastName; every other menu gives null,
	 * which becomes indexColumn.
	 */
	private String sortColumnName()
	{
		String column;
		switch (sortMenu)
		{
			case 11: column = "FullName"; break;
			case 12: column = "LastName"; break;
			default: column = null; break;
		}
		return column;
	}

	/**
	 * Builds the ORDER BY text for a sort menu id. Keys added by each case come before the filter
	 * keys appended by resolve.
	 */
	public static String buildSortOrder(final Context context, int sortMenu, boolean sortAscending, int option, boolean groupBy, ListType listType, Boolean useAssignmentBundle)
	{
		// Each case adds its keys to the builder; resolve then adds the filter keys, and toString
		// gives the final ORDER BY text.
		DataManager.SortQueryBuilder builder = new DataManager.SortQueryBuilder("students", sortAscending);
		switch (sortMenu)
		{
			// Cases 5 to 8 add keys only in the -2000 mode. In any other mode they break out and
			// reach the common resolve step with no extra keys.
			case 5:
				if (option != -2000)
					break;
				builder.addSort(null, "AssignmentAssistant");
				// fall through
			case 6:
				if (option == -2000)
				{
					// The time keys get !sortAscending while the HourStart and id keys below get
					// sortAscending, so the two groups always order in opposite directions.
					// MIN(TimeNext, TimePrev) makes the earlier of the two times the first key.
					builder.addOrderColumn(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !sortAscending);
					builder.addOrderColumn(null, "TimeNext", !sortAscending);
					builder.addOrderColumn(null, "TimePrev", !sortAscending);
				}
				break;
			case 7:
				if (option != -2000)
					break;
				builder.addOrderColumn(null, "TimeLast", !sortAscending);
				builder.addOrderColumn(null, "AssignmentNumber", sortAscending);
				break;
			case 8:
				if (option != -2000)
					break;
				// useAssignmentBundle is unboxed here, so it must not be null. When it is true
				// (Option -220), TimeLast leads and the partner-count and id keys are left out.
				if (useAssignmentBundle)
					builder.addOrderColumn(null, "TimeLast", !sortAscending);
				builder.addOrderColumn(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !sortAscending);
				builder.addOrderColumn(null, "TimeNext", !sortAscending);
				builder.addOrderColumn(null, "TimePrev", !sortAscending);
				builder.addOrderColumn(null, "HourStartNext", sortAscending);
				builder.addOrderColumn(null, "HourStartPrev", sortAscending);
				if (!useAssignmentBundle)
				{
					builder.addOrderColumn(null, "PartnerCount1+PartnerCount2+PartnerCount3+PartnerCount4", sortAscending);
					builder.addOrderColumn(null, "_idNext", sortAscending);
					builder.addOrderColumn(null, "_idPrev", sortAscending);
				}
				break;
			// Case 12 orders by last name, then full name, ascending; the default case returns
			// early and skips resolve. Case 23 adds no keys but still goes through it.
			case 12:
				builder.setDescending(false);
				builder.resolve(context, true);
				return builder.toString();
			case 13:
				builder.addDateColumn("Birth");
				break;
			case 21:
				builder.addDateColumn("Bapt");
				break;
			case 22:
				// Students, and any list in the -2000 mode, sort on the single Frequency column;
				// Brothers and Publishers sort on their role frequencies instead.
				if (listType == ListType.Students)
					builder.addColumn("Frequency");
				else if (option == -2000)
					builder.addColumn("Frequency");
				else if (listType == ListType.Brothers)
				{
					ActivityHelper.ProfileFlags profile = new ActivityHelper.ProfileFlags(context);
					// Grouped Brothers lists add each role frequency as its own key in turn.
					// Ungrouped lists add one summed expression in which a null frequency counts
					// as 100. For example, with only midweek roles enabled and PrayersFrequency
					// null, the sum starts 100 + IfNull(ChairmanLAMMFrequency, 100) + ...
					if (isGroupingEnabled(option, groupBy))
					{
						if (profile.ptcEnabled && !profile.cbeEnabled && !profile.lmmoEnabled)
							builder.addColumn("ChairmanFrequency");
						else {
							builder.addColumn("PrayersFrequency");
							if (profile.lmmoEnabled)
							{
								builder.addColumn("ChairmanLAMMFrequency");
								builder.addColumn("TreasuresFrequency");
								builder.addColumn("GemsFrequency");
								builder.addColumn("DiscussionFrequency");
								builder.addColumn("CounselorFrequency");
								builder.addColumn("LivingFrequency");
								builder.addColumn("CongregationBSFrequency");
								builder.addColumn("ReaderBSFrequency");
							}
							if (profile.cbeEnabled || profile.ptcEnabled)
							{
								builder.addColumn("ChairmanFrequency");
								builder.addColumn("ReaderWFrequency");
							}
						}
					}
					else
					{
						String column;
						if (profile.ptcEnabled && !profile.cbeEnabled && !profile.lmmoEnabled)
							column = " IfNull(".concat("ChairmanFrequency").concat(", 100)");
						else
						{
							column = "IfNull(".concat("PrayersFrequency".concat(", 100)"));
							if (profile.lmmoEnabled)
							{
								column = column.concat("+ IfNull(").concat("ChairmanLAMMFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("TreasuresFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("GemsFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("DiscussionFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("CounselorFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("LivingFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("CongregationBSFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("ReaderBSFrequency").concat(", 100)");
							}
							if (profile.cbeEnabled || profile.ptcEnabled)
							{
								column = column.concat("+ IfNull(").concat("ChairmanFrequency").concat(", 100)")
										.concat("+ IfNull(").concat("ReaderWFrequency").concat(", 100)");
							}
						}
						builder.addColumn(column);
					}
				}
				else if (listType == ListType.Publishers)
				{
					// Publishers follow the same rule with two columns: separate keys when
					// grouped, one IfNull sum when not.
					if (isGroupingEnabled(option, groupBy))
					{
						builder.addColumn("PublicWitnessingFrequency");
						builder.addColumn("FieldServiceMeetingFrequency");
					}
					else
					{
						String column = "IfNull(".concat("PublicWitnessingFrequency".concat(", 100)")
								.concat("+ IfNull(").concat("FieldServiceMeetingFrequency").concat(", 100)"));
						builder.addColumn(column);
					}
				}
				break;
			case 23:
				break;
			default:
				builder.setNested(false);
				return builder.toString();
		}
		builder.resolve(context, false);
		return builder.toString();
	}

	/**
	 * Builds text such as "<date> (<weekday> <HourStart>) • <frequency>" from the columns named by
	 * adding the suffix. The frequency part appears only when asked for and when Frequency is not
	 * 100. The lookups use getColumnIndexOrThrow, so a missing column throws.
	 */
	private static String formatDayTime(Context context, RecordFactory.CalendarDate date, View view,
								 Cursor record, String column, boolean hour, boolean frequency)
	{
		StringBuilder text = new StringBuilder(date.format(context));
		text.append(" (");
		text.append(formatDayOfWeek(context, record, "DayOfWeek" + column));
		if (hour)
		{
			text.append(" ");
			text.append(record.getString(record.getColumnIndexOrThrow("HourStart" + column)));
		}
		text.append(")");
		if (frequency)
		{
			int freq = record.getInt(record.getColumnIndexOrThrow("Frequency"));
			if (freq != 100)
			{
				text.append(" \u2022 ");
				text.append(formatFrequency(context, freq));
			}
		}
		return text.toString();
	}

	/**
	 * Reads the weekday number from the named column and turns it into a day name through
	 * RecordFactory.getDayName.
	 */
	private static String formatDayOfWeek(Context context, Cursor cursor, String column)
	{
		int day = cursor.getInt(cursor.getColumnIndexOrThrow(column));
		return RecordFactory.getDayName(context, day);
	}

	/**
	 * Menus 13 and 21 choose the date layouts in buildAdapter, which is why updateListState
	 * rebuilds the adapter when a change crosses this test.
	 */
	private static boolean isDateSort(int sortMenu)
	{
		return ((sortMenu == 13) || (sortMenu == 21));
	}

	private boolean hasOptionBundle()
	{
		return isOptionSet(assignmentArgs);
	}

	/**
	 * A missing "Option" key reads as 0 (Bundle.getInt's default), so only a stored -220 counts.
	 */
	public static boolean isOptionSet(Bundle arguments)
	{
		if (arguments == null)
			return false;
		return (arguments.getInt("Option") == -220);
	}

	/**
	 * The loader id is not used; args must be the state bundle, since the loader constructor reads
	 * its keys without a null check.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		return new MeetingCursorLoader(context, args);
	}

	/**
	 * Shared fallback for the brother picker binders: it handles the photo, Status, and the LAST
	 * column as date plus frequency. It returns false for anything else so the adapter binds it.
	 */
	private static boolean bindCommonColumn(Context context, PhotoLoader photoLoader, boolean permissionGranted, View view, Cursor cursor, int column)
	{
		if (column == cursor.getColumnIndex("IdContact"))
			return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
		if (column == cursor.getColumnIndex("Status"))
			return bindStatus(context, view, cursor, column);
		if (column == cursor.getColumnIndex(DatabaseSession.LAST_COLUMN))
		{
			RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, "Last");
			if (date.isEmpty())
				view.setVisibility(View.GONE);
			else
			{
				view.setVisibility(View.VISIBLE);
				int frequency = cursor.getInt(cursor.getColumnIndex("Frequency"));
				String freqText = formatFrequency(context, frequency);
				((TextView) view).setText(StringUtils.joinWith(date.format(context), freqText));
			}
			return true;
		}
		return false;
	}

	/**
	 * Appends only when value is 1, as ", name" with an optional bracket: red "none" for frequency
	 * 0, percentText for other values, and nothing for 100. For example, value 1 with frequency 75
	 * gives ", <name> (percentText(75))". Callers strip the leading comma.
	 */
	private static void appendCount(Context context, StringBuilder builder, int value, int freq, int name)
	{
		if (value == 1)
		{
			builder.append(", ");
			builder.append(context.getString(name));
			if (freq == 0)
			{
				builder.append(" (");
				builder.append(AppUtils.formatColoredText(context, R.string.rating_none_full, R.color.red));
				builder.append(")");
			}
			else if (freq != 100)
			{
				builder.append(" (");
				builder.append(ActivityHelper.percentText(freq));
				builder.append(")");
			}
		}
	}

	/**
	 * For the _id column, the text is looked up in args under the row id as a string, and a bullet
	 * and the assignment label are added when an Assignment column at an index above zero holds a
	 * value. The label's date comes from args, or today when args is null. Empty text hides the
	 * view.
	 */
	private static SimpleCursorAdapter.ViewBinder createIdBinder(final Context context, final Bundle args, final PhotoLoader photoLoader, final boolean permissionGranted)
	{
		return new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("_id"))
				{
					String text = null;
					if (args != null)
						text = args.getString(String.valueOf(cursor.getLong(column)));

					int assignmentColumn = cursor.getColumnIndex("Assignment");
					if ((assignmentColumn > 0) && (!cursor.isNull(assignmentColumn)))
					{
						RecordFactory.CalendarDate date;
						if (args != null)
							date = new RecordFactory.CalendarDate(args);
						else
							date = RecordFactory.today();

						String label = ScheduleHelper.getAssignmentLabel(context, cursor, assignmentColumn, date, "");
						if (label != null)
							text = StringUtils.appendText(text, " \u2022 ".concat(label));
					}
					if (StringUtils.isEmpty(text))
					{
						view.setVisibility(View.GONE);
					}
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(text);
					}
					return true;
				}

				return bindCommonColumn(context, photoLoader, permissionGranted, view, cursor, column);
			}
		};
	}

	/**
	 * indexColumn is recomputed here so it always matches sortMenu.
	 */
	private void setSortState(int sortMenu, boolean sortAscending, int option)
	{
		// option is assigned here together with the sort fields, so every caller of setSortState
		// also changes the mode.
		this.option = option;
		this.sortMenu = sortMenu;
		this.sortAscending = sortAscending;
		indexColumn = sortColumnName();
	}

	/**
	 * Starts from the text args stores under the row id, then adds a bulleted role name for each
	 * role column equal to 1: midweek roles when "Midweek" is set and weekend roles when "Weekend"
	 * is set. The role columns are read with getColumnIndexOrThrow, so they must be in the query
	 * whenever their flag is set. A null args leaves the text empty and hides the view.
	 */
	private static SimpleCursorAdapter.ViewBinder createMidweekBinder(final Context context, final Bundle args, final PhotoLoader photoLoader, final boolean permissionGranted)
	{
		return new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("_id"))
				{
					String text = null;
					if (args != null)
					{
						text = args.getString(String.valueOf(cursor.getLong(column)));
						if (args.getBoolean("Midweek"))
						{
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idChairmanLAMM")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_chairman)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idTreasures")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_treasures)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idGems")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.column_gems)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCounselor1")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_counselor_one)));
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCounselor2")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_counselor_two)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving1")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_living_one)));
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving2")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_living_two)));
							if (cursor.getInt(cursor.getColumnIndexOrThrow("idLiving3")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_living_three)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idCongregationBS")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.column_congregationBS)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idReaderBS")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_reader_bible)));
						}
						if (args.getBoolean("Weekend"))
						{
							if (cursor.getInt(cursor.getColumnIndexOrThrow("Chairman")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.task_chairman_talk)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idStudent")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.label_h_lecture)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idSymposium")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.label_symposium_short)));

							if (cursor.getInt(cursor.getColumnIndexOrThrow("idReader")) == 1)
								text = StringUtils.appendText(text, " \u2022 ".concat(context.getString(R.string.column_reader)));
						}
					}

					if (StringUtils.isEmpty(text))
					{
						view.setVisibility(View.GONE);
					}
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(text);
					}
					return true;
				}
				return bindCommonColumn(context, photoLoader, permissionGranted, view, cursor, column);
			}
		};
	}

	/**
	 * Adds one line only when the flag column is 1, with a line break before every line after the
	 * first and an orange label. A null frequency column, or a frequency of 100, adds no bracket;
	 * 0 adds a red "none" and other values add percentText.
	 */
	private static void appendRoleLine(Context context, StringBuilder info, Cursor cursor, int column,
					  String freqColumn, int resId)
	{
		if (cursor.getInt(column) == 1)
		{
			if (info.length() > 0)
				info.append("<br></br>");
			info.append(AppUtils.wrapInColorTag(context, context.getString(resId), R.color.dark_orange));

			if (freqColumn != null)
			{
				int freqIndex = cursor.getColumnIndexOrThrow(freqColumn);
				if (!cursor.isNull(freqIndex))
				{
					int frequency = cursor.getInt(freqIndex);
					if (frequency == 0)
					{
						info.append(" (");
						info.append(AppUtils.formatColoredText(context, R.string.rating_none_full, R.color.red));
						info.append(")");
					}
					else if (frequency != 100)
					{
						info.append(" (");
						info.append(ActivityHelper.percentText(frequency));
						info.append(")");
					}
				}
			}
		}
	}

	/**
	 * Binds publisher rows for a scheduled date stored in args. LAST shows day, hour and
	 * frequency. PREV is hidden when empty or on the same date as LAST. NEXT shows day and hour.
	 * Dates within 3 days of the args date, in either direction, use the active colour.
	 */
	private static SimpleCursorAdapter.ViewBinder createPublisherBinder(final Context context, final Bundle args, final PhotoLoader photoLoader,
												   final boolean permissionGranted)
	{
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("IdContact"))
					return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
				else if (column == cursor.getColumnIndex("Status"))
					return bindStatus(context, view, cursor, column);
				else if (column == cursor.getColumnIndex(DatabaseSession.LAST_COLUMN))
				{
					RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, "Last");
					if (date.isEmpty())
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatDayTime(context, date, view, cursor, "Last", true, true));
					}
					return true;
				}
				else if (column == cursor.getColumnIndex(DatabaseSession.PREV_COLUMN))
				{
					RecordFactory.CalendarDate previous = new RecordFactory.CalendarDate(cursor, "Prev");
					RecordFactory.CalendarDate last = new RecordFactory.CalendarDate(cursor, "Last");
					// The previous date shows its frequency only when there is no LAST date, and
					// then it is coloured orange instead of blue unless it is within 3 days. For
					// example, a previous date 2 days from the args date gives |2| ≤ 3 and the
					// active colour.
					if ((previous.isEmpty()) || previous.isSameDate(last))
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						TextView text = ((TextView) view);
						text.setText(formatDayTime(context, previous, view, cursor, "Prev", true, last.isEmpty()));
						if (Math.abs(previous.dayDifference(new RecordFactory.CalendarDate(args))) <= 3)
							text.setTextColor(AppUtils.getColorCompat(context, R.color.color_active));
						else if (last.isEmpty())
							text.setTextColor(AppUtils.getColorCompat(context, R.color.dark_orange));
						else
							text.setTextColor(AppUtils.getColorCompat(context, R.color.blue));
					}
					return true;
				}
				else if (column == cursor.getColumnIndex(DatabaseSession.NEXT_COLUMN))
				{
					RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, "Next");
					if (date.isEmpty())
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						TextView text = ((TextView) view);
						text.setText(formatDayTime(context, date, view, cursor, "Next", true, false));
						if (Math.abs(new RecordFactory.CalendarDate(args).dayDifference(date)) <= 3)
							text.setTextColor(AppUtils.getColorCompat(context, R.color.color_active));
						else
							text.setTextColor(AppUtils.getColorCompat(context, R.color.blue));
					}
					return true;
				}

				return false;
			}
		};
	}

	/**
	 * Looks the flag column up by name, which throws if the cursor lacks it, and then adds the
	 * line as appendRoleLine does.
	 */
	private static void appendRoleByName(Context context, StringBuilder info, Cursor cursor, String column,
											String freqColumn, int resId)
	{
		appendRoleLine(context, info, cursor,
				cursor.getColumnIndexOrThrow(column), freqColumn, resId);
	}

	/**
	 * Binds the material assignment rows: previous and next dates with day and hour (frequency
	 * only on the previous one), a Transport view shown only when its flag is 1, and a partner
	 * list.
	 */
	private static SimpleCursorAdapter.ViewBinder createPrevNextBinder(final Context context, final Bundle args, final PhotoLoader photoLoader, final boolean permissionGranted)
	{
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("IdContact"))
					return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
				else if (column == cursor.getColumnIndex("Status"))
					return bindStatus(context, view, cursor, column);
				else if (column == cursor.getColumnIndex(DatabaseSession.PREV_COLUMN))
				{
					RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, "Prev");
					if (date.isEmpty())
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatDayTime(context, date, view, cursor, "Prev", true, true));
					}
					return true;
				}
				else if (column == cursor.getColumnIndex(DatabaseSession.NEXT_COLUMN))
				{
					RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(cursor, "Next");
					if (date.isEmpty())
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(formatDayTime(context, date, view, cursor, "Next", true, false));
					}
					return true;
				}
				else if (column == cursor.getColumnIndex("Transport"))
				{
					if (cursor.getInt(column) == 1)
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.GONE);
					return true;
				}
				else if (column == cursor.getColumnIndex("PartnerName1"))
				{
					StringBuilder info = new StringBuilder();
					// four partners, each as a name column followed by a count column
					for (int partner = 0; partner < 4; partner++)
					{
						int nameColumn = partner * 2 + column;
						if (!cursor.isNull(nameColumn))
						{
							if (info.length() > 0)
								info.append("\n");
							info.append(context.getString(R.string.keyword_partner));
							info.append(" ");
							info.append(cursor.getString(nameColumn));
							info.append(context.getString(R.string.keyword_and));
							info.append(" ");
							info.append(cursor.getInt(nameColumn + 1));
						}
					}
					if (info.length() == 0)
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(info.toString());
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Binds student and brother assignment rows: Prev, Next and Recent through bindAssignment, the
	 * assistant count as a plural string, and the roles held by the row's contact.
	 */
	private static SimpleCursorAdapter.ViewBinder createAssignmentBinder(final Context context, final PhotoLoader photoLoader, final boolean permissionGranted)
	{
		return new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column)
			{
				if (column == cursor.getColumnIndex("IdContact"))
					return bindContactPhoto(photoLoader, permissionGranted, view, cursor, column);
				else if (column == cursor.getColumnIndex("AssignmentPrev"))
					return bindAssignment(context, view, cursor, column, "Prev");
				else if (column == cursor.getColumnIndex("AssignmentNext"))
					return bindAssignment(context, view, cursor, column, "Next");
				else if (column == cursor.getColumnIndex("AssignmentRecent"))
					return bindAssignment(context, view, cursor, column, "Recent");
				else if (column == cursor.getColumnIndex("AssignmentAssistant"))
				{
					int count = cursor.getInt(column);
					if (count == 0)
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(context.getResources().getQuantityString(
								R.plurals.roles_assistant, count, count));
					}
					return true;
				}
				else if (column == cursor.getColumnIndex("idChairmanLAMM"))
				{
					// A role is listed when its id column equals the row's _id; the two counselor
					// columns and the three living columns each give a single label. For example,
					// _id 7 with idGems 7 and idLiving2 7 gives " • <gems>, <living>".
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					StringBuilder text = new StringBuilder();
					if (cursor.getLong(column) == id)
					{
						text.append(", ");
						text.append(context.getString(R.string.status_prof_chairman));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idTreasures")) == id)
					{
						text.append(", ");
						text.append(context.getString(R.string.task_treasures));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idGems")) == id)
					{
						text.append(", ");
						text.append(context.getString(R.string.column_gems));
					}
					if ((cursor.getLong(cursor.getColumnIndexOrThrow("idCounselor1")) == id) ||
						(cursor.getLong(cursor.getColumnIndexOrThrow("idCounselor2")) == id))
					{
						text.append(", ");
						text.append(context.getString(R.string.schedule_counselor_rating));
					}
					if ((cursor.getLong(cursor.getColumnIndexOrThrow("idLiving1")) == id) ||
						(cursor.getLong(cursor.getColumnIndexOrThrow("idLiving2")) == id) ||
						(cursor.getLong(cursor.getColumnIndexOrThrow("idLiving3")) == id))
					{
						text.append(", ");
						text.append(context.getString(R.string.column_living));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idCongregationBS")) == id)
					{
						text.append(", ");
						text.append(context.getString(R.string.keyword_congregation_bs));
					}
					if (cursor.getLong(cursor.getColumnIndexOrThrow("idReaderBS")) == id)
					{
						text.append(", ");
						text.append(context.getString(R.string.task_reader_bible));
					}
					if (text.length() == 0)
						view.setVisibility(View.GONE);
					else
					{
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(" \u2022 " + text.substring(2));
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Same as isGroupingActive with list mode off, so multi-selection does not affect this test.
	 */
	public static boolean isGroupingEnabled(int option, boolean groupBy)
	{
		return isGroupingActive(option, groupBy, false);
	}

	@Override
	public void saveExtraState(Bundle outState)
	{
		outState.putInt("IdMenuSort", sortMenu);
		outState.putBoolean("sortASC", sortAscending);
		outState.putBoolean("GroupBy", groupBy);
		outState.putInt(ItemKey, option);
		outState.putLong("idFamily", familyId);
		outState.putString("FamilyName", familyName);
		outState.putBoolean(FilerParentKey, filerParent);
		outState.putBoolean(EditingModeKey, editingMode);
		outState.putInt(ListModeKey, listType.getCode());
		// For Publishers outside the -220 option with multi-selection on, the checked ids are
		// saved into assignmentArgs and copied to ListIds, which onActivityCreated restores later.
		// Because assignmentArgs is stored below, the saved bundle carries them.
		if ((listType == ListType.Publishers) && (!isOptionSet(assignmentArgs)))
		{
			if ((assignmentArgs != null) && multiSelection)
			{
				saveCheckedIds(assignmentArgs);
				assignmentArgs.putLongArray("ListIds", assignmentArgs.getLongArray("idsChecked"));
			}
		}
		outState.putBundle("Assignment", assignmentArgs);
		// The built ORDER BY text is stored under KEY_SORT, where MeetingCursorLoader reads it.
		outState.putString(KEY_SORT, buildSortQuery());
	}

	/**
	 * searchText must be non-null, since equals is called on it; the list reloads only when the
	 * text changes.
	 */
	public void setFilterText(String text)
	{
		if (!searchText.equals(text))
		{
			searchText = text;
			reloadList();
		}
	}

	/**
	 * Returns the row ids, not the addresses, of checked rows whose Email is non-null, joined with
	 * commas. Checked rows without an address are unchecked and their names are listed in one
	 * error message. For example, checked ids 3 and 8 with email and 5 without give "3,8", uncheck
	 * 5 and report its name. Positions whose item is not a Cursor are skipped, and column indexes
	 * are looked up once from the first checked row.
	 */
	public String getSelectedEmails()
	{
		int emailColumn = -1;
		int idColumn = -1;
		int nameColumn = -1;
		int i;
		StringBuilder list = new StringBuilder();
		StringBuilder inactive = new StringBuilder();
		for (i = 0; i < listView.getCount(); i++)
		{
			if (!listView.isItemChecked(i))
				continue;
			Object object = listView.getItemAtPosition(i);
			if (!(object instanceof Cursor))
				continue;
			Cursor item = (Cursor) object;
			if (emailColumn == -1)
				emailColumn = item.getColumnIndexOrThrow("Email");
			if (idColumn == -1)
				idColumn = item.getColumnIndexOrThrow("_id");
			if (nameColumn == -1)
				nameColumn = item.getColumnIndexOrThrow("FullName");
			if (!item.isNull(emailColumn))
			{
				list.append(",");
				list.append(item.getLong(idColumn));
			}
			else
			{
				inactive.append(", ");
				inactive.append(item.getString(nameColumn));
				// uncheck contacts without e-mail
				updateCheckedItem(item.getLong(idColumn), i, false);
			}
		}
		if (inactive.length() > 0)
			ErrorHandler.showError(context, StringUtils.getFormatted(context, R.string.error_email_missing, inactive.substring(2)));

		if (list.length() > 0)
			return list.substring(1);
		return "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The caller's ids are read first: the state saved while the views are set up rewrites
		// ListIds with the rows checked so far.
		long[] ids = (assignmentArgs != null) ? assignmentArgs.getLongArray("ListIds") : null;
		super.onActivityCreated(savedInstanceState);
		restoreCheckedIdsFrom(ids);
	}

	/**
	 * Runs the query off the main thread using only values copied from the args bundle, so it
	 * holds no reference to the fragment's fields. The keys are the ones saveExtraState writes,
	 * and an unknown list code falls back to Students.
	 */
	public static final class MeetingCursorLoader extends CursorLoader
	{
		private final Context context;
		private final String sortOrder;
		private final String searchText;
		private final long idGroup;
		private final int option;
		private final long familyId;
		private final boolean filerParent;
		private final boolean editingMode;
		private boolean groupBy;
		private final ListType listType;
		private final Bundle assignmentArgs;

		public MeetingCursorLoader(Context context, Bundle args)
		{
			super(context);
			this.context = context;
			sortOrder = args.getString(CursorListFragment.KEY_SORT);
			searchText = args.getString(CursorListFragment.KEY_SEARCH);
			idGroup = args.getLong(CursorListFragment.KEY_ID_GROUP);
			option = args.getInt(ItemKey);
			familyId = args.getLong("idFamily");
			filerParent = args.getBoolean(FilerParentKey);
			editingMode = args.getBoolean(EditingModeKey);
			groupBy = args.getBoolean("GroupBy");
			listType = ListType.fromCode(args.getInt(ListModeKey));
			assignmentArgs = args.getBundle("Assignment");
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor;
			DatabaseSession database = new DatabaseSession(context, true);
			try
			{
				database.open();
				// A family id takes precedence over the list type; otherwise each type has its own
				// query, with Students as the final case.
				if (familyId != 0)
					cursor = database.queryFamily(sortOrder, searchText, idGroup, option, groupBy, familyId, filerParent, editingMode);
				else if (listType == ListType.Brothers)
					cursor = database.queryBrotherAssignments(sortOrder, searchText, idGroup, option, groupBy, assignmentArgs);
				else if (listType == ListType.Publishers)
					cursor = database.queryPublisherAssignments(sortOrder, searchText, idGroup, option, groupBy, assignmentArgs);
				else if (listType == ListType.Assignments)
					cursor = database.queryAssignments(sortOrder, searchText, idGroup, option, groupBy, assignmentArgs);
				else
					cursor = database.queryStudentAssignments(sortOrder, searchText, idGroup, option, groupBy, assignmentArgs);
				if (cursor == null)
					return null;
				// Grouped cursors are wrapped in HeaderAwareCursor for the section headers.
				// Otherwise getCount makes the cursor run its query here on the background thread,
				// as CursorLoader itself does.
				if (isGroupingEnabled(option, groupBy))
					cursor = new CursorListFragment.HeaderAwareCursor(cursor);
				else
					cursor.getCount();
			}
			finally
			{
				database.close();
			}
			return cursor;
		}
	}

	/**
	 * The two sort options export_sort_default and export_sort_family_view use the import
	 * runnable, and every other option goes to ThreadRunnable. The CharSequence arguments are cast
	 * to String, so they must be Strings or null.
	 */
	public void startImportThread(ExportManager.ExportAction exportAction, int option, CharSequence sort, CharSequence filter, CharSequence guest, String title)
	{
		Thread thread;
		if ((option == R.id.export_sort_default) || (option == R.id.export_sort_family_view))
		{
			thread = new Thread(makeImportRunnable(exportAction, option, getActivity(), (String) sort, (String) filter, title));
		}
		else
		{
			thread = new Thread(makeThreadRunnable(exportAction, option, getActivity(), (String) sort, (String) filter, (String) guest, title));
		}

		thread.start();
	}

	public void startExportThread(ExportManager.ExportAction export)
	{
		FragmentActivity activity = getActivity();
		// The sort query is built on the calling thread from the current state before the worker
		// starts.
		Thread thread = new Thread(makeExportRunnable(export, activity, buildSortQuery()));
		thread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fastScroll = true;
		contactPhotoLoader = new PhotoLoader(context);
		// The empty-list message changes only if assignmentArgs was set before onCreate, such as
		// by a show method called earlier.
		if (assignmentArgs != null)
			emptyResId = R.string.msg_no_assignment;
	}

	public void reloadList()
	{
		loadCursor(false, buildStateBundle());
	}

	/**
	 * Compares old and new values before assigning them, because the order matters. A rebuild is
	 * needed when grouping switches on or off, when a change crosses between date and non-date
	 * sorts, or when the -2000 mode is entered or left, since each changes the layout or column
	 * set. For example, moving sortMenu from 11 to 13 sets reloadNeeded.
	 */
	public void updateListState(long idGroup, int sortMenu, boolean sortAscending, int option, boolean grouping)
	{
		if (isGroupingEnabled(this.option, groupBy) != isGroupingEnabled(option, grouping))
			reloadNeeded = true;
		else if (isDateSort(this.sortMenu) != isDateSort(sortMenu))
			reloadNeeded = true;
		else if ((this.option == -2000) != (option == -2000))
			reloadNeeded = true;

		this.idGroup = idGroup;
		groupBy = grouping;
		setSortState(sortMenu, sortAscending, option);

		// Without a context only the fields change, and reloadNeeded stays set. With one, the old
		// adapter is unbound first, the cursor is reloaded, and then a new adapter is built.
		if (isContextAvailable())
		{
			if (reloadNeeded)
				bindAdapter(null);
			reloadList();
			if (reloadNeeded)
				reloadAdapter();
		}
	}

	/**
	 * This and the other update methods change one setting and pass the rest unchanged to
	 * updateListState.
	 */
	public void updateListId(long idGroup)
	{
		updateListState(idGroup, sortMenu, sortAscending, option, groupBy);
	}

	/**
	 * Sets every state field and always resets listType to Students; showAssignments, showBrothers
	 * and showPublishers override the type afterwards. listMode becomes the base class's
	 * multiSelection.
	 */
	public void setFamilyArgs(long idGroup, int sortMenu, boolean sortAscending, int option, boolean groupBy, boolean listMode, long familyId,
								  String familyName, boolean filerParent, boolean editingMode, Bundle arguments)
	{
		setSortState(sortMenu, sortAscending, option);
		this.idGroup = idGroup;
		this.groupBy = groupBy;
		this.multiSelection = listMode;
		this.familyId = familyId;
		this.familyName = familyName;
		this.filerParent = filerParent;
		this.editingMode = editingMode;
		assignmentArgs = arguments;
		listType = ListType.Students;
	}

	public void updateGroupBy(boolean groupBy)
	{
		updateListState(idGroup, sortMenu, sortAscending, option, groupBy);
	}

	public void showFamily(long familyId, String familyName, boolean filerParent, boolean editingMode)
	{
		// The family view uses fixed settings: idGroup -2, sortMenu 23 ascending, option 0, no
		// grouping, no list mode and no extra arguments.
		setFamilyArgs(-2, 23, true, 0, false, false,
				familyId, familyName, filerParent, editingMode, null);
	}

	public void updateSortOption(int option)
	{
		updateListState(idGroup, sortMenu, sortAscending, option, groupBy);
	}

	public void showAssignments(long idGroup, int sortMenu, boolean sortAscending, int option, boolean groupBy, Bundle arguments)
	{
		// Assignments always open in list mode, which also turns grouping off through
		// isGroupingActive.
		setFamilyArgs(idGroup, sortMenu, sortAscending, option, groupBy, true, 0, null, false, false, arguments);
		listType = ListType.Assignments;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		contactPhotoLoader.release();
	}

	public void updateSortOrder(int sortOrder, boolean sortASC)
	{
		updateListState(idGroup, sortOrder, sortASC, option, groupBy);
	}

	public void showBrothers(long idGroup, int sortMenu, boolean sortAscending, int option, boolean groupBy, boolean listMode, Bundle arguments)
	{
		setFamilyArgs(idGroup, sortMenu, sortAscending, option, groupBy, listMode, 0, null, false, false, arguments);
		listType = ListType.Brothers;
	}

	public void reloadAdapter()
	{
		// The photo loader is released before the new adapter is bound, and the flag is cleared
		// once the rebuild is done.
		contactPhotoLoader.release();
		bindAdapter(listAdapter = createAdapter());
		reloadNeeded = false;
	}

	public void showPublishers(long idGroup, int sortMenu, boolean sortAscending, int option, boolean groupBy, boolean listMode, Bundle arguments)
	{
		setFamilyArgs(idGroup, sortMenu, sortAscending, option, groupBy, listMode, 0, null, false, false, arguments);
		listType = ListType.Publishers;
	}

	/**
	 * Reads back the keys saveExtraState wrote; KEY_SORT is not read here, since buildSortQuery
	 * rebuilds it from these fields. A missing list code reads as 0 and so as Students.
	 */
	@Override
	public void restoreExtraState(Bundle savedInstanceState)
	{
		sortMenu = savedInstanceState.getInt("IdMenuSort");
		sortAscending = savedInstanceState.getBoolean("sortASC");
		groupBy = savedInstanceState.getBoolean("GroupBy");
		option = savedInstanceState.getInt(ItemKey);
		familyId = savedInstanceState.getLong("idFamily");
		familyName = savedInstanceState.getString("FamilyName");
		filerParent = savedInstanceState.getBoolean(FilerParentKey);
		editingMode = savedInstanceState.getBoolean(EditingModeKey);
		listType = ListType.fromCode(savedInstanceState.getInt(ListModeKey));
		assignmentArgs = savedInstanceState.getBundle("Assignment");
	}

	@Override
	public void onViewsReady()
	{
		// The family header appears only for a family list that is not in filerParent mode.
		// Otherwise a "ShowHeader" flag in the arguments shows a date header, using the args date
		// or today when it is empty.
		if ((familyId != 0) && (!filerParent))
		{
			if (hasHeaderText())
				setHeaderMessage(true, StringUtils.getFormatted(context, R.string.msg_family_view, familyName));
		}
		else if ((assignmentArgs != null) && (assignmentArgs.getBoolean("ShowHeader", false)))
		{
			if (hasHeaderText())
			{
				RecordFactory.CalendarDate date = new RecordFactory.CalendarDate(assignmentArgs);
				if (date.isEmpty())
					date = RecordFactory.today();
				StringBuilder msg = new StringBuilder(date.format(context));
				// Publisher headers add the weekday and, only when there is no HourEnd key, a
				// non-empty HourStart.
				if (listType == ListType.Publishers)
				{
					msg.append(" (");
					msg.append(RecordFactory.getDayName(context, date.getWeekday()));
					if (!assignmentArgs.containsKey("HourEnd"))
					{
						String hour = assignmentArgs.getString("HourStart");
						if (!StringUtils.isEmpty(hour))
						{
							msg.append(" ");
							msg.append(hour);
						}
					}
					msg.append(")");
				}
				String text;
				// The header's second part is chosen in this order: the assistant text (with the
				// student's name when idStudent is present), the assignment summary, the Hint
				// string, or nothing.
				if (hasAssistantOption())
				{
					if (assignmentArgs.containsKey("idStudent"))
						text = context.getString(R.string.assistant_template,
								assignmentArgs.getString("StudentName"));
					else
						text = context.getString(R.string.column_assistant);
				}
				else if (assignmentArgs.containsKey("Assignment"))
					text = ScheduleHelper.getAssignmentSummary(context, assignmentArgs.getInt("Assignment"), date);
				else if (assignmentArgs.containsKey("Hint"))
					text = assignmentArgs.getString("Hint");
				else
					text = null;
				setHeaderMessage(true, StringUtils.joinWith(msg.toString(), text));
			}
		}
		// The adapter is built from the current state before the loader starts, so the first
		// cursor has views to bind.
		bindAdapter(listAdapter = createAdapter());
		initLoaderOnce(buildStateBundle());
	}

	/**
	 * Turns on single-choice mode whatever value is passed; only the header setting follows value.
	 */
	public void setHasOptions(boolean value)
	{
		showHeader = value;
		singleChoice = true;
	}

	/**
	 * True when setHasOptions turned the header on; the header view is then created if needed.
	 */
	private boolean hasHeaderText()
	{
		if (showHeader)
			ensureDefaultHeader();
		return showHeader;
	}

	/**
	 * Codes are stored in state bundles and loader arguments, so each code must stay tied to its
	 * type. fromCode returns Students for any unknown code, for example 7.
	 */
	public enum ListType
	{
		Students(0),
		Publishers(1),
		Brothers(2),
		Assignments(3);

		private final int code;

		ListType(int code)
		{
			this.code = code;
		}

		public static ListType fromCode(int code)
		{
			for (ListType type : values())
				if (type.getCode() == code)
					return type;
			return Students;
		}

		public int getCode()
		{
			return code;
		}
	}
}
