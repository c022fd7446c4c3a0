package schedule;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager, each with a title and a type. Positions are indexes into the pages as
 * added; listeners and getCurrentPosition report the page type, which is what callers switch on,
 * so a page left out does not shift the meaning of the others.
 */
public abstract class PagerAdapterBase extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public interface PageListener {
        void onPageChanged(int oldPos, int pos, boolean smooth, boolean fromUser);
    }

    protected static class Page {
        public CharSequence title;
        public final int type;
        public Fragment fragment;

        Page(CharSequence title, int type) {
            this.title = title;
            this.type = type;
        }
    }

    protected final FragmentActivity activity;
    protected final ViewPager pager;
    protected final List<Page> pages = new ArrayList<>();
    private PageListener pageListener;
    private int currentIndex = 0;
    private boolean selectingByCode = false;
    private boolean selectingSmooth = false;

    public PagerAdapterBase(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pager = pager;
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    /** Builds the fragment shown for a page of the given type. */
    protected abstract Fragment createPage(int type);

    public void addPage(String title, int type) {
        pages.add(new Page(title, type));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(pages.get(position).type);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also hands back a fragment the manager restored, so the page always knows its fragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages.get(position).fragment = fragment;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    public void selectPage(int position, boolean smooth) {
        if (position < 0 || position >= pages.size()) {
            return;
        }
        selectingByCode = true;
        selectingSmooth = smooth;
        try {
            pager.setCurrentItem(position, smooth);
            currentIndex = position;
        } finally {
            selectingByCode = false;
        }
    }

    /** The type of the page shown, or -1 without pages. */
    public int getCurrentPosition() {
        return typeAt(currentIndex);
    }

    /** The index of the page shown, as kept between sessions. */
    public int getLastTab() {
        return currentIndex;
    }

    protected int typeAt(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index).type : -1;
    }

    /** The index of the page of the given type, or -1 when that page was not added. */
    protected int indexOfType(int type) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** The fragment of the page of the given type, or null while it is not created. */
    protected Fragment fragmentOf(int type) {
        int index = indexOfType(type);
        return index == -1 ? null : pages.get(index).fragment;
    }

    protected void setTitle(CharSequence title, int type) {
        int index = indexOfType(type);
        if (index != -1) {
            pages.get(index).title = title;
            notifyDataSetChanged();
        }
    }

    public void release() {
        pager.removeOnPageChangeListener(this);
        pageListener = null;
    }

    @Override
    public void onPageSelected(int position) {
        int oldType = typeAt(currentIndex);
        currentIndex = position;
        onPageShown(typeAt(position));
        if (pageListener != null) {
            pageListener.onPageChanged(oldType, typeAt(position), selectingByCode && selectingSmooth, !selectingByCode);
        }
    }

    /** Called when a page comes into view, before the listener hears of it. */
    protected void onPageShown(int type) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
