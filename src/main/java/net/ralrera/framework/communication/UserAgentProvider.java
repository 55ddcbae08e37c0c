package net.ralrera.framework.communication;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The user agent of every request: the app's USER_AGENT_APP_NAME string and its version, e.g.
 * "CurrencyWidget/1.0". The string is looked up by name, so the framework needs no app's R.
 */
public class UserAgentProvider {
	public static String getUserAgent(Context context) {
		// getIdentifier returns 0 when the app has no USER_AGENT_APP_NAME, and getString(0) then
		// throws.
		String name = context.getString(context.getResources().getIdentifier("USER_AGENT_APP_NAME", "string", context.getPackageName()));
		try {
			return name + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return name;
		}
	}
}
