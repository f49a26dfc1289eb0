package cn.selnelin.iptv.icam;

import android.content.Context;
import android.os.PowerManager;

/**
 * 摄像头工作期间保持屏幕和CPU唤醒
 */
public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    private WakeLocker() {
    }

    public static void acquire(Context context, String tag) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
