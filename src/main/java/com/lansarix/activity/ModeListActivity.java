/*
 * Shows a full-screen landscape pager of four inflated pages, drawn through a scale-and-alpha page
 * transformer, and opens on the third page (index 2). Two arrow images pulse between full and 40%
 * opacity. On each page change the pager's listener hides the arrow that points past the first or
 * last page, shows and restarts the arrows on middle pages, and swaps the title image to match the
 * page. Touches on the surrounding frame are passed on to the pager. Arrow clicks step one page,
 * with bounds checks.
 */
package com.lansarix.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lansarix.R;
import com.lansarix.adapter.ModePagerAdapter;
import com.lansarix.util.ScaleAlphaPageTransformer;

import java.util.ArrayList;

public class ModeListActivity extends Activity {


    private ViewPager mviewpager;
    private ImageButton ktitle;
    private FrameLayout vpLayout;
    private ImageView morel;
    private ImageView morer;
    private Animation alphaAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this
        // order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mode_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        vpLayout = findViewById(R.id.modeList);
        morel = findViewById(R.id.morel);
        morer = findViewById(R.id.morer);
        ktitle = findViewById(R.id.ktitle);
        // Fades from 1.0 to 0.4 over 1000 ms, then reverses forever, so one full dim-and-back
        // cycle takes 2 seconds.
        alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        // This is the image alpha on a 0–255 scale, so 220 is about 86%; the animation's factor
        // multiplies it, giving about 0.34 at the dim end.
        morel.setAlpha(220);
        morer.setAlpha(220);
        // Both arrows share one Animation instance, so they pulse in step.
        morel.startAnimation(alphaAnimation);
        morer.startAnimation(alphaAnimation);
        mviewpager = findViewById(R.id.id_viewpager);
        mviewpager.setPageMargin(20);
        // With four pages, a limit of 3 keeps every page attached from any position; for example,
        // from index 0, pages 1 to 3 stay within range.
        mviewpager.setOffscreenPageLimit(3);
        final ArrayList<View> aList = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // With no parent, any layout params on the layout's root are dropped.
        aList.add(inflater.inflate(R.layout.k0070_layout, null, false));
        aList.add(inflater.inflate(R.layout.k0071_layout, null, false));
        aList.add(inflater.inflate(R.layout.k0072_layout, null, false));
        aList.add(inflater.inflate(R.layout.k0073_layout, null, false));
        ModePagerAdapter adapter = new ModePagerAdapter(aList);
        adapter.setModeListActivity(ModeListActivity.this);
        mviewpager.setAdapter(adapter);
        ScaleAlphaPageTransformer transformer = new ScaleAlphaPageTransformer();
        transformer.setType(true, true);
        // Passing true makes the pager draw its pages in reverse order.
        mviewpager.setPageTransformer(true, transformer);
        // This runs before the listener below is added, so onPageSelected is not called for it:
        // both arrows stay visible and the title keeps its layout default until the first real
        // page change.
        mviewpager.setCurrentItem(2);
        mviewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

                if (vpLayout != null) {
                    vpLayout.invalidate();
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("----------->选中", "" + position);
                if (position == 0) {
                    morel.clearAnimation();
                    morel.setVisibility(View.GONE);
                } else if (position == aList.size() - 1) {
                    morer.clearAnimation();
                    morer.setVisibility(View.GONE);
                } else {
                    morer.setVisibility(View.VISIBLE);
                    morel.setVisibility(View.VISIBLE);

                    // clearAnimation leaves getAnimation null, so an arrow is restarted only if it
                    // was hidden; restarting the shared animation would also reset the other
                    // arrow's pulse.
                    if (morer.getAnimation() == null) {
                        morer.startAnimation(alphaAnimation);
                    }
                    if (morel.getAnimation() == null) {
                        morel.startAnimation(alphaAnimation);
                    }
                }
                // The cases follow the order of aList, so a page added there needs its own case
                // here.
                switch (position) {
                    case 0:
                        ktitle.setImageDrawable(ContextCompat.getDrawable(ModeListActivity.this, R.drawable.k0070_b));
                        break;
                    case 1:
                        ktitle.setImageDrawable(ContextCompat.getDrawable(ModeListActivity.this, R.drawable.k0071_b));
                        break;
                    case 2:
                        ktitle.setImageDrawable(ContextCompat.getDrawable(ModeListActivity.this, R.drawable.k0072_b));
                        break;
                    case 3:
                        ktitle.setImageDrawable(ContextCompat.getDrawable(ModeListActivity.this, R.drawable.k0073_b));
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vpLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                // The frame's events go to the pager, so a swipe that starts beside the pager
                // still turns it; the pager's return value decides whether the touch is consumed.
                return mviewpager.dispatchTouchEvent(event);
            }
        });

        morel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard stops the arrow from moving before index 0; the animated move then
                // fires onPageSelected, which updates the arrows and the title.
                if (mviewpager.getCurrentItem() != 0)
                    mviewpager.setCurrentItem(mviewpager.getCurrentItem() - 1, true);
            }
        });
        morer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mviewpager.getCurrentItem() != aList.size() - 1)
                    mviewpager.setCurrentItem(mviewpager.getCurrentItem() + 1, true);
            }
        });
    }
}
