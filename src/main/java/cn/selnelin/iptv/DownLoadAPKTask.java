/*
 * Downloads an APK over HTTP into a folder on external storage, shows byte progress in a
 * DownloadProgressDialog and hands the finished file to Utils.installFromSD. doInBackground takes
 * the folder, file name and URL in that order and returns one of the status codes.
 * onProgressUpdate shows the dialog on the first update, then passes it the total and the running
 * byte count. onPostExecute installs the file or shows a toast for the status, and then dismisses
 * the dialog.
 */
package cn.selnelin.iptv;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import cn.selnelin.iptv.Process.HttpGetHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadAPKTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Content length of the response in bytes. onProgressUpdate reads it on the UI thread as the
     * dialog's maximum.
     */
    protected int size;
    /**
     * Running count of bytes written, published after each chunk. It is never reset, which matches
     * AsyncTask allowing a task to execute only once.
     */
    protected int progress=0;
    public DownloadProgressDialog pdialog;
    private boolean firstShow = true;
    private String strSoftwareName="";
    private String strSoftwareDownloadUri="";
    private String strFolderName="";
    private Context mContext;
    private static final int DOWNLOAD_OK = 0;
    private static final int NO_SDCARD = 1;// sdcard不够容量
    private static final int NO_NETWORK = 2;// 网络未连接
    private static final int DOWNLOAD_FAIL = 3;// 下载失败
    private static final int GET_FILESIZE_FAIL = 4;// 获取文件大小失败


    public DownLoadAPKTask(Context context) {
        mContext = context;
        // The dialog cannot be cancelled with back; in this class it is closed only by
        // onPostExecute.
        pdialog = new DownloadProgressDialog(context);
        pdialog.setCancelable(false);
    }
    

    @Override
    protected Integer doInBackground(String... params) {
        strFolderName = params[0];
        strSoftwareName = params[1];
        strSoftwareDownloadUri = params[2];

        if (HttpGetHandler.isConnect(mContext)) {// 检测网络是否连接
            try {
                // Only mounted external storage counts; any other state returns NO_SDCARD.
                boolean sdCardExist = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);

                if (sdCardExist) {// 有SD卡

                    // 文件保存路径
                    String SDPATH = Environment.getExternalStorageDirectory() + "/";
                    String strPath = SDPATH + strFolderName;
                    File tmpFile = new File(strPath);
                    if (!tmpFile.exists()) {
                        tmpFile.mkdirs();
                    }
                    File file = new File(strPath + "/" + strSoftwareName);
                    // 打开一个HTTP连接
                    try {
                        URL url = new URL(strSoftwareDownloadUri);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        // 30 s to connect and 150 s between reads. A transfer that stalls longer
                        // throws into the catch below and returns DOWNLOAD_FAIL.
                        conn.setConnectTimeout(30000);// 设置连接超时为30秒
                        conn.setReadTimeout(150000);
                        InputStream is = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(file);

                        byte buf[] = new byte[1024];
                        conn.connect();
                        double count = 0;
                        // A status of 400 or above returns DOWNLOAD_FAIL. A content length of -1,
                        // as for a response that gives no length, returns GET_FILESIZE_FAIL, since
                        // the dialog needs a total for setMax.
                        if (conn.getResponseCode() >= 400) {
                            return DOWNLOAD_FAIL;
                        } else {
                            size = conn.getContentLength();
                            if (size == -1) {
                                return GET_FILESIZE_FAIL;
                            }
                        }

                        // The loop condition never turns false, so the loop ends only through a
                        // break: cancellation, end of stream (read returns -1) or a null stream.
                        do {
                            if (isCancelled()) {
                                // A cancelled download deletes the partial file. AsyncTask then
                                // calls onCancelled rather than onPostExecute, so nothing is
                                // installed.
                                file.delete();
                                break;
                            }
                            if (is != null) {
                                int numRead = is.read(buf);
                                if (numRead <= 0) {
                                    break;
                                }

                                progress+=numRead;
                                fos.write(buf, 0, numRead);
                                // For a 3,145,728-byte APK, progress 1,572,864 shows in the dialog
                                // as 1.5 of 3 M, or 50%.
                                publishProgress(progress);
                            } else {
                                break;
                            }
                        } while (count <= 100);

                        conn.disconnect();
                        fos.close();
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return DOWNLOAD_FAIL;
                    }

                    return DOWNLOAD_OK;

                } else {
                    return NO_SDCARD;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return DOWNLOAD_FAIL;
            }
        } else {
            return NO_NETWORK;
        }

    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        int progress = values[0];
        // show() runs the dialog's onCreate, which creates the handler that setProgress posts to.
        // The dialog must therefore be shown before the first setProgress.
        if (firstShow) {
            try {
                pdialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            firstShow = false;
        }
        // setMax comes before setProgress each time because the dialog divides the progress by the
        // unit that setMax picks.
        pdialog.setMax(size);
        pdialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case DOWNLOAD_OK:
                Utils.installFromSD(mContext, strFolderName, strSoftwareName);
                break;
            case NO_SDCARD:
                Toast.makeText(mContext, "SD卡容量不足", Toast.LENGTH_SHORT).show();
                break;
            case NO_NETWORK:
                Toast.makeText(mContext, "网络未连接，无法进行下载操作", Toast.LENGTH_SHORT).show();
                break;
            case DOWNLOAD_FAIL:
                Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                break;
            case GET_FILESIZE_FAIL:
                Toast.makeText(mContext, "获取文件大小失败", Toast.LENGTH_SHORT).show();
                break;
        }
        // Dismissed whatever the status, failures included.
        pdialog.dismiss();
    }

}
