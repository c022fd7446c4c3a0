package settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The action tray of the main screen: a row of entries, each an icon over its label. A tap
 * on an enabled entry goes to the listener. Disabled entries are hidden, unless showAll was
 * called, in which case they stay in place, greyed out and not clickable.
 */
public class SettingsStore extends LinearLayout {

    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(MenuItemInfo menuItem);
    }

    private final List<MenuItemInfo> items = new ArrayList<>();
    private final List<TextView> views = new ArrayList<>();
    private OnMenuItemSelectedListener listener;
    private boolean showAllItems = false;

    public SettingsStore(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void addItem(int id, int stringRes, int drawableRes) {
        final MenuItemInfo item = new MenuItemInfo(id, stringRes, drawableRes);
        TextView view = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        view.setMaxLines(2);
        view.setText(stringRes);
        view.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.enabled && listener != null) {
                    listener.onMenuItemSelected(item);
                }
            }
        });
        items.add(item);
        views.add(view);
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        updateView(items.size() - 1);
    }

    public void setEnabled(int itemId, boolean enabled) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == itemId) {
                items.get(i).enabled = enabled;
                updateView(i);
            }
        }
    }

    /** Keeps every entry in view from now on; disabled ones are only greyed out. */
    public void showAll() {
        showAllItems = true;
        for (int i = 0; i < items.size(); i++) {
            updateView(i);
        }
    }

    private void updateView(int index) {
        boolean enabled = items.get(index).enabled;
        TextView view = views.get(index);
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
        view.setVisibility(enabled || showAllItems ? View.VISIBLE : View.GONE);
    }
}
