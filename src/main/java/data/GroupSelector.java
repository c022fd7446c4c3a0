package data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The group selector in the action bar: a title and a subtitle that open the list of groups (the
 * periods of the main screen, the subject groups of the talks). The group chosen is kept per page
 * in the preferences file given by name, under "idGroup" + page.
 */
public class GroupSelector {
    private static final String KEY_GROUP = "idGroup";

    /**
     * Told of each selection: its index in the list, its group id, and silent, which is the
     * "all" flag of a group picked from the list, or the flag the caller passed.
     */
    public interface GroupChangeListener {
        void onGroupChanged(int index, long groupId, boolean silent);
    }

    /**
     * The pager whose current page owns the selection.
     */
    public interface PageSource {
        int getCurrentPosition();
    }

    private final Activity activity;
    private final PageSource pages;
    private final long defaultGroupId;
    private final SharedPreferences preferences;
    private final List<AppUtils.GroupFilter> groups = new ArrayList<>();
    private GroupChangeListener listener;
    private CharSequence headerTitle;
    private CharSequence primaryTitle;
    private CharSequence secondaryTitle;
    /** With setGroups the subtitle shows the label of the selected group. */
    private boolean labelFollowsSelection;
    private TextView primaryView;
    private TextView secondaryView;
    private AlertDialog dialog;

    public GroupSelector(Activity activity, PageSource pages, long defaultGroupId, String name) {
        this.activity = activity;
        this.pages = pages;
        this.defaultGroupId = defaultGroupId;
        this.preferences = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        createView();
    }

    /**
     * A selector without pages; the default group is -2, all groups.
     */
    public GroupSelector(Activity activity, String name) {
        this(activity, null, AppUtils.GroupFilter.ALL_ID, name);
    }

    private void createView() {
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar == null) {
            return;
        }
        Context context = bar.getThemedContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        primaryView = new TextView(context);
        primaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        primaryView.setTypeface(null, Typeface.BOLD);
        primaryView.setSingleLine(true);
        secondaryView = new TextView(context);
        secondaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        secondaryView.setSingleLine(true);
        layout.addView(primaryView);
        layout.addView(secondaryView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList();
            }
        });
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(layout);
        updateView();
    }

    private void updateView() {
        if (labelFollowsSelection) {
            AppUtils.GroupFilter group = getCurrentGroup();
            secondaryTitle = group == null ? null : group.toString();
        }
        if (primaryView != null) {
            primaryView.setText(primaryTitle);
            secondaryView.setText(secondaryTitle);
            secondaryView.setVisibility(secondaryTitle == null || secondaryTitle.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the groups to pick from; a pick selects the group on the current page.
     */
    private void openList() {
        if (groups.isEmpty()) {
            return;
        }
        CharSequence[] labels = new CharSequence[groups.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = groups.get(i).toString();
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(headerTitle)
                .setSingleChoiceItems(labels, getSelectedIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        AppUtils.GroupFilter group = groups.get(which);
                        choose(which, group.groupId, group.isAll());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int currentPage() {
        return pages == null ? 0 : pages.getCurrentPosition();
    }

    private int indexOf(long groupId) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    private void store(int page, long groupId) {
        preferences.edit().putLong(KEY_GROUP + page, groupId).apply();
    }

    private void choose(int index, long groupId, boolean silent) {
        store(currentPage(), groupId);
        updateView();
        if (listener != null) {
            listener.onGroupChanged(index, groupId, silent);
        }
    }

    public void setListener(GroupChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The groups to pick from, with the title of the list and the selector's title and subtitle.
     */
    public void showOptions(CharSequence title, CharSequence subtitle, List<AppUtils.GroupFilter> options) {
        groups.clear();
        groups.addAll(options);
        headerTitle = title;
        primaryTitle = title;
        secondaryTitle = subtitle;
        labelFollowsSelection = false;
        updateView();
    }

    /**
     * The groups to pick from, under title; the subtitle shows the selected group. When the
     * selected group is not among them, the "all" group (or the first) is selected instead.
     */
    public void setGroups(String title, List list) {
        groups.clear();
        for (Object group : list) {
            groups.add((AppUtils.GroupFilter) group);
        }
        headerTitle = title;
        primaryTitle = title;
        labelFollowsSelection = true;
        if (!groups.isEmpty() && indexOf(getGroupId(currentPage())) < 0) {
            AppUtils.GroupFilter fallback = groups.get(0);
            for (AppUtils.GroupFilter group : groups) {
                if (group.isAll()) {
                    fallback = group;
                }
            }
            store(currentPage(), fallback.groupId);
        }
        updateView();
    }

    public void setPrimaryTitle(CharSequence title) {
        primaryTitle = title;
        updateView();
    }

    public void setSecondaryTitle(CharSequence title) {
        secondaryTitle = title;
        updateView();
    }

    /** The selector's title as text. */
    public String getTitle() {
        return primaryTitle == null ? null : primaryTitle.toString();
    }

    public String getHeaderTitle() {
        return headerTitle == null ? null : headerTitle.toString();
    }

    /** The group chosen on the page, or the default group. */
    public long getGroupId(int page) {
        return preferences.getLong(KEY_GROUP + page, defaultGroupId);
    }

    /** The group chosen on the current page, or the default group. */
    public long getDefaultGroupId() {
        return getGroupId(currentPage());
    }

    /** Chooses the group of a page without telling the listener. */
    public void select(int page, long groupId) {
        store(page, groupId);
        if (page == currentPage()) {
            updateView();
        }
    }

    /** Chooses the group of the current page without telling the listener. */
    public void setSelectedGroupId(long groupId) {
        select(currentPage(), groupId);
    }

    /** Chooses the group of the current page and tells the listener, passing silent. */
    public void selectGroup(long groupId, boolean silent) {
        choose(indexOf(groupId), groupId, silent);
    }

    /** Chooses the group at index of the list on the current page and tells the listener. */
    public void setSelectedIndex(int index, boolean silent) {
        choose(index, groups.get(index).groupId, silent);
    }

    /** The index of the current page's group in the list, -1 when it is not there. */
    public int getSelectedIndex() {
        return indexOf(getGroupId(currentPage()));
    }

    /** The current page's group, null when it is not in the list. */
    public AppUtils.GroupFilter getCurrentGroup() {
        int index = getSelectedIndex();
        return index < 0 ? null : groups.get(index);
    }

    /** The id of the current page's group, as the list queries filter by it. */
    public long getFilterArgs() {
        return getGroupId(currentPage());
    }

    /**
     * The ids of the groups the selection stands for, comma-joined: every group for the "all"
     * group, else the selected one.
     */
    public String getCheckedGroupIds() {
        AppUtils.GroupFilter current = getCurrentGroup();
        if (current == null || !current.isAll()) {
            return String.valueOf(getGroupId(currentPage()));
        }
        StringBuilder ids = new StringBuilder();
        for (AppUtils.GroupFilter group : groups) {
            if (!group.isAll()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(group.groupId);
            }
        }
        return ids.toString();
    }

    /** Drops the groups and closes the list if it is open. */
    public void clear() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        groups.clear();
        updateView();
    }
}
