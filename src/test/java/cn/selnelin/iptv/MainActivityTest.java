package cn.selnelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.selnelin.iptv.DataBase.MyDataBaseOpenHelper;
import cn.selnelin.iptv.icam.RegisterStep1Activity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    private static File cachedPhoto(String fileName) {
        return new File(Environment.getExternalStorageDirectory(), "PhotoFrame/images/" + fileName);
    }

    private static int recordedFiles() {
        return MainActivity.dbHelper.getReadableDatabase().query("WeixinTVFile", null, null, null, null, null, null).getCount();
    }

    /** Long press on the list, then confirm the dialog: sends the delete of the highlighted card. */
    private static void deleteHighlightedCard() {
        MainActivity.recyclerView.performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click and the dialog's close come as messages, ahead of the server's reply.
        while (confirm.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void startShowsVersionAndListAndOpensHelpOnMenu() throws Exception {
        send("alice", "a.jpg", new byte[] {1, 2, 3});
        MainActivity main = startMain();

        assertEquals("v1.0", ((TextView) main.findViewById(R.id.versionNameTextView)).getText().toString());
        assertEquals(2, main.mMediaList.size());
        assertTrue(main.mMediaList.get(0) instanceof TwoDimensionCode);

        MainActivity.recyclerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registersThenListsCodeFeedAndCacheAndPollsForNewFiles() throws Exception {
        send("alice", "a.jpg", new byte[] {1});
        send("bob", "b.mp4", new byte[] {2});
        File cached = cachedPhoto("c.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {3});
        ContentValues row = new ContentValues();
        row.put("url", Constant.IPTVURL.URL_HOST + "files/" + APP_ID + "/carol/c.jpg");
        row.put("fileName", "c.jpg");
        row.put("userName", "carol");
        row.put("fileType", "jpg");
        row.put("time", "2026-01-01 00:00:00");
        new MyDataBaseOpenHelper(RuntimeEnvironment.getApplication(), "WeixinTVApplication.db", null, 1)
                .getWritableDatabase().insert("WeixinTVFile", "id", row);

        MainActivity main = startMain();

        assertTrue(new File(data, APP_ID).isDirectory());
        assertEquals(4, main.mMediaList.size());
        assertTrue(((TwoDimensionCode) main.mMediaList.get(0)).getUrl().endsWith("/qrcode/" + APP_ID + ".png"));
        assertEquals("alice", ((Photo) main.mMediaList.get(1)).getUserName());
        assertTrue(((Movie) main.mMediaList.get(2)).getUrl().endsWith("/bob/b.mp4"));
        assertEquals("c.jpg", ((Photo) main.mMediaList.get(3)).getFileName());

        waitFor(() -> main.asyncTaskHashMap.isEmpty() && !new File(data, APP_ID + "/alice/a.jpg").exists()
                && !new File(data, APP_ID + "/bob/b.mp4").exists());
        send("dave", "d.jpg", new byte[] {4});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_MILLIS));
        waitFor(() -> "您的相册更新了~~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, main.mMediaList.size());
        assertEquals("dave", ((Photo) main.mMediaList.get(1)).getUserName());
    }

    @Test
    public void refusedRegistrationIsTriedAgainAMinuteLater() throws Exception {
        File taken = new File(data, APP_ID);
        Files.write(taken.toPath(), new byte[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        waitFor(() -> main.handler.hasMessages(MainActivity.RE_REGISTER));

        taken.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_MILLIS));
        waitFor(() -> !main.isFirstLoad);
        assertTrue(taken.isDirectory());
    }

    @Test
    public void pollWithoutNetworkIsTriedAgainAMinuteLater() throws Exception {
        MainActivity main = startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_MILLIS));
        waitFor(() -> main.handler.hasCallbacks(main.runnable));

        shadowOf(cm).setActiveNetworkInfo(online);
        send("dave", "d.jpg", new byte[] {4});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_MILLIS));
        waitFor(() -> main.mMediaList.size() == 2);
    }

    @Test
    public void loadLeavesTheShownListToTheMainThread() throws Exception {
        MainActivity main = startMain();
        send("dave", "d.jpg", new byte[] {4});
        MainActivity.LoadDataAsyncTask load = main.new LoadDataAsyncTask();
        load.onPreExecute();
        Integer result = load.doInBackground(new Object[0]);
        assertEquals(1, main.mMediaList.size());

        load.onPostExecute(result);
        assertEquals("dave", ((Photo) main.mMediaList.get(1)).getUserName());
    }

    @Test
    public void withoutNetworkOpensWifiSettingsAndFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("无法连接服务器，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
        assertFalse(new File(data, APP_ID).exists());
    }

    @Test
    public void shownPhotoIsDownloadedRecordedAndDroppedAtTheServer() throws Exception {
        File sent = send("alice", "a.jpg", new byte[] {1, 2, 3});
        startMain();

        File local = cachedPhoto("a.jpg");
        waitFor(() -> local.length() == 3 && !sent.exists());
        try (Cursor cursor = MainActivity.dbHelper.getReadableDatabase().query("WeixinTVFile",
                new String[] {"fileName", "userName", "fileType"}, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.jpg", cursor.getString(0));
            assertEquals("alice", cursor.getString(1));
            assertEquals("jpg", cursor.getString(2));
        }
    }

    @Test
    public void failedDownloadIsNotRecordedAndFreesItsUrl() throws Exception {
        MainActivity main = startMain();
        Message download = main.handler.obtainMessage(MainActivity.DOWNLOAD_MSG);
        download.getData().putString("downloadUrl", Constant.IPTVURL.URL_HOST + "files/" + APP_ID + "/alice/gone.jpg");
        download.getData().putString("folderName", "PhotoFrame/images/");
        download.getData().putString("fileName", "gone.jpg");
        main.handler.handleMessage(download);

        waitFor(() -> main.asyncTaskHashMap.isEmpty());
        assertEquals(0, recordedFiles());
        assertFalse(cachedPhoto("gone.jpg").exists());
    }

    @Test
    public void deleteRemovesRowFileAndCardAndResetsBackground() throws Exception {
        send("alice", "a.jpg", new byte[] {1, 2, 3});
        MainActivity main = startMain();
        File local = cachedPhoto("a.jpg");
        waitFor(() -> main.asyncTaskHashMap.isEmpty() && local.exists());

        deleteHighlightedCard();

        waitFor(() -> main.mMediaList.size() == 1);
        assertFalse(local.exists());
        assertEquals(0, recordedFiles());
        assertEquals(R.drawable.main_bg_first, shadowOf(main.findViewById(R.id.mainView).getBackground()).getCreatedFromResId());
        MainActivity.recyclerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegisterStep1Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheConfirmedCardThoughTheHighlightMovedOn() throws Exception {
        send("a", "a.jpg", new byte[] {1});
        send("b", "b.jpg", new byte[] {2});
        MainActivity main = startMain();
        waitFor(() -> main.asyncTaskHashMap.isEmpty() && cachedPhoto("a.jpg").exists() && cachedPhoto("b.jpg").exists());

        deleteHighlightedCard();
        MainActivity.recyclerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        waitFor(() -> main.mMediaList.size() == 2);
        assertEquals("b", ((Photo) main.mMediaList.get(1)).getUserName());
        assertEquals(1, ((MyAdapter) MainActivity.recyclerView.getAdapter()).selectedItem);
    }

    @Test
    public void deleteOfAFileAlreadyGoneKeepsTheCard() throws Exception {
        send("alice", "a.jpg", new byte[] {1, 2, 3});
        MainActivity main = startMain();
        File local = cachedPhoto("a.jpg");
        waitFor(() -> main.asyncTaskHashMap.isEmpty() && local.exists());
        local.delete();

        deleteHighlightedCard();

        waitFor(() -> "删除的文件已不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, main.mMediaList.size());
        assertEquals(0, recordedFiles());
    }
}
