package com.service.meetingschedule;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;

import util.ErrorHandler;

/**
 * The special events by date; a tap opens the event's form, Add a new event in this week, and a long press deletes
 * the event.
 */
public class SpecialEventsListActivity extends RecordListActivity {

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        registerForContextMenu(view);
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.queryRows("specialevents", "Year, Month, Day");
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Title", "Notes"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openSpecialEventSave(this, ActivityHelper.loadSpecialEventBundle((int) id, this), 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 10, 0, R.string.list_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 10) {
            return super.onOptionsItemSelected(item);
        }
        Bundle event = new Bundle();
        RecordFactory.today().saveTo(event);
        ActivityHelper.openSpecialEventSave(this, event, 1500);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, 12, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        Bundle event = ActivityHelper.loadSpecialEventBundle((int) id, this);
        AppUtils.showConfirmWithId(this, event == null ? "" : event.getString("Title"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatabaseSession database = new DatabaseSession(SpecialEventsListActivity.this, false);
                try {
                    database.open();
                    database.deleteSpecialEvent(id);
                } catch (Exception e) {
                    ErrorHandler.showError(e, SpecialEventsListActivity.this);
                } finally {
                    database.close();
                }
                reload();
            }
        });
        return true;
    }
}
