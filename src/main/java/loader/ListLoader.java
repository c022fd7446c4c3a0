package loader;

import android.content.Context;

import java.util.List;

/**
 * A loader whose result is a List.
 */
public abstract class ListLoader extends AsyncLoader<List> {
    public ListLoader(Context context) {
        super(context);
    }

    @Override
    public abstract List loadInBackground();
}
