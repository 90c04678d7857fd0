/*
 * Supplies a caller-built list of page views to a ViewPager and turns each page into a mode
 * selector. When a page is instantiated it gets a click listener that switches on the clicked
 * view's id. Two ids record a BluetoothVersion in Global and open BTActivity. The other two set
 * Global.version to 1 or 2 and open MainActivity. Each case then finishes the list screen.
 * setModeListActivity must be called before any page is clicked, because the listener uses that
 * activity to build the Intent and to start and finish screens.
 */
package com.lansarix.adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lansarix.R;
import com.lansarix.activity.BTActivity;
import com.lansarix.activity.MainActivity;
import com.lansarix.activity.ModeListActivity;
import com.lansarix.config.Global;

import java.util.ArrayList;

public class ModePagerAdapter extends PagerAdapter {

    /**
     * Pages in order; a pager position indexes this list directly. The no-argument constructor
     * leaves it null, and getCount then throws NullPointerException.
     */
    private ArrayList<View> viewLists;
    private ModeListActivity modeListActivity;

    public ModePagerAdapter() {

    }

    public ModePagerAdapter(ArrayList<View> viewLists) {
        this.viewLists = viewLists;
    }

    public void setModeListActivity(ModeListActivity modeListActivity) {
        this.modeListActivity = modeListActivity;
    }

    @Override
    public int getCount() {
        return viewLists.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough to match a view to its page.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewLists.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Each instantiate replaces the page's previous listener. A page whose view id is none of
        // the four cases does nothing on click.
        viewLists.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.k0070:
                        Global.BluetoothVersion = "K0070";
                        Intent intent = new Intent(modeListActivity, BTActivity.class);
                        modeListActivity.startActivity(intent);
                        // Finishing removes the mode list from the back stack, so pressing back on
                        // the next screen does not return here.
                        modeListActivity.finish();
                        break;

                    case R.id.k0071:
                        Global.version = 1;
                        intent = new Intent(modeListActivity, MainActivity.class);
                        modeListActivity.startActivity(intent);
                        modeListActivity.finish();
                        break;

                    case R.id.k0072:
                        Global.BluetoothVersion = "K0072";
                        intent = new Intent(modeListActivity, BTActivity.class);
                        modeListActivity.startActivity(intent);
                        modeListActivity.finish();
                        break;

                    case R.id.k0073:
                        Global.version = 2;
                        intent = new Intent(modeListActivity, MainActivity.class);
                        modeListActivity.startActivity(intent);
                        modeListActivity.finish();
                        break;
                }
            }
        });

        container.addView(viewLists.get(position));
        return viewLists.get(position);
    }
}
