package com.dratara.app;

import com.dratara.base.AlarmListActivity;

/**
 * The launcher activity of the free app: the clock screen of the base app.
 */
public class MainActivity extends com.dratara.base.MainActivity {

    @Override
    protected Class getAlarmListActivityClass() {
        return AlarmListActivity.class;
    }
}
