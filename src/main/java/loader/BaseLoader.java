package loader;

import android.content.Context;

/**
 * A loader whose subclasses build their result in loadData, on the worker thread.
 */
public abstract class BaseLoader extends AsyncLoader<Object> {
    public BaseLoader(Context context) {
        super(context);
    }

    public abstract Object loadData();

    @Override
    public Object loadInBackground() {
        return loadData();
    }
}
