// Stand-in for the hybrid-app engine's utilities (a host program, not served by any registry):
// its path schemes cache://, fs:// and widget://, and opening the file a path names.
package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        if (path.startsWith("cache://")) {
            return widgetInfo.cachePath + File.separator + path.substring("cache://".length());
        } else if (path.startsWith("fs://")) {
            return new File(widgetInfo.fsPath, path.substring("fs://".length())).getPath();
        } else if (path.startsWith("widget://")) {
            return new File(widgetInfo.widgetPath, path.substring("widget://".length())).getPath();
        }
        return path;
    }

    public static InputStream guessInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }
}
