/*
 * Adapts a cursor for a list by passing the column names and view ids on to BindingAdapter as
 * arrays, and rebuilds an AlphabetIndexer over the index column whenever a cursor is swapped in.
 * The three SectionIndexer methods answer from that indexer, or report no sections while there is
 * none.
 */
package support;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import app.adapter.BindingAdapter;

import java.util.List;

/**
 * Binds each column to the view id at the same index. A non-null indexColumn gives the fast-scroll
 * sections (first letters of that column).
 */
public class ColumnListAdapter extends BindingAdapter implements SectionIndexer {
	private final String indexColumn;
	private AlphabetIndexer indexer;

	public ColumnListAdapter(Context context, int layout, Cursor cursor, List<String> columns, List<Integer> viewIds, int flags,
			String indexColumn) {
		super(context, layout, cursor, columns.toArray(new String[0]), toArray(viewIds), flags);
		this.indexColumn = indexColumn;
	}

	private static int[] toArray(List<Integer> values) {
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = values.get(i);
		return array;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The indexer is rebuilt before the cursor is handed on, and dropped when there is no
		// cursor, no index column, or the cursor lacks that column (getColumnIndex gives -1).
		int column = (cursor == null || indexColumn == null) ? -1 : cursor.getColumnIndex(indexColumn);
		// Sections are the characters of this string in order, so section 0 is the space and
		// section 1 is "A".
		indexer = column < 0 ? null : new AlphabetIndexer(cursor, column, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		return super.swapCursor(cursor);
	}

	@Override
	public Object[] getSections() {
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer == null ? 0 : indexer.getSectionForPosition(position);
	}
}
