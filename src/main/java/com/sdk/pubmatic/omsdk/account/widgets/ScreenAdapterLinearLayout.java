/*
 * A LinearLayout that reapplies ConfigurationHelper's density when the configuration changes and
 * then asks for a new layout pass.
 */
package com.sdk.pubmatic.omsdk.account.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import display.ConfigurationHelper;

/** A LinearLayout of the account screens that keeps the screen adaptation in force when the configuration changes. */
public class ScreenAdapterLinearLayout extends LinearLayout {
    public ScreenAdapterLinearLayout(Context context) {
        super(context);
    }

    public ScreenAdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The change, such as a rotation, has just reset the resources' metrics, so the adaptation
        // is applied again before measuring.
        ConfigurationHelper.getInstance(getContext()).refresh();
        // Forces a new measure and layout with the restored density; without it, the children keep
        // the sizes measured before the change.
        requestLayout();
    }
}
