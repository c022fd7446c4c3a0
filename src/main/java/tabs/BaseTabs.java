/*
 * Keeps the page titles of a detail screen and drives a ViewPager through an inner
 * FragmentPagerAdapter whose page count is the number of titles. Each page's fragment comes from
 * createFragment; once the adapter instantiates or finds it, it is stored by position and passed
 * to onFragmentAttached. That stored list is what reload walks, handing each refreshable page
 * whatever args holds.
 */
package tabs;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import fragments.SaveableFragment;

/**
 * The pages of a detail screen on a ViewPager. Subclasses create the fragment of each page; args holds the
 * screen's record (its extras or saved state).
 */
public abstract class BaseTabs {
    protected AppCompatActivity activity;
    protected Bundle args;
    private final ViewPager pager;
    private final List<String> titles = new ArrayList<>();
    /**
     * Indexed by page position; positions not yet instantiated hold null, which the instanceof
     * test in reload skips.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final FragmentPagerAdapter adapter;

    public interface PageListener {
        void onPageSelected(int position, int previous, boolean fromUser, boolean callListener);
    }

    public BaseTabs(AppCompatActivity activity, ViewPager pager) {
        this.activity = activity;
        this.pager = pager;
        this.adapter = new FragmentPagerAdapter(activity.getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return createFragment(position);
            }

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The manager can hand back a fragment it restored without calling getItem, so
                // storing it here keeps the list filled either way.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Pads with nulls so set works for any position; instantiating position 2 first
                // grows an empty list to three entries.
                while (fragments.size() <= position) {
                    fragments.add(null);
                }
                fragments.set(position, fragment);
                onFragmentAttached(fragment, position);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
    }

    public abstract Fragment createFragment(int position);

    public abstract void onFragmentAttached(Fragment fragment, int position);

    public void restoreState(Bundle state) {
        this.args = state;
    }

    public void addTab(int titleRes, int position) {
        // The title is inserted at the given index, so later titles shift right; an index past the
        // end throws.
        titles.add(position, activity.getString(titleRes));
        adapter.notifyDataSetChanged();
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    public void selectPage(int position) {
        pager.setCurrentItem(position);
    }

    public void setPageListener(final PageListener listener) {
        // Earlier listeners are removed, so only the one set last hears of changes.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at the page shown when the listener is set, then follows each selection, so
            // it always holds the page just left.
            private int previous = pager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position, previous, true, true);
                previous = position;
            }
        });
    }

    /**
     * Shows the record again in every page that can refresh itself.
     */
    public void reload() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof SaveableFragment) {
                ((SaveableFragment) fragment).refreshData(args);
            }
        }
    }

    /**
     * The record is gone, so its screen closes.
     */
    public void onItemDeleted() {
        activity.finish();
    }

    public void destroy() {
        pager.clearOnPageChangeListeners();
    }
}
