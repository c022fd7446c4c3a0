package base;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.base.CursorListFragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.security.SecureActivity;
import com.service.meetingschedule.R;

import util.ErrorHandler;

/**
 * Screen around one CursorListFragment (@id/list_fragment): toolbar, add button (@id/fab), search
 * item and an optional detail pane (@id/detail_container, present in dual-pane layouts). The extras
 * "ForMultiSelection" and "ForSelection" set multiSelect and pickMode.
 */
public abstract class BaseListActivity extends SecureActivity implements CursorListFragment.RowCallbacks {
	protected Bundle selectedItem;
	protected boolean multiSelect;
	protected boolean pickMode;
	protected FloatingActionButton addButton;
	protected MenuItem searchItem;
	private MenuItem sortMenuItem;
	private ViewGroup detailContainer;

	/** Told by a detail pane which row id it activated. */
	public interface ActivationListener {
		void onIdActivated(long id);
	}

	/** Gets every change of the search text. */
	public abstract class SearchCallback {
		public abstract void onQueryChanged(String query);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			multiSelect = extras.getBoolean("ForMultiSelection", false);
			pickMode = extras.getBoolean("ForSelection", false);
		}
	}

	/**
	 * Sets the content, its toolbar as action bar, and the title; in a dual-pane layout
	 * detailLayout fills the detail pane, shown from the start when showDetail is set.
	 */
	protected void setupContent(int layout, int detailLayout, int titleRes, boolean showDetail) {
		setContentView(layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setTitle(titleRes);
		addButton = (FloatingActionButton) findViewById(R.id.fab);
		detailContainer = (ViewGroup) findViewById(R.id.detail_container);
		if (detailContainer != null) {
			getLayoutInflater().inflate(detailLayout, detailContainer, true);
			detailContainer.setVisibility(showDetail ? View.VISIBLE : View.GONE);
		}
	}

	protected void initToolbar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	protected CursorListFragment findListFragment() {
		return (CursorListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
	}

	protected void reloadList() {
		CursorListFragment fragment = findListFragment();
		if (fragment != null) {
			fragment.reloadList();
		}
	}

	protected boolean isDualPane() {
		return detailContainer != null;
	}

	protected ViewGroup getDetailContainer() {
		return detailContainer;
	}

	protected int getContainerId() {
		return R.id.detail_container;
	}

	protected boolean isDetailVisible() {
		return detailContainer != null && detailContainer.getVisibility() == View.VISIBLE;
	}

	/** The resource that resId stands for, with aliases resolved (the detail pane's menu). */
	protected int getResourceValue(int resId) {
		TypedValue value = new TypedValue();
		getResources().getValue(resId, value, true);
		return value.resourceId;
	}

	/** The "_id" a form returns with its result, or 0. */
	protected long getReturnExtraId(android.content.Intent data) {
		return data == null ? 0 : data.getLongExtra("_id", 0);
	}

	protected void showMessage(int resId) {
		ErrorHandler.showMessage(this, resId);
	}

	/** Adds the search item; its text goes to callback, and the sort item hides while it is open. */
	protected void initSortMenu(Menu menu, final SearchCallback callback) {
		SearchView searchView = new SearchView(this);
		searchItem = menu.add(Menu.NONE, Menu.NONE, 0, android.R.string.search_go);
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem.setActionView(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				callback.onQueryChanged(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				callback.onQueryChanged(newText);
				return true;
			}
		});
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (sortMenuItem != null) {
					sortMenuItem.setVisible(false);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (sortMenuItem != null) {
					sortMenuItem.setVisible(true);
				}
				callback.onQueryChanged("");
				return true;
			}
		});
	}

	protected void setSortMenuItem(MenuItem item) {
		sortMenuItem = item;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRowClick(Cursor cursor, View view, int position, boolean z2) {
		onItemClicked(cursor, view, position, z2);
		if (isDualPane()) {
			onCursorRowChanged(cursor, view, position, z2);
		}
	}

	@Override
	public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		onPrepareContextMenu(menu, view, menuInfo);
	}

	/** The list's rows come through onRowContextMenu; other views belong to the detail pane. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() != android.R.id.list) {
			onCreateDetailContextMenu(menu, v, menuInfo);
		}
	}

	public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/** A tapped row in the dual pane; keeps selectedItem on that row. */
	public void onCursorRowChanged(Cursor cursor, View view, int position, boolean longClick) {
		selectedItem = AppUtils.cursorToBundle(cursor);
	}

	public abstract void onItemClicked(Cursor cursor, View view, int position, boolean longClick);

	public abstract void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
}
