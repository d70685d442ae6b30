// Stand-in for the unserved library com.roughike.bottombar (OnTabReselectListener): told when the chosen tab is tapped again.
package com.roughike.bottombar;

public interface OnTabReselectListener {

    void onTabReSelected(int tabId);
}
