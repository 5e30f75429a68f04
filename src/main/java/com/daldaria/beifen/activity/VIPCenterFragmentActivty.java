/*
 * Hosts the VIP centre as a row of generated tabs over a pager of VipCenterFragment pages, one per
 * row of tabData. onCreate fills tabData, then findById, setupTabs, setupFragments and
 * onClickListener must run in that order, because each later step uses views or tab cells created
 * by the earlier ones. Tab taps move the pager, and the pager's page-change listener restyles
 * every tab, so currentPage and the tab selection follow the pager. setTabsVisible lets other code
 * hide or show the tab row together with paging, and the static instance exposes the live screen
 * between onCreate and onDestroy.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.view.CanScrollViewPager;

import java.util.ArrayList;

public class VIPCenterFragmentActivty extends BaseActivityForPrivacy {

    /**
     * Filled by setupFragments in tabData order, so fragment i backs tab i; the adapter keeps this
     * same list.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private LinearLayout tabContainer;
    private CanScrollViewPager viewPager;
    /**
     * Index of the selected page; it starts at 0, sets the initial state in setupTabs and
     * setupFragments, and is updated in onPageSelected.
     */
    private int currentPage = 0;

    /**
     * Rows of label and type; the label becomes the tab text, and the type is parsed with
     * Integer.parseInt into each fragment's "intent_type", so it must be a decimal number.
     */
    private String[][] tabData;
    /**
     * Taken from the "intent_buy_type" extra, 1 when the extra is absent, and handed unchanged to
     * every fragment.
     */
    private int buyType;

    private static VIPCenterFragmentActivty instance;

    public static VIPCenterFragmentActivty getInstance() {
        return instance;
    }

    /**
     * Serves pages straight from the supplied list, so the page count equals the list's size; the
     * last two overrides only defer to FragmentPagerAdapter.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> alist) {
            super(fm);
            fragmentList = alist;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Fragment getItem(int index) {
            return fragmentList.get(index);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    /**
     * Each call appends to fragments, so calling it more than once would add duplicate pages. With
     * two tab rows and an off-screen limit of 2, both fragments stay alive once created.
     */
    private void setupFragments() {
        for (int i = 0; i < tabData.length; i++) {
            Fragment fragment = new VipCenterFragment();
            Bundle args = new Bundle();
            args.putInt("intent_buy_type", buyType);
            args.putInt("intent_type", Integer.parseInt(tabData[i][1]));
            fragment.setArguments(args);
            fragments.add(fragment);
        }

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(currentPage, true);
    }

    /**
     * Needs the toolbar views from the base class and the layout inflated in onCreate; paging
     * starts off through setCanScroll(false) while the tab row stays visible.
     */
    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.vip_center);
        tabContainer = (LinearLayout) findViewById(R.id.main_tabContainer);
        viewPager = (CanScrollViewPager) findViewById(R.id.viewPager);
        viewPager.setCanScroll(false);
    }

    /**
     * Builds one equal-width cell per tabData row: a centred 16dp label coloured by
     * tab_text_selector over a white bottom bar that is 1dp tall, or 2dp for the current page.
     */
    private void setupTabs() {
        tabContainer.removeAllViews();
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < tabData.length; i++) {
            // 外层LinearLayout相对布局
            RelativeLayout rLayout = new RelativeLayout(this);
            rLayout.setLayoutParams(tabParams);

            // 内置的文字显示
            TextView textView = new TextView(this);

            textView.setText(tabData[i][0]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(getResources().getColorStateList(R.drawable.tab_text_selector));
            textView.setId(R.id.tab_text);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(textParams);

            // 动态创建下划线
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(mContext, 1));
            indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            TextView view = new TextView(mContext);
            view.setId(R.id.tab_indicator);
            view.setBackgroundResource(R.color.color_ffffff);
            if (currentPage == i) {
                rLayout.setSelected(true);
                textView.setSelected(true);
                view.setSelected(true);
                indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(mContext, 2));
                indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            view.setLayoutParams(indicatorParams);

            rLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks only the tapped cell as selected and moves the pager to its index j;
                    // the bar heights are then adjusted by onPageSelected.
                    for (int j = 0; j < tabContainer.getChildCount(); j++) {
                        View child = tabContainer.getChildAt(j);
                        if (child != v) {
                            child.setSelected(false);
                        } else {
                            child.setSelected(true);
                            viewPager.setCurrentItem(j, true);
                        }
                    }
                }
            });
            rLayout.addView(textView);
            rLayout.addView(view);
            tabContainer.addView(rLayout);
        }
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key-down through onKeyDown, so the toolbar arrow gets
                // whatever back handling onKeyDown performs.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Records the page and rebuilds each tab's bar layout, 2dp for the chosen index
                // and 1dp for the rest; selecting page 1 gives tab 0 a 1dp bar and tab 1 a 2dp
                // bar.
                currentPage = arg0;
                for (int j = 0; j < tabContainer.getChildCount(); j++) {
                    RelativeLayout.LayoutParams params;
                    View child = tabContainer.getChildAt(j);
                    TextView tabText = (TextView) child.findViewById(R.id.tab_text);
                    TextView indicator = (TextView) child.findViewById(R.id.tab_indicator);
                    boolean tabSelected = false;
                    if (j == arg0) {
                        tabSelected = true;
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(mContext, 2));
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        tabSelected = false;
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(mContext, 1));
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    indicator.setLayoutParams(params);
                    // setSelected on a ViewGroup is passed down to its children, so the label's
                    // selector colour changes with the cell.
                    child.setSelected(tabSelected);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * State 0 hides the tab row and passes false to setCanScroll, state 1 shows it and passes
     * true, and any other value changes nothing.
     */
    public void setTabsVisible(int state) {
        if (state == 0) {
            tabContainer.setVisibility(View.GONE);
            viewPager.setCanScroll(false);
        } else if (state == 1) {
            tabContainer.setVisibility(View.VISIBLE);
            viewPager.setCanScroll(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipcenter_fragment);

        instance = this;
        Intent intent = getIntent();
        this.buyType = intent.getIntExtra("intent_buy_type", 1);

        // Two rows, so two tabs and two pages with types 0 and 1.
        tabData = new String[][]{
                {getResources().getString(R.string.phone_records_top), "0"},
                {getResources().getString(R.string.calc_history_record_top), "1"}
        };
        findById();
        setupTabs();
        setupFragments();
        onClickListener();
    }

    /**
     * Clears the static reference read by getInstance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

}
