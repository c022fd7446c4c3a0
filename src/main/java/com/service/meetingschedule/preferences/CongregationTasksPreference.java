package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
 * once a meeting.
 */
public class CongregationTasksPreference {
	public static final String KEY_TASKS = "PrefCongregationTasks";
	public static final String KEY_SCHEDULE_WEEKLY = "PrefTasksScheduleWeekly";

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
