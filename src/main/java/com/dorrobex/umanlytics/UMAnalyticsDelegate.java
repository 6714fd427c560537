/*
 * Connects the app lifecycle to the Umeng analytics SDK for this module. At application creation
 * it reads AppKey_Android, Channel_Android and PushSecret_Android from the module's configuration
 * and initialises UMConfigure. Activity resume and pause are then forwarded to MobclickAgent.
 */
package com.dorrobex.umanlytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class UMAnalyticsDelegate extends ApplicationDelegate {

	private static String modulename = "UMAnalytics";

	@Override
	public boolean supportMulti() {
		return true;
	}

	@Override
	public void onApplicationCreate(Context context, AppInfo ai) {
		String appkey = ai.getFeatureValue(modulename, "AppKey_Android");
		String channel = ai.getFeatureValue(modulename, "Channel_Android");
		String pushSecret = ai.getFeatureValue(modulename,
				"PushSecret_Android");
		// Initialisation is skipped when no AppKey is configured, with device type fixed at 1. The
		// page can still call jsmethod_initUMSdk to initialise later.
		if (!TextUtils.isEmpty(appkey)) {
			UMConfigure.init(context, appkey, channel, 1,
					pushSecret);
			//统计进程信息
			UMConfigure.setProcessEvent(true);
		}
	}

	@Override
	public void onActivityResume(Activity activity, AppInfo ai) {
		// Each resume is forwarded; onActivityPause forwards the pause.
		MobclickAgent.onResume(activity);
	}

	@Override
	public void onActivityPause(Activity activity, AppInfo ai) {
		MobclickAgent.onPause(activity);
	}

	@Override
	public void onActivityFinish(Activity activity, AppInfo ai) {
	}
}
