package com.dratara.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.TabHost;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * Activity with tab bar to pick streams
 */
public class SelectStreamOverviewActivity extends BaseActivity implements OnTabReselectListener, OnTabSelectListener{

    private TabHost tabHost;
    private BottomBar bottomBar;

    /**
     * intent handler: if a stream is picked, we close this activity and also return a stream
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the code used by the tab fragments, so their result is passed
        // through and this activity closes.
        if(requestCode == 1 && resultCode == RESULT_OK){
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * handle back press button to slide out this activity
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        this.overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
    }

    /**
     * activity created
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_selectstreamoverview);
        this.setupTabs();
    }

    /**
     * re-selected tab
     * @param menuItemId tabId
     */
    @Override
    public void onTabReSelected(@IdRes int menuItemId) {
        this.setCurrentTab(menuItemId);
    }

    /**
     * selected tab
     * @param menuItemId tabId
     */
    @Override
    public void onTabSelected(@IdRes int menuItemId) {
        this.setCurrentTab(menuItemId);
    }

    /**
     * findViews and setup whole tab stuff
     */
    private void setupTabs(){
        this.tabHost = (TabHost) findViewById(R.id.tabHost);
        this.tabHost.setup();

        // The TabHost's own tab strip is hidden because the BottomBar switches tabs through
        // setCurrentTab.
        this.tabHost.getTabWidget().setVisibility(View.GONE);

        // The order tabs are added sets their indexes 0 to 3, which setCurrentTab relies on.
        TabHost.TabSpec tab = this.tabHost.newTabSpec("What's hot");
        tab.setIndicator("What's hot");
        tab.setContent(R.id.tab_whatshot);
        this.tabHost.addTab(tab);


        tab = this.tabHost.newTabSpec("Land");
        tab.setIndicator("Land");
        tab.setContent(R.id.tab_country);
        this.tabHost.addTab(tab);

        tab = this.tabHost.newTabSpec("Genre");
        tab.setIndicator("Genre");
        tab.setContent(R.id.tab_category);
        this.tabHost.addTab(tab);

        tab = this.tabHost.newTabSpec("Suchen");
        tab.setIndicator("Suchen");
        tab.setContent(R.id.tab_search);
        this.tabHost.addTab(tab);

        this.bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        this.bottomBar.setOnTabSelectListener(this);
        this.bottomBar.setOnTabReselectListener(this);
    }

    /**
     * set current tab based on tab id
     * @param menuItemId id of tab
     */
    public void setCurrentTab(int menuItemId){
        if(menuItemId == R.id.tab_whatshot){
            this.tabHost.setCurrentTab(0);
        }else if(menuItemId == R.id.tab_country){
            this.tabHost.setCurrentTab(1);
        }else if(menuItemId == R.id.tab_genre){
            this.tabHost.setCurrentTab(2);
        }else if(menuItemId == R.id.tab_search){
            this.tabHost.setCurrentTab(3);
        }
    }
}
