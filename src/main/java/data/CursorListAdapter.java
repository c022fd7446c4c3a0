/*
 * Binds cursor rows into list views of two types. getItemViewType moves the cursor to each
 * position and returns 1 for header rows, so the list never recycles a header view as an item
 * view. newView inflates the header layout itself and leaves item rows to the base adapter.
 */
package data;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.adapter.BindingAdapter;

import java.util.List;

/**
 * A grouped list: rows whose _id is 0 are group headers and use the header layout; the other
 * rows use the item layout. Both are bound from the same columns.
 */
public class CursorListAdapter extends BindingAdapter {
    private final int headerLayout;
    private final LayoutInflater inflater;

    public CursorListAdapter(Context context, int layout, int headerLayout, Cursor c, List<String> from, List<Integer> to) {
        super(context, layout, c, from.toArray(new String[0]), toIntArray(to), 0);
        this.headerLayout = headerLayout;
        this.inflater = LayoutInflater.from(context);
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            // Unboxing throws NullPointerException if the list holds a null id.
            array[i] = values.get(i);
        }
        return array;
    }

    public static boolean isHeaderId(long id) {
        return id == 0;
    }

    /**
     * Whether a list context menu was opened on a header row.
     */
    public static boolean isHeaderItem(ContextMenu.ContextMenuInfo menuInfo) {
        return menuInfo instanceof AdapterView.AdapterContextMenuInfo
                && isHeaderId(((AdapterView.AdapterContextMenuInfo) menuInfo).id);
    }

    private static boolean isHeaderRow(Cursor cursor) {
        int index = cursor.getColumnIndex("_id");
        // A cursor without an _id column has no header rows, so every row uses the item layout.
        return index >= 0 && isHeaderId(cursor.getLong(index));
    }

    @Override
    public int getViewTypeCount() {
        // Must stay at least 2, since getItemViewType returns types 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        // A null cursor or a position the cursor cannot move to counts as an item row (type 0).
        return cursor != null && cursor.moveToPosition(position) && isHeaderRow(cursor) ? 1 : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (isHeaderRow(cursor)) {
            return inflater.inflate(headerLayout, parent, false);
        }
        return super.newView(context, cursor, parent);
    }
}
