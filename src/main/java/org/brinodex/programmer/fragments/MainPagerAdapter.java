package org.brinodex.programmer.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
    /**
     * Returning POSITION_NONE makes notifyDataSetChanged recreate every page instead of reusing
     * existing fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
	/**
	 * Never assigned in this class, so getDashboard always returns null.
	 */
	private FlightMode mFlightMode;
	
	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		Fragment fragment = null;
		// Every page is a FlightMode fragment that takes its position. Positions outside 0 to 2
		// fall back to page 0.
		switch (position) {
		case 0:
			fragment = FlightMode.newInstance(position);
			break;

		case 1:
			fragment = FlightMode.newInstance(position);
			break;

		case 2:
			fragment = FlightMode.newInstance(position);
			break;

		default:
			fragment = FlightMode.newInstance(0);
			break;
		}

		
		return fragment;
	}

	public FlightMode getDashboard(){
		return mFlightMode;
	}
	
	/**
	 * Must match the number of cases in getItem and getPageTitle.
	 */
	@Override
	public int getCount() {
		// Show 3 total pages.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside 0 to 2 return a null title.
		String title = null;
		switch (position) {
		case 0:
			title = "Dashboard";
			break;

		case 1:
			title = "Settings";
			break;
		case 2:
			title = "Models";
			break;

		default:
			break;
		}
		return title;
	}
}
