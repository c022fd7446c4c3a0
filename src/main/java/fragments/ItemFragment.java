package fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that show one record inside a tab screen.
 */
public abstract class ItemFragment extends Fragment implements SaveableFragment {

    /**
     * Told about the record after it was saved or deleted.
     */
    public interface ResultListener {
        void onItemChanged(long id);
    }
}
