/*
 * Fixes the start-up order shared by the account screens; subclasses supply the layout and each
 * step, and the base runs them once per onCreate.
 */
package com.sdk.pubmatic.omsdk.account.ui.activity;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import display.ConfigurationHelper;

/**
 * Template of the account screens: applies the screen adaptation, sets the layout, then finds the views, sets their
 * clicks, registers for bus messages and starts the rest, in that order (the subclasses repeat it on a config change).
 */
public abstract class AccountBaseActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the adapted density; dp sizes
        // become pixels at inflation, so a later refresh would leave these views at the device's
        // own scale.
        ConfigurationHelper.getInstance(this).refresh();
        setContentView(getLayoutId());
        initUi();
        initViewClick();
        eventBus();
        initOther();
    }

    protected abstract int getLayoutId();

    protected abstract void initUi();

    protected abstract void initViewClick();

    /**
     * An optional step; screens without bus messages leave it empty.
     */
    protected void eventBus() {
    }

    protected abstract void initOther();
}
