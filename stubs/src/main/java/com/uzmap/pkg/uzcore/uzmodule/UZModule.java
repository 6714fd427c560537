// Stand-in for the hybrid-app engine's module base class (a host program, not served by any
// registry): the members the modules call, and onActivityResult, where the engine hands results back.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.getContext();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        context().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public UZWidgetInfo getWidgetInfo() {
        Activity activity = context();
        return new UZWidgetInfo(activity.getCacheDir().getPath(), activity.getFilesDir().getPath(),
                webView.getWidgetPath());
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, getWidgetInfo());
    }
}
