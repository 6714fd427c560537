// Stand-in for the hybrid-app engine's web view (a host program, not served by any registry):
// it only holds the Activity the page lives in and the widget's root folder.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {

    private final Activity activity;
    private final String widgetPath;

    public UZWebView(Activity activity, String widgetPath) {
        this.activity = activity;
        this.widgetPath = widgetPath;
    }

    public Activity getContext() {
        return activity;
    }

    public String getWidgetPath() {
        return widgetPath;
    }
}
