/*
 * Shows one location's details in a tabbed pager and routes every activity lifecycle, menu,
 * permission and result callback to a LocationDetailTabs instance. The tabs object keeps the item
 * id, name, last menu action and result code, and puts a LocationFragment on page 0. Edit, delete,
 * export, send and share all act through that fragment. When a child screen started with request
 * 1500 returns OK, or a delete succeeds, the tabs set RESULT_OK with the id and name so the caller
 * sees the change.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.security.SecureActivity;
import com.service.common.widgets.MyToolbar;

import export.ExportManager;
import fragments.ItemFragment.ResultListener;
import fragments.SaveableFragment;
import tabs.BaseTabs;

public class LocationDetailActivity extends SecureActivity {

    private LocationDetailTabs tabs;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tabs object is created in onCreate, so results arriving after recreation reach a
        // fully built instance.
        this.tabs.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbarTitleById(this, 2131492908, 2131755725, true);
        Bundle bundle = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The constructor needs the pager and extras; the action bar is attached before
        // restoreInstanceState so the subtitle it sets lands on the bar.
        this.tabs = new LocationDetailTabs(this, viewPager, bundle);
        this.tabs.setupTitle();
        this.tabs.setActionBar(actionBar);
        // After recreation the saved bundle wins over the intent extras, so an id, name or OK
        // result gained from an edit is not lost.
        if (savedInstanceState != null) {
            this.tabs.restoreInstanceState(savedInstanceState);
        } else {
            this.tabs.restoreInstanceState(bundle);
        }
        this.tabs.selectPage(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(2131558408, menu);
        // Menu items are looked up only here; until then updateMenuState does nothing because
        // editItem is null.
        this.tabs.setupMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        this.tabs.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button only finishes the screen; the activity result has already been set by
        // the tabs.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (this.tabs.handleMenuSelection(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.tabs.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.tabs.saveInstanceState(outState);
    }

    /**
     * Holds the detail state for one location and connects the pager, floating button, menu and
     * LocationFragment. The owning activity must call setupTitle, setActionBar,
     * restoreInstanceState and selectPage in that order during creation.
     */
    public static class LocationDetailTabs extends BaseTabs {
        private FloatingActionButton fab;
        private ResultListener listener;
        /**
         * Set both when the pager creates page 0 and when an existing fragment is reattached, so
         * it points at the live fragment after recreation.
         */
        private LocationFragment fragment = null;
        /**
         * Becomes true when a child result asks for an action bar refresh, and is echoed back in
         * this screen's result intent.
         */
        private boolean refreshNeeded;
        /**
         * Remembers the export-type menu item so a permission callback can replay it; -1 and the
         * restore default 0 match no action in dispatchLastMenu.
         */
        private int lastMenuId = -1;
        private long itemId;
        private String itemName;
        private ActionBar actionBar = null;
        private MyToolbar toolbar = null;
        private MenuItem editItem = null;
        private MenuItem deleteItem = null;
        private MenuItem exportItem = null;
        private MenuItem sendItem = null;
        private MenuItem shareItem = null;
        public boolean fromToolbarMenu = false;
        /**
         * Set to RESULT_OK by notifyItemSaved and never reset in this class, so one successful
         * save or delete keeps the OK result for the rest of the screen.
         */
        private int resultCode = RESULT_CANCELED;

        public LocationDetailTabs(AppCompatActivity activity, ViewPager pager, Bundle bundle) {
            super(activity, pager);
            this.restoreState(bundle);
            this.setupFab();
        }

        /**
         * The session is closed in the finally block even if the delete throws; the return value
         * tells confirmDelete whether to report a change.
         */
        private boolean deleteLocation() {
            DatabaseSession databaseSession = new DatabaseSession(this.activity, false);
            try {
                databaseSession.open();
                return databaseSession.deleteLocation(this.itemId);
            } finally {
                databaseSession.close();
            }
        }

        /**
         * The result is marked OK before onItemDeleted runs, so the caller is told about the
         * deletion whatever onItemDeleted does next.
         */
        private void confirmDelete() {
            AppUtils.showConfirmWithId(this.activity, getItemName(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (LocationDetailTabs.this.deleteLocation()) {
                        LocationDetailTabs.this.notifyItemSaved();
                        onItemDeleted();
                    }
                }
            });
        }

        /**
         * The button acts only on page 0, and startAdd does nothing until the fragment exists.
         */
        private void setupFab() {
            this.fab = (FloatingActionButton) this.activity.findViewById(R.id.fab);
            this.fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (LocationDetailTabs.this.getCurrentPage() == 0) {
                        LocationDetailTabs.this.startAdd();
                    }
                }
            });
        }

        private void performMenuAction(ExportManager.ExportAction action, int menuId) {
            if (getCurrentPage() == 0) {
                this.fragment.runExport(action, menuId, getItemName());
            }
        }

        private String getItemName() {
            return this.itemName;
        }

        /**
         * Does nothing before setupMenu. On page 0 setEditingState(false) shows edit and delete
         * again and resets the button icon.
         */
        private void updateMenuState(int pos) {
            if (this.editItem != null) {
                if (pos == 0) {
                    setEditingState(false);
                }
                // Export, send and share act on the location of page 0 (performMenuAction).
                this.exportItem.setVisible(pos == 0);
                this.sendItem.setVisible(pos == 0);
                this.shareItem.setVisible(pos == 0);
            }
        }

        @Override
        public Fragment createFragment(int position) {
            // Only position 0 gets a LocationFragment with the tab arguments; every other position
            // gets an empty Fragment.
            if (position != 0) {
                return new Fragment();
            }
            this.fragment = new LocationFragment();
            this.fragment.setArgs(args);
            return this.fragment;
        }

        @Override
        public void onFragmentAttached(Fragment fragment, int pos) {
            if (pos == 0) {
                this.fragment = (LocationFragment) fragment;
            }
        }

        public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }

        public void startEdit() {
            if (this.fragment != null) {
                this.fragment.startEdit(1500);
            }
        }

        public void startAdd() {
            if (this.fragment != null) {
                this.fragment.startAdd(1500);
            }
        }

        public void setActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void setToolbar(MyToolbar toolbar, ResultListener listener) {
            this.toolbar = toolbar;
            this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    LocationDetailTabs.this.fromToolbarMenu = true;
                    return LocationDetailTabs.this.handleMenuSelection(item);
                }
            });
            this.listener = listener;
        }

        /**
         * Turns the stored menu id into an export, send or share request on page 0; any other id
         * is ignored. Used both by direct menu clicks and by permission replays.
         */
        public void dispatchLastMenu() {
            switch (this.lastMenuId) {
                case 2131296485:
                    performMenuAction(ExportManager.ExportAction.Send, this.lastMenuId);
                    return;
                case 2131296486:
                    performMenuAction(ExportManager.ExportAction.Share, this.lastMenuId);
                    return;
                case 2131296479:
                    performMenuAction(ExportManager.ExportAction.Export, this.lastMenuId);
                    return;
                default:
                    return;
            }
        }

        public boolean setupMenu(Menu menu) {
            this.editItem = menu.findItem(2131296475);
            this.deleteItem = menu.findItem(2131296478);
            this.exportItem = menu.findItem(2131296479);
            this.sendItem = menu.findItem(2131296485);
            this.shareItem = menu.findItem(2131296486);
            // Visibility is refreshed before the titles are set; both titles are formatted with
            // the same string argument.
            refreshMenuState();
            this.editItem.setTitle(this.activity.getResources().getString(2131755254, new Object[]{this.activity.getString(2131755724)}));
            this.deleteItem.setTitle(this.activity.getResources().getString(2131755256, new Object[]{this.activity.getString(2131755724)}));
            return true;
        }

        /**
         * Both save and restore hand the bundle to the fragment's refreshData, and both are no-ops
         * while no fragment is attached.
         */
        public void saveFragmentState(Bundle outState) {
            SaveableFragment f = this.fragment;
            if (f != null) {
                f.refreshData(outState);
            }
        }

        public void restoreFragmentState(Bundle inState) {
            SaveableFragment f = this.fragment;
            if (f != null) {
                f.refreshData(inState);
            }
        }

        /**
         * These keys must stay the same as the ones read in restoreInstanceState and in the edit
         * screen's result extras.
         */
        protected void saveInstanceState(Bundle outState) {
            outState.putInt("ResultOk", this.resultCode);
            outState.putBoolean("ActionBarRefresh", this.refreshNeeded);
            outState.putInt("lastIdMenu", this.lastMenuId);
            outState.putLong("_id", this.itemId);
            outState.putString("Name", this.itemName);
        }

        /**
         * Used for saved state, the launch extras and edit results alike. Missing keys give id 0,
         * a null name, menu id 0 and result code 0 (RESULT_CANCELED).
         */
        protected void restoreInstanceState(Bundle inState) {
            this.itemId = inState.getLong("_id");
            this.itemName = inState.getString("Name");
            this.lastMenuId = inState.getInt("lastIdMenu");
            this.refreshNeeded = inState.getBoolean("ActionBarRefresh", false);
            // A restored OK result is written back to the activity so a recreated screen still
            // reports the earlier save.
            this.resultCode = inState.getInt("ResultOk", 0);
            if (this.resultCode == RESULT_OK) {
                setResultIntent();
            }
            if (this.actionBar != null) {
                this.actionBar.setSubtitle(this.itemName);
            }
            if (this.toolbar != null) {
                this.toolbar.setSubtitle(this.itemName);
            }
        }

        public void setupTitle() {
            addTab(2131755062, 0);
        }

        /**
         * A refresh flag in any result is recorded and written to the activity result at once. For
         * request 1500 with OK, for example extras _id=5 and Name="Hall", restoreInstanceState
         * sets itemId 5 and both subtitles to "Hall" and resets resultCode to 0. notifyItemSaved
         * then sets it back to OK, so the result carries 5 and "Hall". Without extras the data is
         * reloaded instead. Request 1500 returns true even when cancelled.
         */
        protected boolean handleActivityResult(int requestCode, int res, Intent data) {
            Bundle extras = null;
            if (data != null) {
                extras = data.getExtras();
                if (extras != null && extras.getBoolean("ActionBarRefresh", false)) {
                    this.refreshNeeded = true;
                    setResultIntent();
                }
            }
            if (requestCode == 1500) {
                if (res == RESULT_OK) {
                    if (extras != null) {
                        restoreInstanceState(extras);
                        restoreFragmentState(extras);
                    } else {
                        reload();
                    }
                    notifyItemSaved();
                }
                return true;
            }
            return false;
        }

        public boolean handleMenuSelection(MenuItem item) {
            switch (item.getItemId()) {
                case 2131296475:
                    startEdit();
                    return true;
                case 2131296478:
                    confirmDelete();
                    return true;
                case 2131296479:
                case 2131296485:
                case 2131296486:
                    // Stored before dispatch so that, if the export waits on a permission,
                    // handlePermissionResult can run the same action afterwards.
                    this.lastMenuId = item.getItemId();
                    dispatchLastMenu();
                    return true;
                default:
                    return false;
            }
        }

        public boolean handleMenuItem(MenuItem menuItem) {
            return false;
        }

        public void bindCursor(Cursor cursor, boolean fillList) {
        }

        /**
         * Only storage request and request 8502 results trigger a replay; other request codes do
         * nothing here.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            if (AppUtils.checkPermissionResult(this.activity,
                    requestCode,
                    grantResults)) {
                // A granted storage (8501) or 8502 request replays the pending menu action.
                if (requestCode == ExportManager.REQUEST_STORAGE
                        || requestCode == 8502) {
                    dispatchLastMenu();
                }

            } else {
                // Request 8502 runs the pending menu action even without the permission
                if (requestCode == 8502) {
                    dispatchLastMenu();
                }

            }
        }

        protected void refreshMenuState() {
            updateMenuState(getCurrentPage());
        }

        /**
         * The listener exists only after setToolbar; the activity result is updated either way.
         */
        protected void notifyItemSaved() {
            if (this.listener != null) {
                this.listener.onItemChanged(this.itemId);
            }
            this.resultCode = RESULT_OK;
            setResultIntent();
        }

        /**
         * A new intent replaces the result each time; id and name are added only when OK, and the
         * refresh flag only when set.
         */
        private void setResultIntent() {
            Intent intentData = new Intent();
            if (this.refreshNeeded) {
                intentData.putExtra("ActionBarRefresh", this.refreshNeeded);
            }
            if (this.resultCode == RESULT_OK) {
                intentData.putExtra("_id", this.itemId);
                intentData.putExtra("Name", this.itemName);
            }
            this.activity.setResult(this.resultCode, intentData);
        }

        private void setEditingState(boolean editing) {
            this.deleteItem.setVisible(!editing);
            this.editItem.setVisible(!editing);
            // The icon is chosen from the editing flag; the only shown call passes false, which
            // also shows the edit and delete items.
            this.fab.setIcon(editing ? 2131230871 : 2131230868);
        }

        @Override
        public void destroy() {
            super.destroy();
        }

        @Override
        public void selectPage(int position) {
            super.selectPage(position);
            // The listener is set after the initial selection and keeps export, send and share
            // visible only on page 0 as the user swipes.
            setPageListener(new BaseTabs.PageListener(){

                @Override
                public void onPageSelected(int position, int previousState, boolean fromUser, boolean callListener) {
                    updateMenuState(position);
                }
            });
        }
    }
}
