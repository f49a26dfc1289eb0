/*
 * Keeps one static, process-wide session ID string, initially empty.
 */
package cn.selnelin.iptv;

import android.app.Application;

public class MainApplication extends Application {



	public static String sessionID = "";

	@Override
	public void onCreate() {
		super.onCreate();

	}





}
