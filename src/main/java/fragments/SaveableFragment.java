package fragments;

import android.os.Bundle;

/**
 * A fragment whose shown record can be replaced by the values of a bundle (an edit result or saved state).
 */
public interface SaveableFragment {
    void refreshData(Bundle data);
}
