// Stand-in for the hybrid-app engine's widget description (a host program, not served by any
// registry): the folders that the engine's path schemes stand for.
package com.uzmap.pkg.uzkit.data;

public class UZWidgetInfo {

    public final String cachePath;
    public final String fsPath;
    public final String widgetPath;

    public UZWidgetInfo(String cachePath, String fsPath, String widgetPath) {
        this.cachePath = cachePath;
        this.fsPath = fsPath;
        this.widgetPath = widgetPath;
    }
}
