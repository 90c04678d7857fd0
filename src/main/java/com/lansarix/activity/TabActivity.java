/*
 * Hosts a two-tab settings screen: a TabLayout linked to a ViewPager whose FragmentPagerAdapter
 * serves two setting fragments. onCreate binds ConnectService and increments the shared
 * Global.setShow counter; onDestroy unbinds and decrements it. The bound service reaches the
 * public service field only once the asynchronous connection callback runs. The shared config is
 * loaded only if no other code has loaded it yet. Every scroll-state change of the pager asks the
 * second fragment to disappear.
 */
package com.lansarix.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;

import com.lansarix.R;
import com.lansarix.config.Global;
import com.lansarix.config.Tools;
import com.lansarix.fragment.SettingFragment1;
import com.lansarix.fragment.SettingFragment2;
import com.lansarix.service.ConnectService;
import com.lansarix.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TabActivity extends AppCompatActivity {

    private static final String TAG = "TabActivity";
    /**
     * This is null until onServiceConnected runs and again after the connection is lost, so
     * readers must check for null.
     */
    public ConnectService service;
    private MyServiceConn conn;


    // Initialize
    private  ViewPager  viewPager       = null;
    private TabLayout  tabLayout       = null;
    private  List<Fragment> list       = null;

    /**
     * 启动界面
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tab);

        // This increment is paired with the decrement in onDestroy.
        Global.setShow++;
        conn = new MyServiceConn();
        Intent it = new Intent(TabActivity.this, ConnectService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
        // on a callback, so service is still null for the rest of onCreate.
        bindService(it, conn, Context.BIND_AUTO_CREATE);  //bind auto create

        // Get ViewPager and TabLayout object
        viewPager = findViewById(R.id.vp_content);
        tabLayout = findViewById(R.id.tab);
        list      = new ArrayList<Fragment>();

        if (Global.configInfo == null)
            Global.configInfo = Tools.readConfig(this);

        FragmentManager fManager = getSupportFragmentManager();

        // The order sets the tab positions: 0 and 1 match getPageTitle and the cast to
        // SettingFragment2 in the listener.
        list.add(new SettingFragment1());
        list.add(new SettingFragment2());

        viewPager.setAdapter(new MyFragmentPagerAdapter(fManager, list));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Builds one tab for each adapter page, taking its label from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LogUtil.d(TAG, "onPageScrolled: " + position);

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.d(TAG, "onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                LogUtil.d(TAG, "onPageScrollStateChanged: " + state);
                // This fires on every state change (dragging, settling, idle), so disappear can
                // run several times per swipe. The list entry is the fragment that instantiateItem
                // stored, so it is the one on screen.
                SettingFragment2 fragment = (SettingFragment2) list.get(1);
                fragment.disappear();
            }
        });
    }

    // Destroy;
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This must use the same connection object that was passed to bindService.
        unbindService(conn);
        Global.setShow--;
    }

    // MyServiceConn service
    public class MyServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder, as it does for a bind within
            // the same process.
            ConnectService.LocalBinder binder = (ConnectService.LocalBinder)iBinder;
            service = binder.getService();
            if(service == null){
                Log.e("Service bind fail!", "Service bind fail!");
            }
            Log.e("Service bind success!", "TabActivity!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost
            if(service != null)
            {
                service = null;
            }
        }
    }
    /**
     * The adapter holds the activity's own list object, so the set in instantiateItem also updates
     * the list that the page listener reads.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments = null;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i)
        {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // After a recreation the pager shows the restored fragment, not the one getItem gave;
            // the list keeps the one shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // A null list gives an empty pager rather than an exception.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Only positions 0 and 1 exist with two fragments, so the "error" title is not
            // reached.
            if (position == 0) {
                return "Setting";
            }else if (position == 1){
                return "Speed";
            }else{
                return "error";
            }
        }
    }
}
