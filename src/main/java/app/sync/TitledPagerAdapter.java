/*
 * Supplies ViewPager pages, one per title, and keeps weak handles to the live fragments. getItem
 * builds a fresh fragment by position when the fragment manager needs one. instantiateItem records
 * whatever fragment the superclass returns, and destroyItem drops it, so getFragment returns a
 * page only while it is instantiated and not collected, and null otherwise. The page count and
 * titles come from the list passed in.
 */
package app.sync;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.ChannelListFragment;
import app.ui.FavoriteChannelDragFragment;
import app.ui.FileListFragment;

public class TitledPagerAdapter extends FragmentPagerAdapter {
    /**
     * Weak references leave fragment lifetime to the fragment manager; an entry can read as null
     * after collection.
     */
    public final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();
    public ArrayList<String> titles;

    public TitledPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    /**
     * Page 0 is the station list, 1 the favorites, 2 the recordings.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ChannelListFragment();
            case 1:
                return new FavoriteChannelDragFragment();
            // Every position other than 0 and 1 gets a FileListFragment.
            default:
                return new FileListFragment();
        }
    }

    /**
     * Records the page's fragment, new or restored by the fragment manager, for getFragment.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public Fragment getFragment(int position) {
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        if (fragmentRef != null) {
            return fragmentRef.get();
        } else {
            return null;
        }
    }
}
