package app.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * The cursor adapter that CursorListFragment binds: each "from" column fills the view with the
 * matching "to" id, through the view binder when one is set.
 */
public class BindingAdapter extends SimpleCursorAdapter {
    public BindingAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
