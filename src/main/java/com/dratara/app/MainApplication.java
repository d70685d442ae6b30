package com.dratara.app;

import com.dratara.base.BaseApplication;

import unnamed.AppBridge;

public class MainApplication extends BaseApplication {

    /**
     * Vars
     */
    private final AppBridge bridge;
    private static MainApplication instance;

    /**
     * Constructor
     */
    public MainApplication() {
        super();
        bridge = new AppBridge(this, new AppBridge.TextSource() {
            @Override
            public String getText() {
                return buildEncodedText();
            }
        });
        MainApplication.instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public AppBridge bridgeGetterPlaceholder() {
        return bridge;
    }
}
