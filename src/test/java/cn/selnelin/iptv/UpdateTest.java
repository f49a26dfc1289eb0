package cn.selnelin.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppHarness {
    private final byte[] apk = new byte[5000];

    /** Puts a release with this version code on offer at the server. */
    private void offer(int versionCode, int isForce) throws Exception {
        File release = new File(data, "release");
        release.mkdirs();
        Files.write(new File(release, "photoFrame-2.0.apk").toPath(), apk);
        Files.writeString(new File(release, "release.properties").toPath(), "versionCode=" + versionCode
                + "\nversionName=2.0\nnote=fixes\nisforce=" + isForce + "\napk=photoFrame-2.0.apk\n");
    }

    @Test
    public void newerReleaseIsDownloadedAndInstalledOnYes() throws Exception {
        apk[4999] = 7;
        offer(2, 0);
        MainActivity main = startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("v2.0"));
        assertEquals("下次提醒", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        File downloaded = new File(Environment.getExternalStorageDirectory(), "PhotoFrame/bin/photoFrame.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DownloadProgressDialog));
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        offer(2, 0);
        new File(data, "release/photoFrame-2.0.apk").delete();
        MainActivity main = startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void forcedReleaseOffersUpgradeOrQuit() throws Exception {
        offer(2, 1);
        startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        offer(1, 0);
        startMain();
        waitFor(() -> ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(log -> log.msg.equals("NoNewVersion")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
