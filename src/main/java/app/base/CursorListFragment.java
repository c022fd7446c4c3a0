/*
 * Shows the rows of a Cursor from loader id 0 in a ListView and keeps row selection in step with
 * the hosting Activity. The Activity must implement RowCallbacks. Clicks and context menus go to
 * it, or to the ContextRowCallbacks variants when it implements those and forceBaseCallbacks is
 * off. A subclass binds a BindingAdapter, which also points the loader callbacks at this fragment,
 * and then starts loading. onCursorLoaded swaps the cursor in, refreshes the row-count footer,
 * activates a pending id and re-checks remembered ids. Header views shift every list position by
 * headerCount, which is subtracted before the adapter is used.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import app.adapter.BindingAdapter;
import androidx.loader.content.Loader;
import util.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply saveExtraState and restoreExtraState. They can override onViewsReady and
 * onCursorReady to hook into view setup and cursor arrival.
 */
public abstract class CursorListFragment
    extends ListFragment
    implements LoaderManager.LoaderCallbacks {
    public int emptyResId = ListConstants.EMPTY_TEXT;
    /**
     * The keys below are written by saveState and read back by onCreate, so a state Bundle
     * round-trips through them.
     */
    private static String KEY_TAB_INDEX = "keyTab";
    protected static String KEY_SORT = "Sort";

    protected static String KEY_INDEX_COLUMN = "indexKey";

    protected static String KEY_SEARCH = "Search";
    protected static String KEY_ID_GROUP = "idGroup";
    protected static String KEY_MULTI_SELECTION = "ForMultiSelection";
    protected boolean singleChoice;
    protected boolean forceBaseCallbacks;
    protected int rowCount;
    /**
     * The hosting Activity must implement this, because onAttach throws otherwise. This fragment
     * always passes true as the last argument of onRowClick.
     */
    public interface RowCallbacks {
        void onRowClick(Cursor cursor, View view, int position, boolean z2);
        void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
    }
    /**
     * When the Activity implements this and forceBaseCallbacks is false, the onSelection variants
     * are called instead of the RowCallbacks ones.
     */
    public interface ContextRowCallbacks extends RowCallbacks {
        void onSelectionContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
        void onSelectionClick(Cursor cursor, View view, int position, boolean z2);
    }
    /**
     * Stands in for the Activity while detached, so callbacks never has to be null-checked before
     * use.
     */
    private static RowCallbacks NO_OP_CALLBACKS = new RowCallbacks() {
		@Override
		public void onRowClick(Cursor cursor, View view, int position, boolean z) {
		}
		@Override
		public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		}
    };
    /**
     * 封装的 Cursor: 若第 1 条的 _id 为 0，统计 _id=0 的占位行数
     */
    public static class HeaderAwareCursor implements android.database.Cursor {
        /**
         * Every Cursor method forwards to delegate unchanged, so getCount still includes
         * placeholder rows; updateCountText subtracts them.
         */
        private android.database.Cursor delegate;
        private int placeholderCount;

        public HeaderAwareCursor(android.database.Cursor original) {
            this.delegate = original;
            placeholderCount = 0;
            // If the first row's _id is nonzero, no row is counted. Otherwise every _id of 0 in
            // the whole cursor is counted, not only the leading ones: ids 0,0,5,0 give 3.
            if (original != null) {
                original.getCount();
                if (original.moveToFirst()) {
                    int idIndex = original.getColumnIndex("_id");
                    if (original.getLong(idIndex) == 0) {
                        placeholderCount = 1;
                        // This scan leaves the delegate past its last row; when the first _id is
                        // nonzero it stays on row 0. Readers reposition before reading.
                        while (original.moveToNext()) {
                            if (original.getLong(idIndex) == 0) {
                                placeholderCount++;
                            }
                        }
                    }
                }
            }
        }

        public int getPlaceholderCount() {
            return placeholderCount;
        }

        @Override
        public void close() {
            // Only closes an open delegate, so calling close twice does no harm.
            if (delegate != null && !delegate.isClosed()) {
                delegate.close();
            }
        }

        @Override
        public void copyStringToBuffer(int columnIndex, android.database.CharArrayBuffer buffer) {
            delegate.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public void deactivate() {
            delegate.deactivate();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return delegate.getBlob(columnIndex);
        }

        @Override
        public int getColumnCount() {
            return delegate.getColumnCount();
        }

        @Override
        public int getColumnIndex(String columnName) {
            return delegate.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return delegate.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return delegate.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            return delegate.getColumnNames();
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public double getDouble(int columnIndex) {
            return delegate.getDouble(columnIndex);
        }

        @Override
        public android.os.Bundle getExtras() {
            return delegate.getExtras();
        }

        @Override
        public float getFloat(int columnIndex) {
            return delegate.getFloat(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return delegate.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            return delegate.getLong(columnIndex);
        }

        @Override
        public android.net.Uri getNotificationUri() {
            return delegate.getNotificationUri();
        }

        @Override
        public int getPosition() {
            return delegate.getPosition();
        }

        @Override
        public short getShort(int columnIndex) {
            return delegate.getShort(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            return delegate.getString(columnIndex);
        }

        @Override
        public int getType(int columnIndex) {
            return delegate.getType(columnIndex);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return delegate.getWantsAllOnMoveCalls();
        }

        @Override
        public boolean isAfterLast() {
            return delegate.isAfterLast();
        }

        @Override
        public boolean isBeforeFirst() {
            return delegate.isBeforeFirst();
        }

        @Override
        public boolean isClosed() {
            return delegate.isClosed();
        }

        @Override
        public boolean isFirst() {
            return delegate.isFirst();
        }

        @Override
        public boolean isLast() {
            return delegate.isLast();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return delegate.isNull(columnIndex);
        }

        @Override
        public boolean move(int offset) {
            return delegate.move(offset);
        }

        @Override
        public boolean moveToFirst() {
            return delegate.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return delegate.moveToLast();
        }

        @Override
        public boolean moveToNext() {
            return delegate.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return delegate.moveToPosition(position);
        }

        @Override
        public boolean moveToPrevious() {
            return delegate.moveToPrevious();
        }

        @Override
        public void registerContentObserver(android.database.ContentObserver observer) {
            delegate.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(android.database.DataSetObserver observer) {
            delegate.registerDataSetObserver(observer);
        }

        @Override
        public boolean requery() {
            return delegate.requery();
        }

        @Override
        public android.os.Bundle respond(android.os.Bundle extras) {
            return delegate.respond(extras);
        }

        @Override
        public void setExtras(android.os.Bundle extras) {
            delegate.setExtras(extras);
        }

        @Override
        public void setNotificationUri(android.content.ContentResolver cr, android.net.Uri uri) {
            delegate.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(android.database.ContentObserver observer) {
            delegate.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
            delegate.unregisterDataSetObserver(observer);
        }
    }

    /**
     * The number of views added through addHeader. It is the offset between list positions and
     * adapter positions.
     */
    private int headerCount = 0;
    private View headerDivider;
    private View headerView;
    public Context context;
    private Activity activity;
    public int tabIndex;

    protected ListView listView;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
	/**
	 * Set by bindAdapter. It receives the cursor in onCursorLoaded and supplies the count for
	 * updateCountText.
	 */
	private BindingAdapter cursorAdapter;

	/**
	 * List position of the activated row, headers included. ListView.INVALID_POSITION means none.
	 */
	private int checkedPosition = ListView.INVALID_POSITION;
	/**
	 * Cursor position of the row matching pendingId, found during a load. It is turned into a list
	 * position and then reset at the end of each load.
	 */
	private int pendingPosition = ListView.INVALID_POSITION;
	protected String sortOrder="";
    protected String indexColumn="";

    protected String searchText="";// 用于当前搜索:用户搜索的文字。
	protected long idGroup=0;
    protected boolean multiSelection=false;
    protected boolean showCount=true;//是否更新条数
	private boolean loadStarted;
	/**
	 * Id to activate on the next load; 0 or below means nothing is pending. moveToPendingId clears
	 * it after one attempt.
	 */
	private long pendingId=0;
    private boolean pendingActivate = false;
	protected boolean fastScroll=false;
	/**
	 * Null unless multiSelection is on, in which case onActivityCreated creates it. Holds the
	 * checked row ids so checks survive reloads and state saves.
	 */
	private List checkedIds=null;
    protected RowCallbacks callbacks=NO_OP_CALLBACKS;
	/**空视图*/
	private TextView emptyView=null;
	/**
	 * -1 means no resource has been set yet. setupEmptyView then falls back to emptyResId.
	 */
	private int emptyTextId=-1;
	private CharSequence emptyText = null;
    private TextView countView;//显示条数。
    private TextView headerText = null;
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return null;
    }
    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it no longer holds the cursor the loader is releasing.
        clearAdapterCursor();

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the list from LIST_CONTENT exists. It uses activity, which
		// onCreate sets.
		listView=getListView();
        if (fastScroll) {//快速滚动
            listView.setFastScrollEnabled(true);
        }
        if (singleChoice) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            final int padding = (int) getResources().getDimension(Dimens.outterPadding);
            View v = getView();
            if (v != null) {
                v.setPadding(padding, 0, padding, 0);
            }
       }
        registerForContextMenu(listView);
        // Restores the activation saved by onSaveInstanceState under "activated_position".
        if (savedInstanceState != null) {
            if (savedInstanceState
                    .containsKey("activated_position")) {
                int pos=savedInstanceState.getInt("activated_position");
                activatePosition(pos);
            }
        }

        //添加条数布局
        View wrap = ((LayoutInflater) activity.getBaseContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                LayoutIds.COUNT_FOOTER, null);
        if (showCount) {
            countView = (TextView) wrap.findViewById(ViewIds.COUNT_TEXT);
        }
        // The count footer is added even when showCount is false. setAllChecked skips it by
        // subtracting the footer count.
        listView.addFooterView(wrap, null, false);
        //多选
        if (multiSelection) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            checkedIds = new ArrayList();
            // Ids saved under "idsChecked" are merged into checkedIds. reapplyCheckedIds re-checks
            // them once rows arrive.
            if (savedInstanceState != null) {
                long[] ids = savedInstanceState.getLongArray("idsChecked");
                restoreCheckedIdsFrom(ids);
            }
        }
        // Subclass hook, called once the list, footer and choice mode are set up.
        onViewsReady();
        // Clears any check the ListView itself holds at this point. checkedIds is kept, so the
        // remembered rows are checked again on load.
        if (multiSelection && getCheckedCount() > 0) {
            setAllChecked(false);
        }
    }

    protected void onViewsReady() {
    }

    /**
     * @param args
     *            sortOrder would be args.getString(KEY_SORT)
     */
    protected void initLoaderOnce(Bundle args) {
        // loadStarted keeps repeated calls from re-initialising loader 0. args must not be null.
        // The loaderCallbacks field is set by bindAdapter, so that call should come first.
        if (!loadStarted) {
            loadStarted = true;

            sortOrder = args.getString(KEY_SORT);
            getLoaderManager().initLoader(0, args,
                loaderCallbacks);

        }
    }
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader, (Cursor) cursor);
    }
    protected Bundle buildStateBundle() {
        Bundle args = new Bundle();
        saveState(args);
        return args;
    }

    protected void loadCursor(boolean force, Bundle args) {
        // Shows the loading text until onCursorLoaded swaps in emptyResId.
        setEmptyTextRes(ListConstants.LOADING_TEXT);
        // With null args the current sortOrder is kept.
        if (args != null) {
            sortOrder = args.getString(KEY_SORT);
        }
        com.service.common.AppUtils.restartLoader(this, 0, args, loaderCallbacks, false);
    }

    /** Reloads the rows with the current state. */
    public void reloadList() {
        // buildStateBundle fills the Bundle through saveState, so the reload uses the current
        // sort, search, group and selection settings.
        loadCursor(false, buildStateBundle());
    }

    protected void reloadCursor(boolean force, boolean uncheck, Bundle args) {
        // Unchecks the row at checkedPosition before reloading, so the old activation does not
        // carry over.
        if (uncheck) {
            listView.setItemChecked(checkedPosition, false);
        }
        loadCursor(force, args);
    }

    public void saveCheckedIds(Bundle args) {

        // AppUtils.toLongArray turns the List of boxed ids into the long[] that
        // restoreCheckedIdsFrom reads back.
        args.putLongArray(
            "idsChecked", com.service.common.AppUtils.toLongArray(checkedIds));
    }
    /** Adds the ids to checkedIds (multi-selection only); reapplyCheckedIds checks them on load. */
    protected void restoreCheckedIdsFrom(long[] ids) {
        // Does nothing outside multi-selection, where checkedIds is null. Ids already held are
        // skipped, so repeated restores add no duplicates.
        if (checkedIds != null && ids != null) {
            for (long id : ids) {
                if (!checkedIds.contains(Long.valueOf(id))) {
                    checkedIds.add(Long.valueOf(id));
                }
            }
        }
    }
    public abstract void saveExtraState(Bundle args) ;
    public abstract void restoreExtraState(Bundle args) ;
    /**
     * Holds the keys onCreate reads, then the subclass's own entries. Used both for reload args
     * and for saved instance state.
     */
    public void saveState(Bundle args) {
        args.putString(KEY_SORT, sortOrder);
        args.putString(KEY_SEARCH, searchText);
        args.putLong(KEY_ID_GROUP, idGroup);
        args.putString(KEY_INDEX_COLUMN, indexColumn);
        args.putBoolean(KEY_MULTI_SELECTION, multiSelection);
        args.putInt(KEY_TAB_INDEX, tabIndex);
        saveExtraState(args);
    }

	private void activatePosition(int position) {
        setActivatedPosition(position, true);
	}
    /**选中并滚动到 position；为 -1 时使用待选位置*/
    private void setActivatedPosition(int position,boolean changeChecked){
        // Example: position -1 with pendingPosition 4 gives checkedPosition 4. If both are
        // invalid, nothing is checked or scrolled.
        if (position != ListView.INVALID_POSITION) {
            checkedPosition = position;
        } else {
            checkedPosition = pendingPosition;
        }
        if (checkedPosition != ListView.INVALID_POSITION) {
            listView.setItemChecked(checkedPosition, changeChecked);
            listView.setSelection(checkedPosition);
        }
    }
	private void setAllChecked(boolean checked) {
		// Covers only data rows. With 1 header, 1 footer and getCount 10, positions 1 through 8
		// are changed.
		int lastPosition = listView.getCount() - listView.getFooterViewsCount()
				- 1;

		for (int pos = headerCount; pos <= lastPosition; pos++) {
			listView.setItemChecked(pos, checked);
		}
	}
	private void setEmptyTextRes(int resId) {
		emptyTextId=resId;
		// Clears emptyText so setupEmptyView uses the resource id for a view created later.
		emptyText =null;
		if (emptyView != null) {
			emptyView.setText(emptyTextId);
		}
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Destroys loader 0 only if a loader is still running.
	    destroyLoader();
	    if (checkedIds != null) {
		checkedIds.clear();
		checkedIds = null;
	    }
	}
    protected void dispatchItemClick(View v, int position) {
        // getCursorAt converts the list position to an adapter position before the cursor is
        // handed on.
        if (callbacks instanceof ContextRowCallbacks && !forceBaseCallbacks) {
            ((ContextRowCallbacks) callbacks).onSelectionClick(getCursorAt(position), v,
                position, true);
        } else {
            callbacks.onRowClick(getCursorAt(position), v, position, true);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    		Bundle savedInstanceState) {
    // Puts the empty view's text in place as soon as the view exists, from whichever text was set
    // before.
    View rootView = inflater.inflate(LayoutIds.LIST_CONTENT, container, false);
    if (rootView!= null) {
        setupEmptyView(rootView);
    }
	return rootView;
    }
    public void onCursorLoaded(Loader loader, Cursor csr) {
        try {
            // Only loader 0 feeds the adapter; results from other ids are ignored.
            if (loader.getId() == 0) {
                setEmptyTextRes(emptyResId);
                if (csr != null) {
                    // Get first item whose _id matches the pending id, if set.
                    if (moveToPendingId(csr)) {
                        pendingPosition = csr.getPosition();
                    }
                    cursorAdapter.swapCursor(csr);
                    updateCountText();
                    onCursorReady(csr);
                    csr.getCount();

                    // Cursor positions exclude headers, so the header count is added. Example: a
                    // match at cursor row 2 with one header activates list position 3.
                    // Multiple-choice lists skip activation.
                    if (pendingPosition != ListView.INVALID_POSITION
                            && listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                        pendingPosition += headerCount;
                        activatePosition(pendingPosition);
                        if (pendingActivate) {
                            // Passes a null view; the click target is the activated row found
                            // through checkedPosition.
                            dispatchItemClick(null, checkedPosition);
                        }
                    }
                    // Reset on every load, so a pending position is never reused by a later load.
                    pendingPosition = ListView.INVALID_POSITION;
                    reapplyCheckedIds();//for checkedIds
                } else {
                    // A null cursor empties the adapter instead of keeping stale rows.
                    clearAdapterCursor();
                }
            }
        } catch (Exception e) {
	        // Any failure in this sequence goes to ErrorHandler instead of propagating to the
	        // loader.
	        ErrorHandler.handle(e, context);
        }
    }
	protected void setupEmptyView(View rootView) {
		// Looks for the standard android.R.id.empty view. The preference is an explicit text, then
		// the last set resource, then emptyResId.
		emptyView = (TextView) rootView.findViewById(android.R.id.empty);

		if (emptyView != null) {
			if (emptyText != null){
				emptyView.setText(emptyText);

			}
			else if(emptyTextId != -1)
				emptyView.setText(emptyTextId);
			else
				emptyView.setText(emptyResId);
		}
	}
    /**将游标移到 pendingId 所在行*/
    private boolean moveToPendingId(Cursor csr) {
        if (pendingId <= 0) {
            return false;
        }

        try {
            int columnIdx = csr.getColumnIndex("_id");//BaseColumns._ID

            // If the activated row already holds pendingId, the scan is skipped. True is returned
            // only when that row is cursor position 0, otherwise false, leaving the current
            // activation as is.
            if(checkedPosition!= ListView.INVALID_POSITION){
                if (csr.moveToPosition(checkedPosition - headerCount)) {
                    long id = csr.getLong(columnIdx);
                    if (id == pendingId) {
                        return csr.getPosition() == 0;
                    }
                }
            }
            //有列表时候
            if (csr.moveToFirst()) {
                // Returns true with the cursor on the first matching row, which onCursorLoaded
                // reads as pendingPosition.
                do {
                 long id = csr.getLong(columnIdx);
                 if (id == pendingId) {
                     return true;
                   }
                } while (csr.moveToNext());
                // No match rewinds the cursor to before the first row.
                csr.moveToPosition(-1);
            }
        } catch (Exception e) {
	        ErrorHandler.handle(e, context);
        } finally {
            // Only do this the first time!
            pendingId = 0;
        }
        return false;
    }
	private void reapplyCheckedIds() {
        if (checkedIds == null || checkedIds.isEmpty()) {
            return;
        }
        int checkedNum=0;
        // Walks every list position, headers and footers included, comparing the adapter ids
        // against checkedIds.
        for (int i = 0; i < listView.getCount(); i++) {
        	long id = listView.getItemIdAtPosition(i);//从0开始
        	if (checkedIds.contains(Long.valueOf(id))) {
        	    listView.setItemChecked(i, true);
        	    checkedNum++;
        	    // Stops early once as many rows are checked as there are remembered ids.
        	    if (checkedNum == checkedIds.size()) {
        		return;
        	    }
        	}
        }
    }


    private void updateCountText() {
        // rowCount is computed only when countView exists, that is when showCount is on. Otherwise
        // it stays 0, and getRowCount and setHeaderMessage see 0.
        rowCount=0;
        int vis = View.INVISIBLE;
        if (countView != null) {
            if (cursorAdapter != null) {
                Cursor cursor = cursorAdapter.getCursor();
                if(cursor !=null){

                    rowCount = cursorAdapter.getCount();
                    if(cursor instanceof HeaderAwareCursor) {
                        int placeholderCount = ((HeaderAwareCursor) cursor).getPlaceholderCount();
                        rowCount = rowCount - placeholderCount;
                    }
                    // Counts of 3 or less are hidden. Example: 5 rows with 2 placeholders give 3,
                    // so the footer stays invisible.
                    if (rowCount > 3) {
                        countView.setText(activity.getResources().getString(ListConstants.ROW_COUNT_FORMAT,
                            rowCount));
                        vis = View.VISIBLE;
                    }
                }
            }
            countView.setVisibility(vis);
        }
    }
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // The context and activity fields stay set after detach; isContextAvailable only tests
        // context for null.
        context=activity=getActivity();
        // args here is the saved instance state. Each key is read only if present, so missing ones
        // keep their field defaults.
        if (args != null) {
            if (args.containsKey(KEY_SORT)) {
                sortOrder = args.getString(KEY_SORT);
            }
            if (args.containsKey(KEY_SEARCH)) {
                searchText = args.getString(KEY_SEARCH);
            }
            if (args.containsKey(KEY_INDEX_COLUMN)) {
                indexColumn = args.getString(KEY_INDEX_COLUMN);
            }
            if (args.containsKey(KEY_ID_GROUP)) {
                idGroup = args.getLong(KEY_ID_GROUP);
            }
            if (args.containsKey(KEY_MULTI_SELECTION)) {
                multiSelection = args.getBoolean(KEY_MULTI_SELECTION);
            }
            if (args.containsKey(KEY_TAB_INDEX)) {
                tabIndex = args.getInt(KEY_TAB_INDEX);
            }
            restoreExtraState(args);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof RowCallbacks)) {
            throw new IllegalStateException(
                "Activity must implement fragment's callbacks.");
        }

        // Replaced by NO_OP_CALLBACKS again in onDetach.
        callbacks = (RowCallbacks) activity;
    }
	protected void bindAdapter(BindingAdapter cursorAdapter) {
        try {
            this.cursorAdapter = cursorAdapter;
            setListAdapter(cursorAdapter);
            // No cursor is bound yet, so the count footer is hidden until the first load.
            updateCountText();
            // From here on, loader results reach this fragment through onLoadFinished and
            // onCursorLoaded.
            loaderCallbacks = this;
        } catch (Exception e) {
	        ErrorHandler.handle(e, context);
        }
    }

    public void deselectAll() {
    	setAllChecked(false);
    }

    public int getHeaderCount() {
		return headerCount;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
	    if (checkedPosition != ListView.INVALID_POSITION) {
			// Read back in onActivityCreated to re-activate the same list position.
			outState.putInt(
		"activated_position",
				checkedPosition);
	    }
        saveState(outState);
    	//保存状态
    	if (checkedIds != null) {
    	    // checkedIds is non-null only with multi-selection, so "idsChecked" is saved only
    	    // then.
    	    saveCheckedIds(outState);
    	}
    }

	public void addHeader(View view) {
		listView.addHeaderView(view, null, false);
		// headerCount shifts positions in toDataPosition, setAllChecked and onCursorLoaded.
		// headerView keeps only the most recent header.
		headerCount++;
		headerView=view;
	}
	public void setItemChecked(int position, boolean checked) {
		if (listView != null) {
		    listView.setItemChecked(position, checked);
		}
	}
	protected void clearAdapterCursor() {
		if (cursorAdapter != null) {
			cursorAdapter.swapCursor(null);
		}
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    callbacks = NO_OP_CALLBACKS;
	}
	/**
	 * ensureHeader or ensureDefaultHeader must have run first, because headerText is used without
	 * a null check.
	 */
	public void setHeaderMessage(boolean show, String str) {
	    if (show) {
		headerText.setText(str);
		headerText.setVisibility(View.VISIBLE);
		if (headerDivider != null) {
		    // Uses the rowCount from the last updateCountText, so the divider appears only when
		    // rows were counted.
		    headerDivider.setVisibility(rowCount > 0 ? View.VISIBLE : View.GONE);
		}
		getListView().setVisibility(View.VISIBLE);
	    } else {
		headerText.setVisibility(View.GONE);
		if (headerDivider != null) {
		    headerDivider.setVisibility(View.GONE);
		}
	    }
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

		// Runs after super, so isItemChecked already reflects this click's new state. checkedIds
		// follows it.
		if (checkedIds != null) {

		    if (l.isItemChecked(position)) {
			checkedIds.add(Long.valueOf(id));
		    } else {
			checkedIds.remove(Long.valueOf(id));
		    }
		}
		checkedPosition = position;
        dispatchItemClick(v, position);
    }
	/**
	 * Changes checkedIds and the list check together. position is a list position, headers
	 * included.
	 */
	public void updateCheckedItem(long id, int position, boolean checked) {
		if (checkedIds != null) {
		    if (checked) {
		    	if (!checkedIds.contains(Long.valueOf(id))) {
		    		checkedIds.add(id);
		    	}
		    } else {
		    	checkedIds.remove(Long.valueOf(id));
		    }
		}
		setItemChecked(position, checked);
	}

	public void destroyLoader() {
		destroyLoaderIfRunning(false);
	}

	public void destroyLoaderIfRunning(boolean force) {
	    LoaderManager lm=getLoaderManager();
	    // force destroys loader 0 unconditionally. Otherwise it is destroyed only if any loader of
	    // this manager is running.
	    if (force || lm.hasRunningLoaders()) {
		lm.destroyLoader(0);
	    }
    }
	public String getCheckedItemsKey() {
		return com.service.common.AppUtils.getCheckedItemIds(listView);
	}

	public int getCheckedCount() {
		int count = 0;
		try {
			// Any failure is reported to ErrorHandler and counts as 0 checked rows.
			count = com.service.common.AppUtils
				.getCheckedItemCount(listView);
		} catch (Exception e) {
	        ErrorHandler.handle(e, context);
		}
		return count;
	}

	public SparseBooleanArray getCheckedPositions() {
		return listView.getCheckedItemPositions();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Same callback choice as dispatchItemClick.
		if (callbacks instanceof ContextRowCallbacks && !forceBaseCallbacks) {
		    ((ContextRowCallbacks) callbacks).onSelectionContextMenu(menu, view, menuInfo);
		} else {
		    callbacks.onRowContextMenu(menu, view, menuInfo);
		}
	}

	/**列表位置减去 header 数量，得到 adapter 中的位置*/
	private int toDataPosition(int position) {
		return position - headerCount;
	}

	public Cursor getCursorAt(int position) {
	    Adapter adapter = getListAdapter();
	    // Returns null before bindAdapter has set a list adapter.
	    if (adapter == null) {
		return null;
	    }
	    return (Cursor) adapter.getItem(toDataPosition(position));
	}
	public boolean isPositionChecked(int position) {
		return listView.isItemChecked(position);
	}
    public boolean isContextAvailable() {
        return context != null;
    }
	public int getPositionForView(View v) {
		return getListView().getPositionForView(v);
	}
    /**返回 position 处行的 Bundle*/
	public Bundle getItemBundle(int position) {
		// A negative position, such as INVALID_POSITION from getPositionForView for a view outside
		// the list, yields null.
		if (position >= 0) {
			return com.service.common.AppUtils.cursorToBundle(getCursorAt(position));
		}
		return null;
	}
	public Bundle getItemBundleForView(View view) {
	    int position = getPositionForView(view);
	    return getItemBundle(position);
	}

	public void selectAll() {
	    setAllChecked(true);
	}
	public void activateId(long idToSelect) {
	    // The deferred activation also dispatches a click only in single-choice mode.
	    activateIdOrDefer(idToSelect, singleChoice);
	}
    /**
     * The id is applied on the next cursor load. When dispatchClick is true, a click on the matched row is
     * also dispatched.
     */
    public void activateIdOrDefer(long id,boolean dispatchClick) {
        // Takes effect on the next onCursorLoaded. An id of 0 or below is ignored by
        // moveToPendingId.
        this.pendingId = id;
        this.pendingActivate = dispatchClick;
	
    }
	public int getRowCount() {
	    return rowCount;
	}

    public boolean ensureDefaultHeader() {
        return ensureHeader(LayoutIds.DEFAULT_HEADER);
    }
    private boolean ensureHeader(int headerResId) {
        // The first call inflates, adds and hides the header, then returns true. Later calls
        // re-add the kept header only when the list has none, and return false.
        if (headerText == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(headerResId, null);

            headerText = (TextView) view.findViewById(ViewIds.HEADER_TEXT);
            headerDivider = view.findViewById(ViewIds.HEADER_DIVIDER);
            addHeader(view);
            headerText.setVisibility(View.GONE);
            if (headerDivider != null) {
                headerDivider.setVisibility(View.GONE);
            }
            return true;
        } else {
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(headerView, null, false);
            }
        }
        return false;
	}

    /**
     * Called after the cursor is swapped in and the count is updated, before any pending row is
     * activated.
     */
    protected void onCursorReady(Cursor cursor) {
    }

}
