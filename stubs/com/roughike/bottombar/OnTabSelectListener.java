// Stand-in for the unserved library com.roughike.bottombar (OnTabSelectListener): told when another tab is chosen.
package com.roughike.bottombar;

public interface OnTabSelectListener {

    void onTabSelected(int tabId);
}
