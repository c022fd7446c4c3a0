/*
 * Hosts a single MeetingScheduleFragment3 set up to list invitations for the period given in the
 * launching intent. onCreate builds or reattaches that fragment. The options menu sends both Share
 * and Export to the fragment's startShare, differing only in the action. The row callbacks are
 * deliberately empty.
 */
package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import app.base.CursorListFragment;

import com.service.common.RecordFactory;
import com.service.common.security.SecureActivity;

import data.ScheduleParams;
import export.ExportManager;

/**
 * The invitations of the period the caller passes (its date and "Option"): MeetingScheduleFragment3 in invitation
 * mode, on the weekend page's invitations filter (-11), whose rows are checked by a tap. Share and Export print them
 * as the invitations table.
 */
public class InvitationListActivity extends SecureActivity implements CursorListFragment.RowCallbacks {
    MeetingScheduleFragment3 fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container gets the same id that the fragment is looked up by and added to. That lets
        // the fragment manager put a restored fragment back into it.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.list_fragment);
        setContentView(container);
        // After the activity is recreated, the fragment manager returns the restored fragment
        // here. The creation block is then skipped, so no second copy is added.
        fragment = (MeetingScheduleFragment3) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        if (fragment == null) {
            Bundle extras = getIntent().getExtras();
            fragment = new MeetingScheduleFragment3();
            fragment.setupInvitationMode();
            // The intent is expected to carry extras holding "Option" and the date fields read by
            // CalendarDate. The last argument sits where ListSettings passes its showAll flag.
            fragment.configure(new ScheduleParams.AssignmentState(-11, getString(R.string.nav_invitations)),
                    extras.getInt("Option"), new RecordFactory.CalendarDate(extras), true);
            getSupportFragmentManager().beginTransaction().add(R.id.list_fragment, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_share, 0, R.string.menu_share);
        menu.add(Menu.NONE, R.id.menu_export, 0, R.string.menu_export);
        // Returning true makes the two added items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu items lead to the same call. Only the ExportAction chosen differs.
        if (item.getItemId() == R.id.menu_share || item.getItemId() == R.id.menu_export) {
            fragment.startShare(item.getItemId() == R.id.menu_share ? ExportManager.ExportAction.Share
                    : ExportManager.ExportAction.Export);
            return true;
        }
        // Any other item, such as Up, is left to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty: taps on rows get no extra handling from this activity.
     */
    @Override
    public void onRowClick(Cursor cursor, View view, int position, boolean longClick) {
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }
}
