/*
 * Downloads one file from a URL into a folder under Utils.getSDCardPath(). On success it records
 * the file in the WeixinTVFile table and posts a delete request for it to the server.
 * doInBackground takes the URL, folder, file name, user name and time in that order, and returns a
 * status code without publishing progress. onPostExecute runs on the UI thread: it removes the URL
 * from MainActivity.instance.asyncTaskHashMap, then stores the row and posts to
 * Constant.IPTVURL.DELETE. MainActivity.instance and MainActivity.dbHelper must both be set by the
 * time the task finishes.
 */
package cn.selnelin.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import cn.selnelin.iptv.Process.HttpGetHandler;
import cn.selnelin.iptv.Process.PostData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Content length of the response, checked only for -1; the read loop does not compare the
     * bytes read against it.
     */
    protected int size;
    private String downloadUrl = "";
    private String folderName = "";
    private String fileName = "";
    private String userName = "";
    private String time = "";
    private String strfileType = "";
    private Context mContext;
    private static final int DOWNLOAD_OK = 0;
    private static final int NO_SDCARD = 1;// sdcard不够容量
    private static final int NO_NETWORK = 2;// 网络未连接
    private static final int DOWNLOAD_FAIL = 3;// 下载失败
    private static final int GET_FILESIZE_FAIL = 4;// 获取文件大小失败

    public DownloadAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        downloadUrl = params[0];
        folderName = params[1];
        fileName = params[2];
        userName = params[3];
        time = params[4];

        if (HttpGetHandler.isConnect(mContext)) {// 检测网络是否连接
            try {
                boolean sdCardExist = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);

                if (sdCardExist) {// 有SD卡
                    File imageDir = new File(Utils.getSDCardPath(), folderName);

                    // mkdirs runs whenever the path is not a directory, not only when it is
                    // missing.
                    if (!imageDir.isDirectory()) {
                        imageDir.mkdirs();
                    }
                    File file = new File(imageDir, fileName);
                    // 打开一个HTTP连接
                    try {
                        URL url = new URL(downloadUrl);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setConnectTimeout(30000);// 设置连接超时为30秒
                        // A 3 s read timeout makes any pause of that length throw into the inner
                        // catch, which deletes the partial file.
                        conn.setReadTimeout(3000);
                        try {
                            InputStream is = conn.getInputStream();
                            FileOutputStream fos = new FileOutputStream(file);

                            byte buf[] = new byte[1024];
                            conn.connect();
                            double count = 0;
                            // A status of 400 or above gives DOWNLOAD_FAIL; an unknown length (-1)
                            // gives GET_FILESIZE_FAIL.
                            if (conn.getResponseCode() >= 400) {
                                return DOWNLOAD_FAIL;
                            } else {
                                size = conn.getContentLength();
                                if (size == -1) {
                                    return GET_FILESIZE_FAIL;
                                }
                            }

                            // The loop ends only through a break: cancellation, end of stream or a
                            // null stream.
                            do {
                                if (isCancelled()) {
                                    file.delete();
                                    break;
                                }
                                if (is != null) {
                                    int numRead = is.read(buf);
                                    if (numRead <= 0) {
                                        break;
                                    }
                                    fos.write(buf, 0, numRead);
                                } else {
                                    break;
                                }
                            } while (count <= 100);
                            conn.disconnect();
                            fos.close();
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("IO-->" + e.toString());
                            file.delete();
                            return DOWNLOAD_FAIL;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("http--->" + e.toString());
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
    protected void onPostExecute(Integer result) {
        // Whatever the result, the URL may be asked for again and the poll may go on.
        if (MainActivity.instance.asyncTaskHashMap.containsKey(downloadUrl)) {
            MainActivity.instance.asyncTaskHashMap.remove(downloadUrl);
        }
        // NO_NETWORK and DOWNLOAD_FAIL match no case, so they show nothing.
        switch (result) {
            case DOWNLOAD_OK:
                ContentValues cv = new ContentValues();
                cv.put("url", downloadUrl);
                cv.put("fileName", fileName);
                cv.put("userName", userName);
                // The file type comes from the suffix of downloadUrl, not from fileName.
                cv.put("fileType", Utils.getSuffixFileNameFromUrl(downloadUrl));
                cv.put("time", time);
                SQLiteDatabase db = MainActivity.dbHelper.getWritableDatabase();
                // The nullColumnHack "id" only matters for empty values, and cv always holds five
                // columns here.
                db.insert("WeixinTVFile", "id", cv);
                String userStr = Utils.getUserTagFromUrl(downloadUrl);
                // The delete request names the file by fileName and the user by the tag taken from
                // the URL. app_id is the prefix string followed by the MAC address from
                // Utils.getMacAddress.
                PostData deleteData = new PostData(Constant.IPTVURL.DELETE, new String[] {
                        "app_id", "user", "file"
                }, new String[] {
                        "APP_ID_PREFIX" + Utils.getMacAddress(mContext), userStr, fileName
                });
                deleteData.post(new StringBuilder());
                // Both listeners are empty, so whether the delete succeeds has no effect here.
                deleteData.setOnPostOK(new PostData.PostOKListener() {

                    @Override
                    public void onPostOK() {
                    }
                });
                deleteData.setOnPostFail(new PostData.PostFailListener() {

                    @Override
                    public void onPostFail() {
                    }
                });
                break;
            case NO_SDCARD:
                Toast.makeText(mContext, "SD卡容量不足", Toast.LENGTH_SHORT).show();
                break;
            case GET_FILESIZE_FAIL:
                Toast.makeText(mContext, "获取文件大小失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
