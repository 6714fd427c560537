// Stand-in for the hybrid-app engine's app-level delegate (a host program, not served by any
// registry): the engine calls these at app start and as the page's Activity resumes, pauses, ends.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {

    public abstract boolean supportMulti();

    public abstract void onApplicationCreate(Context context, AppInfo ai);

    public abstract void onActivityResume(Activity activity, AppInfo ai);

    public abstract void onActivityPause(Activity activity, AppInfo ai);

    public abstract void onActivityFinish(Activity activity, AppInfo ai);
}
