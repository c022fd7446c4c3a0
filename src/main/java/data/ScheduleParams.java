package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of AssignmentState entries for a dialog or a menu: items show their title, header entries
 * show theirs in bold and cannot be picked.
 */
public class ScheduleParams extends BaseAdapter {
    private final Context context;
    private final List items;

    public ScheduleParams(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((AssignmentState) items.get(position)).getId();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !((AssignmentState) items.get(position)).header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        AssignmentState item = (AssignmentState) items.get(position);
        view.setText(item.getTitle());
        view.setTypeface(null, item.header ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * One entry of a group of choices (a drawer filter, a menu choice): its id and title. A state
     * read from preferences is kept within the ids given to setIds.
     */
    public static class AssignmentState {
        /** The preference key of the two-argument preference constructor and of load(). */
        public static final String KEY_DEFAULT = "Hall";
        private static final String KEY_ID = "StateId";
        private static final String KEY_TITLE = "StateTitle";

        private int id;
        private String title;
        private String description;
        private boolean header;
        private String key;
        private int defaultId;
        private String defaultTitle;

        public AssignmentState(int id, String title) {
            this(id, title, null);
        }

        public AssignmentState(int id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.defaultId = id;
            this.defaultTitle = title;
        }

        /**
         * A header entry: a title that cannot be picked.
         */
        public AssignmentState(String headerTitle) {
            this(0, headerTitle);
            this.header = true;
        }

        /**
         * The state saved under key, or defaultState when none was saved.
         */
        public AssignmentState(SharedPreferences preferences, String key, AssignmentState defaultState) {
            this(defaultState.id, defaultState.title, defaultState.description);
            this.key = key;
            read(preferences);
        }

        public AssignmentState(SharedPreferences preferences, AssignmentState defaultState) {
            this(preferences, KEY_DEFAULT, defaultState);
        }

        /**
         * Reads what saveTo(Bundle) wrote; id 0 and no title when absent.
         */
        public AssignmentState(Bundle bundle) {
            this(bundle.getInt(KEY_ID, 0), bundle.getString(KEY_TITLE));
        }

        private void read(SharedPreferences preferences) {
            id = preferences.getInt(key, id);
            title = preferences.getString(key + "Title", title);
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The ids this state may take. A state outside them goes back to its default (or to the
         * first id when the default is not among them).
         */
        public void setIds(int... ids) {
            for (int allowed : ids) {
                if (allowed == id) {
                    return;
                }
            }
            boolean defaultAllowed = false;
            for (int allowed : ids) {
                defaultAllowed |= allowed == defaultId;
            }
            id = defaultAllowed || ids.length == 0 ? defaultId : ids[0];
            title = defaultTitle;
        }

        /**
         * Stores the id and title under key (and key + "Title").
         */
        public void save(SharedPreferences preferences, String key) {
            this.key = key;
            preferences.edit().putInt(key, id).putString(key + "Title", title).apply();
        }

        /**
         * Reads the state stored under this state's key (KEY_DEFAULT when it has none); keeps the
         * current one when nothing is stored.
         */
        public void load(SharedPreferences preferences) {
            if (key == null) {
                key = KEY_DEFAULT;
            }
            read(preferences);
        }

        public void saveTo(Bundle bundle) {
            bundle.putInt(KEY_ID, id);
            bundle.putString(KEY_TITLE, title);
        }

        public void addToIntent(Intent intent) {
            intent.putExtra(KEY_ID, id);
            intent.putExtra(KEY_TITLE, title);
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
