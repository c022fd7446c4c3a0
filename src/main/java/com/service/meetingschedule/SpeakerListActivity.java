package com.service.meetingschedule;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.service.common.AppUtils;

/**
 * The speakers of the mode chosen in the menu (all, visiting, symposium); a tap opens the speaker's detail screen,
 * Add a new speaker of that mode, and a long press edits or deletes the speaker.
 */
public class SpeakerListActivity extends RecordListActivity {
    private static final int MODES = 1, ADD = 10, EDIT = 11, DELETE = 12;
    private SpeakerListMode mode = SpeakerListMode.none;

    /**
     * Kind of speaker a new speaker form is opened for (ActivityHelper.openSpeakerForm).
     */
    public enum SpeakerListMode {
        none, visiting, symposium
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mode = SpeakerListMode.values()[savedInstanceState.getInt("Mode")];
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        registerForContextMenu(view);
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.querySpeakers(null, null, -1, mode.ordinal());
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"FullName", "Congregation"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openSpeakerById(this, id, mode, 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ADD, 0, R.string.list_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        int[] titles = {R.string.dataGroup_all, R.string.label_visiting, R.string.label_symposium_short};
        for (SpeakerListMode each : SpeakerListMode.values()) {
            menu.add(1, MODES + each.ordinal(), 1, titles[each.ordinal()]).setChecked(each == mode);
        }
        menu.setGroupCheckable(1, true, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ADD) {
            ActivityHelper.openSpeakerById(this, 0, mode, 1500);
        } else if (item.getItemId() >= MODES && item.getItemId() < MODES + 3) {
            mode = SpeakerListMode.values()[item.getItemId() - MODES];
            item.setChecked(true);
            reload();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, EDIT, 0, R.string.menu_edit);
        menu.add(Menu.NONE, DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Bundle speaker = ActivityHelper.getSpeakerBundleFromMenu(item.getMenuInfo(), this);
        if (speaker == null) {
            return false;
        }
        if (item.getItemId() == EDIT) {
            ActivityHelper.openSpeakerSave(this, speaker, 1500);
        } else {
            AppUtils.showConfirmWithId(this, speaker.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityHelper.deleteById(SpeakerListActivity.this, speaker.getLong("_id"));
                    reload();
                }
            });
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Mode", mode.ordinal());
    }
}
