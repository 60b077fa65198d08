package fragment;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The four tabs of the main screen: 0 the vests, 1 the rides, 2 the profile, 3 the settings.
 * getItem always returns the page's live fragment, since the activity calls into it.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments = new Fragment[]{
            new MyTechAirFragment(),
            new MyRidesFragment(),
            new ProfileFragment(),
            new SettingsFragment()
    };

    @SuppressWarnings("deprecation")
    public TabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * A page restored by the FragmentManager replaces the one made here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
