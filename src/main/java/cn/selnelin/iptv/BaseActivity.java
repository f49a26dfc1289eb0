/*
 * Checks the server for a newer app version and offers to download it. The check runs on creation,
 * only when a network connection exists, and only while the static autoUpdate flag is set. update
 * sets two listeners on an Updater, then calls checkVersion with the installed version code and
 * the version URL. The new-version listener builds an AlertDialog whose buttons start a
 * DownLoadAPKTask, close the dialog or end the process. Because autoUpdate is static, once the
 * automatic check has run it is skipped for every later instance in the process, while
 * update(true) can still be called directly.
 */
package cn.selnelin.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.selnelin.iptv.Process.HttpGetHandler;

import java.lang.reflect.Field;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    private Updater mUpdater;
    private boolean isShowNoNewVersion = false;
    /**
     * Static, so it is shared by every BaseActivity instance in the process. If the first instance
     * starts offline, the flag stays true and the next instance with a connection tries the check.
     */
    private static boolean autoUpdate = true;
    public boolean firstShow = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The Updater must exist before update() runs, because update sets its listeners and
        // starts the check on it.
        mUpdater = new Updater(this);
        if (HttpGetHandler.isConnect(this) && autoUpdate) {
            try {
                update(false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            autoUpdate = false;
        }
    }

    protected void update(boolean showNoNewVersion) throws PackageManager.NameNotFoundException {
        firstShow = true;
        isShowNoNewVersion = showNoNewVersion;
        // Both listeners are set before checkVersion so they are in place when the Updater reports
        // its result.
        mUpdater.setOnHasNewVersionListener(new Updater.HasNewVersion() {

            @Override
            public void onHasNewVersionListener(String updateLog, boolean isForceUpdate, String serverVersionName) {
                String strUpdateLog = "\n更新内容：\n" + updateLog;
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.create();
                builder.setTitle("版本升级");
                builder.setMessage("发现新版本v" + serverVersionName + "，是否更新？" + strUpdateLog);
                builder.setIcon(R.drawable.global_icamon);

                // A forced update leaves no way out but upgrading or ending the process: the
                // dialog is not cancelable and its negative button kills the process.
                if (isForceUpdate) {
                    builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            try {
                                // The AlertDialog's superclass is Dialog, which declares mShowing.
                                // Dialog's dismiss does nothing while that field is false, so
                                // clearing it keeps this dialog on screen after the click while
                                // the APK downloads. If the reflection throws, the exception is
                                // only printed and the dialog closes as usual.
                                Field field = arg0.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为false，表示对话框已关闭
                                field.set(arg0, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // With no APK URL from the Updater nothing is downloaded, and the
                            // click only leaves the dialog up.
                            if (!TextUtils.isEmpty(mUpdater.getAPKDownloadUrl())) {
                                DownLoadAPKTask download = new DownLoadAPKTask(BaseActivity.this);
                                // Arguments go in the order DownLoadAPKTask reads them: folder,
                                // file name, URL.
                                download.execute(Utils.UPDATE_APK_DIR, Utils.APK_NAME, mUpdater.getAPKDownloadUrl());
                            }
                        }

                    });
                    builder.setCancelable(false);
                    builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining a forced update ends the app's own process.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    });
                } else {
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // An empty download URL makes 是 do nothing beyond closing the dialog.
                            if (TextUtils.isEmpty(mUpdater.getAPKDownloadUrl())) {
                            } else {
                                DownLoadAPKTask mTask = new DownLoadAPKTask(BaseActivity.this);
                                mTask.execute(Utils.UPDATE_APK_DIR, Utils.APK_NAME, mUpdater.getAPKDownloadUrl());
                            }
                        }
                    });
                    // 下次提醒 only closes the dialog; the version is offered again the next time
                    // update runs.
                    builder.setNegativeButton("下次提醒", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }

                builder.show();
            }
        });

        mUpdater.setOnNoNewVersionListener(new Updater.NoNewVersion() {

            @Override
            public void onNoNewVersionListener() {
                Log.d(TAG, "NoNewVersion");
            }
        });
        mUpdater.checkVersion(Utils.getVersionCode(this), Constant.IPTVURL.UPDATE);
    }



}
