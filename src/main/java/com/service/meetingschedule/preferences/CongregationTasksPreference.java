package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import util.ErrorHandler;

/**
 * The congregation tasks (attendants and the like), kept in the default shared preferences:
 * "PrefCongregationTasks" (String, default none) a JSON array of tasks, each
 * {"id": long, "name": String, "participants": int, "serviceGroups": boolean, "enabled": boolean};
 * "PrefTasksScheduleWeekly" (boolean, default true) assigns the tasks once a week rather than
 * once a meeting. The screen's item "PrefCongregationTasks" lists the tasks to add, change or delete.
 */
public class CongregationTasksPreference extends PreferenceBase {
	public static final String KEY_TASKS = "PrefCongregationTasks";
	public static final String KEY_SCHEDULE_WEEKLY = "PrefTasksScheduleWeekly";
	private final Preference tasksPreference;

	public CongregationTasksPreference(PreferenceFragment fragment) {
		super(fragment);
		tasksPreference = findPreference(KEY_TASKS);
		tasksPreference.setSummary(TextUtils.join(", ", getTasks(mContext, false)));
		tasksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTasks();
				return true;
			}
		});
	}

	/** The tasks, and "add" after them: a tap opens the task's form. */
	private void showTasks() {
		final List<Task> tasks = getTasks(mContext, false);
		String[] items = new String[tasks.size() + 1];
		for (int i = 0; i < tasks.size(); i++) {
			items[i] = tasks.get(i).name;
		}
		items[tasks.size()] = mContext.getString(R.string.task_add);
		new AlertDialog.Builder(mActivity).setTitle(R.string.text_congregation_tasks)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editTask(tasks, which);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/** The form of task index of tasks (a new one at the end), saved with OK and deleted with Delete. */
	private void editTask(final List<Task> tasks, final int index) {
		View form = mActivity.getLayoutInflater().inflate(R.layout.dialog_task, null);
		final EditText name = form.findViewById(R.id.task_name);
		final EditText participants = form.findViewById(R.id.task_participants);
		final CheckBox serviceGroups = form.findViewById(R.id.task_service_groups);
		final CheckBox enabled = form.findViewById(R.id.task_enabled);
		long newId = 1;
		for (Task task : tasks) {
			newId = Math.max(newId, task.id + 1);
		}
		final long id = index < tasks.size() ? tasks.get(index).id : newId;
		if (index < tasks.size()) {
			Task task = tasks.get(index);
			name.setText(task.name);
			participants.setText(String.valueOf(task.participants));
			serviceGroups.setChecked(task.serviceGroups);
			enabled.setChecked(task.enabled);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.text_congregation_tasks).setView(form)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (name.getText().toString().trim().length() == 0) {
							ErrorHandler.showMessage(mActivity, R.string.msg_name_empty);
							return;
						}
						Task task = new Task(id, name.getText().toString().trim(),
								Math.max(1, AppUtils.parseIntOrZero(participants.getText().toString())),
								serviceGroups.isChecked(), enabled.isChecked());
						if (index < tasks.size()) {
							tasks.set(index, task);
						} else {
							tasks.add(task);
						}
						saveTasks(tasks);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (index < tasks.size()) {
			builder.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tasks.remove(index);
					saveTasks(tasks);
				}
			});
		}
		builder.show();
	}

	private void saveTasks(List<Task> tasks) {
		JSONArray array = new JSONArray();
		try {
			for (Task task : tasks) {
				array.put(new JSONObject().put("id", task.id).put("name", task.name).put("participants", task.participants)
						.put("serviceGroups", task.serviceGroups).put("enabled", task.enabled));
			}
		}
		catch (JSONException ex) {
			ErrorHandler.logException(ex, mContext);
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(KEY_TASKS, array.toString()).apply();
		tasksPreference.setSummary(TextUtils.join(", ", tasks));
	}

	/** One task: how many take part each time, and whether a service group takes it. */
	public static class Task {
		public final long id;
		public final String name;
		public final int participants;
		public final boolean serviceGroups;
		public final boolean enabled;

		public Task(long id, String name, int participants, boolean serviceGroups, boolean enabled) {
			this.id = id;
			this.name = name;
			this.participants = participants;
			this.serviceGroups = serviceGroups;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static boolean isTasksScheduleWeekly(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SCHEDULE_WEEKLY, true);
	}

	/** The tasks in their saved order; with enabledOnly, the tasks switched off are left out. */
	public static List<Task> getTasks(Context context, boolean enabledOnly) {
		List<Task> tasks = new ArrayList<Task>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY_TASKS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Task task = new Task(item.getLong("id"), item.optString("name"), item.optInt("participants", 1),
						item.optBoolean("serviceGroups"), item.optBoolean("enabled", true));
				if (task.enabled || !enabledOnly) tasks.add(task);
			}
		}
		catch (JSONException ex) {
			ErrorHandler.logException(ex, context);
		}
		return tasks;
	}
}
