/*
 * Stores the latest constructed instance statically so any code can fetch it.
 */
package com.dratara.app;

import com.dratara.base.BaseApplication;

public class MainApplication extends BaseApplication {

    /**
     * Vars
     */
    private static MainApplication instance;

    /**
     * Constructor
     */
    public MainApplication() {
        super();
        MainApplication.instance = this;
    }

    public static MainApplication getInstance() {
        // Null until the first constructor finishes its super() call.
        return instance;
    }
}
