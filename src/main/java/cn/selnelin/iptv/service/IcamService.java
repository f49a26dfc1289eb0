/*
 * Logs the device's account into the native library on creation, and starts or stops the camera
 * service and the two-way video screen on request. onCreate creates the shared IcamJni and sets
 * the static instance, which setVideo and the handler rely on. setVideo turns a command number
 * into a message, so the work runs on the handler's thread.
 */
package cn.selnelin.iptv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.selnelin.iptv.DoubleVideoActivity;
import cn.selnelin.iptv.SharedPreferencesHandler;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.jni.IcamJni;

import mediastream.AndroidVideoWindowImpl;
import mediastream.GL2JNIView;

public class IcamService extends Service {

	public static IcamService instance;
	public static IcamJni jni = null;
	private Intent cameraServiceIntent = null;
	private static GL2JNIView glSurfaceView;
	public static AndroidVideoWindowImpl mVideoWindow;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams wmParams;
	public static View twoWayVideoView;
	public boolean isLogin = false;


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		jni = new IcamJni();
		cameraServiceIntent = new Intent().setClass(getApplicationContext(),CameraService.class);
		// The account is looked up by MAC address; if none is returned, no login happens and
		// isLogin stays false.
		String account = jni.getAccount(Utils.getMacAddress(instance));
		String password = SharedPreferencesHandler.getString(IcamService.instance, "Password", "");
		if (!TextUtils.isEmpty(account)) {
			if (TextUtils.isEmpty(password)) {
				// With no stored password, the last six characters of the account are used, so
				// abcd123456 gives 123456; the account needs at least six characters or substring
				// throws.
				password = account.substring(account.length() - 6,account.length());
			}
			int result = jni.login(account, password);
			// Zero from login means success; only then is the password saved for later starts.
			if (result == 0) {
				System.out.println("登录成功");
				SharedPreferencesHandler.putString(IcamService.instance,"Password", password);
				isLogin = true;
			} else {
				isLogin = false;
			}
		} 
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startCameraService() {
		if (cameraServiceIntent != null) {
			this.getApplicationContext().startService(cameraServiceIntent);
		}
	}

	private void stopCameraService() {
		if (cameraServiceIntent != null) {
			this.getApplicationContext().stopService(cameraServiceIntent);
		}
	}

	@Override
	public void onDestroy() {
		if (cameraServiceIntent != null)
			stopService(cameraServiceIntent);
	}

	/**
	 * Bound to the Looper of the thread that first loads this class. Messages 1 and 2 start and
	 * stop CameraService, and 2 also closes any open DoubleVideoActivity. Message 3 opens that
	 * activity only when jni exists and a camera is present.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				instance.startCameraService();
				break;
			case 2:
				instance.stopCameraService();
				if(DoubleVideoActivity.instance !=null){
					DoubleVideoActivity.setWindowShow(false);
					DoubleVideoActivity.instance.finish();
				}
				System.out.println("setWindowShow(false)");
				break;
			case 3:
				if (IcamService.jni != null&&Utils.isExistCamera()) {
					instance.startActivity(new Intent(instance,DoubleVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} 
				break;
			default:
				break;
			}
		}
	};

	public static void setVideo(int command) {
		// Commands sent before onCreate, or other than 1 to 3, are dropped.
		if (instance == null)
			return;
		switch (command) {
		case 1:
			handler.sendEmptyMessage(1);
			break;
		case 2:
			handler.sendEmptyMessage(2);
			break;
		case 3:
			handler.sendEmptyMessage(3);
			break;
		default:
			break;
		}
	}

}
