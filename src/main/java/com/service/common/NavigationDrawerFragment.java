package com.service.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import data.ScheduleParams;

/**
 * The navigation drawer of the main screen: a list of entries (filters, favourites and actions),
 * each an AssignmentState. An entry with id 0 is a section title, or a divider when its title is
 * empty. A tap checks the entry, closes the drawer and hands the entry to the NavigationListener,
 * which unchecks what it replaces. Positions are indexes into the entries as set up, whether or
 * not an entry is shown.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationListener {
        void onDrawerItemSelected(ScheduleParams.AssignmentState item);
    }

    private static final String STATE_CHECKED_IDS = "NavigationCheckedIds";

    private static class Entry {
        final ScheduleParams.AssignmentState item;
        boolean checked;
        boolean active = true;

        Entry(ScheduleParams.AssignmentState item) {
            this.item = item;
        }

        long getId() {
            return item.getId();
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<Integer> shown = new ArrayList<>();
    private final Set<Long> hiddenIds = new HashSet<>();
    private NavigationListener listener;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ListView listView;
    private Bundle savedState;
    private boolean savedStateApplied = false;
    private int selectedPosition = -1;
    private int headerEnd = 0;
    private boolean dataReady = false;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(shown.get(position)).item;
        }

        @Override
        public long getItemId(int position) {
            return entries.get(shown.get(position)).getId();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return entries.get(shown.get(position)).getId() != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = shown.get(position);
            Entry entry = entries.get(index);
            TextView view = new TextView(parent.getContext());
            String title = entry.item.getTitle();
            int padding = dp(parent.getContext(), 16);
            if (entry.getId() == 0 && (title == null || title.length() == 0)) {
                // divider between sections
                view.setHeight(dp(parent.getContext(), 1));
                view.setBackgroundColor(0x1F000000);
                return view;
            }
            view.setText(title);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            if (entry.getId() == 0) {
                view.setTypeface(null, Typeface.BOLD);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            } else {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                view.setActivated(entry.checked);
                if (entry.checked) {
                    view.setBackgroundColor(0x22000000);
                }
            }
            // the header entries wait for the data before they show at full strength
            view.setAlpha(index < headerEnd && !dataReady ? 0.5f : 1f);
            return view;
        }
    };

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationListener) {
            listener = (NavigationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CHECKED_IDS)) {
            savedState = savedInstanceState;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setBackgroundColor(0xFFFFFFFF);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(shown.get(position));
            }
        });
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray(STATE_CHECKED_IDS, getCheckedIds());
    }

    private void onEntryClicked(int position) {
        Entry entry = entries.get(position);
        selectedPosition = position;
        entry.checked = true;
        refresh();
        closeDrawerIfOpen();
        if (listener != null) {
            listener.onDrawerItemSelected(entry.item);
        }
    }

    /**
     * Takes the entries to show and the drawer they live in. Checks saved with the instance state
     * are put back on the new entries.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, List entries) {
        this.drawerLayout = drawerLayout;
        // the drawer is the child of the DrawerLayout that holds this fragment's view
        View view = getActivity() != null ? getActivity().findViewById(fragmentId) : null;
        while (view != null && view.getParent() != drawerLayout) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        this.drawerView = view;
        this.entries.clear();
        for (Object item : entries) {
            this.entries.add(new Entry((ScheduleParams.AssignmentState) item));
        }
        if (savedState != null) {
            savedStateApplied = true;
            long[] ids = savedState.getLongArray(STATE_CHECKED_IDS);
            if (ids != null) {
                for (long id : ids) {
                    selectItem(id, true);
                }
            }
        }
        refresh();
    }

    /** The saved instance state the drawer was restored from, or null on a fresh start. */
    public Bundle getSavedState() {
        return savedState;
    }

    public void clearItems() {
        if (savedStateApplied) {
            // the saved checks belong to the first entries only; later ones start from the screen's state
            savedState = null;
        }
        entries.clear();
        selectedPosition = -1;
        refresh();
    }

    /** Checks or unchecks the entry with that id; false when no entry has it. */
    public boolean selectItem(long id, boolean checked) {
        int position = getPosition(id);
        if (position == -1) {
            return false;
        }
        entries.get(position).checked = checked;
        refresh();
        return true;
    }

    public void selectPosition(int position, boolean checked) {
        if (position < 0 || position >= entries.size()) {
            return;
        }
        entries.get(position).checked = checked;
        if (checked) {
            selectedPosition = position;
        }
        refresh();
    }

    /** Shows or hides the entry at that position; the main screen shows the sections of its page only. */
    public void setItemActive(int position, boolean active) {
        if (position >= 0 && position < entries.size()) {
            entries.get(position).active = active;
        }
    }

    public void setItemVisible(long id, boolean visible) {
        if (visible) {
            hiddenIds.remove(id);
        } else {
            hiddenIds.add(id);
        }
        refresh();
    }

    public boolean isChecked(long id) {
        int position = getPosition(id);
        return position != -1 && entries.get(position).checked;
    }

    public long[] getCheckedIds() {
        List<Long> ids = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.checked && entry.getId() != 0) {
                ids.add(entry.getId());
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** The position of the first entry with that id, or -1. */
    public int getPosition(long id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public ScheduleParams.AssignmentState getItemAt(int position) {
        return position >= 0 && position < entries.size() ? entries.get(position).item : null;
    }

    public ScheduleParams.AssignmentState getItemById(long id) {
        return getItemAt(getPosition(id));
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Marks the entries before headerEndIndex as the header, drawn faint until the data is ready. */
    public void updateHeader(int headerEndIndex, boolean dataReady) {
        this.headerEnd = headerEndIndex;
        this.dataReady = dataReady;
        refresh();
    }

    public void refresh() {
        shown.clear();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.active && !hiddenIds.contains(entry.getId())) {
                shown.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Closes the drawer; false when it was not open. */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout != null) {
            boolean open = drawerView != null ? drawerLayout.isDrawerOpen(drawerView) : drawerLayout.isDrawerOpen(GravityCompat.START);
            if (open) {
                drawerLayout.closeDrawers();
                return true;
            }
        }
        return false;
    }
}
