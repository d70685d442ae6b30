// Stand-in for the unserved library com.baoyz.swipemenulistview (SwipeMenuCreator): fills the swipe menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
