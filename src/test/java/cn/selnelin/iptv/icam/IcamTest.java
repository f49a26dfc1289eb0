package cn.selnelin.iptv.icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.selnelin.iptv.AppHarness;
import cn.selnelin.iptv.DoubleVideoActivity;
import cn.selnelin.iptv.MainActivity;
import cn.selnelin.iptv.R;
import cn.selnelin.iptv.SharedPreferencesHandler;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.service.CameraService;
import cn.selnelin.iptv.service.IcamService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Jobs 10 to 15 through the icam stand-in. Its accounts live as long as the test JVM, so each
 * test is a device of its own (its own MAC address) with numbers of its own.
 */
public class IcamTest extends AppHarness {
    private static final AtomicInteger devices = new AtomicInteger();
    private final Context app = RuntimeEnvironment.getApplication();
    private String device;

    @Before
    public void newDevice() {
        useDevice(String.format("02:00:00:00:10:%02x", devices.incrementAndGet()));
    }

    private void useDevice(String mac) {
        device = mac;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The captcha the stand-in last "sent by SMS" to this number. */
    private static String smsCode(String phone) throws Exception {
        File sms = new File(System.getenv("ICAM_SMS_FILE"));
        String code = null;
        for (String line : sms.exists() ? Files.readAllLines(sms.toPath()) : List.<String>of()) {
            if (line.startsWith(phone + " ")) {
                code = line.substring(phone.length() + 1);
            }
        }
        return code;
    }

    /** Binds this device to the number, as registering does, then sets its password. */
    private void bind(String phone, String password) throws Exception {
        IcamService.jni.accountConfirm(phone, device);
        assertEquals(0, IcamService.jni.registerAccount(phone, device, smsCode(phone)));
        assertEquals(0, IcamService.jni.login(phone, phone.substring(5)));
        assertEquals(0, IcamService.jni.changePassword(phone.substring(5), password));
    }

    private IcamService createIcamService() {
        return Robolectric.buildService(IcamService.class).create().get();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the text into the field, clicks the button and gives the toast it shows. */
    private static String submit(Activity activity, int field, String text, int button) {
        type(activity, field, text);
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the captcha and presses register; the answer comes after the click, off the main thread. */
    private static String register(RegisterStep2Activity step2, String code) {
        int toasts = ShadowToast.shownToastCount();
        type(step2, R.id.verifyCodeEditText, code);
        step2.findViewById(R.id.registerBtn).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        waitFor(() -> ShadowToast.shownToastCount() > toasts && !step2.progressDialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerFromTheCodeCardBindsTheDeviceAndLogsIn() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity main = startMain();
        MainActivity.recyclerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterStep1Activity step1 = open(RegisterStep1Activity.class, shadowOf(main).getNextStartedActivity());

        assertEquals("验证码已发送", submit(step1, R.id.phoneNumEditText, "13800001001", R.id.verifyCodeBtn));
        RegisterStep2Activity step2 = open(RegisterStep2Activity.class, shadowOf(step1).getNextStartedActivity());
        AtomicBoolean refreshed = new AtomicBoolean();
        MainActivity.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                refreshed.set(true);
            }
        });
        assertEquals("登录成功", register(step2, smsCode("13800001001")));
        assertEquals("13800001001", IcamService.jni.getAccount(device));
        assertTrue(IcamService.instance.isLogin);
        assertEquals("001001", SharedPreferencesHandler.getString(app, "Password", ""));
        assertTrue(refreshed.get());
        assertTrue(step2.isFinishing());
    }

    @Test
    public void tenDigitNumberIsRefusedAndNothingIsSent() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        createIcamService();
        RegisterStep1Activity step1 = Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();

        assertEquals(app.getString(R.string.toast_input_correct_phonenum),
                submit(step1, R.id.phoneNumEditText, "1380000100", R.id.verifyCodeBtn));
        assertNull(smsCode("1380000100"));
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void numberBoundToAnotherDeviceIsBoundHereAfterConfirming() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        startMain();
        String here = device;
        newDevice();
        bind("13800001002", "other1");
        useDevice(here);
        RegisterStep1Activity step1 = Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();

        submit(step1, R.id.phoneNumEditText, "13800001002", R.id.verifyCodeBtn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现手机号码已绑定到另一台设备上是否确定绑定到这台设备？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterStep2Activity step2 = open(RegisterStep2Activity.class, shadowOf(step1).getNextStartedActivity());
        String code = smsCode("13800001002");
        assertEquals("验证码不正确", register(step2, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1)));

        register(step2, code);
        assertEquals("13800001002", IcamService.jni.getAccount(here));
    }

    @Test
    public void accountScreenShowsTheNumberAndItsLoginViewChecksThePassword() throws Exception {
        createIcamService();
        bind("13800001003", "secret1");
        MainActivity main = startMain();
        assertFalse(IcamService.instance.isLogin);
        MainActivity.recyclerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CountInfoActivity info = open(CountInfoActivity.class, shadowOf(main).getNextStartedActivity());

        assertEquals("13800001003", ((TextView) info.findViewById(R.id.phoneNumTextView)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.passwordView).getVisibility());
        assertEquals("密码错误", submit(info, R.id.passwordEditText, "wrong1", R.id.modifyPasswordBtn));

        assertEquals("登录成功", submit(info, R.id.passwordEditText, "secret1", R.id.modifyPasswordBtn));
        assertTrue(IcamService.instance.isLogin);
        assertEquals("secret1", SharedPreferencesHandler.getString(app, "Password", ""));
    }

    @Test
    public void passwordChangesWithinItsRulesAndTheNewOneLogsIn() throws Exception {
        createIcamService();
        bind("13800001004", "secret1");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.oldPasswrodEditText, "secret1");

        assertEquals("新密码必须大于6位小于12位", submit(modify, R.id.newPasswordEditText, "abc12", R.id.modifyPasswordBtn));
        assertEquals("新密码不能包含特殊字符", submit(modify, R.id.newPasswordEditText, "abc12#", R.id.modifyPasswordBtn));

        assertEquals("修改成功", submit(modify, R.id.newPasswordEditText, "abc123", R.id.modifyPasswordBtn));
        assertEquals("abc123", SharedPreferencesHandler.getString(app, "Password", ""));
        assertEquals(0, IcamService.jni.login("13800001004", "abc123"));
    }

    @Test
    public void serviceLogsInWithTheSavedPasswordAndSetVideoDrivesTheCamera() throws Exception {
        createIcamService();
        bind("13800001005", "saved99");
        SharedPreferencesHandler.putString(app, "Password", "saved99");
        IcamService service = createIcamService();
        assertTrue(service.isLogin);

        IcamService.setVideo(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        IcamService.setVideo(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cameraServiceUsesTheFrontCameraItsBestSizeAndTheRateNearestTen() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera front = Camera.open(1);
        Camera.Parameters offered = front.getParameters();
        offered.set("preview-size-values", "1920x1080,720x480,640x480,1280x720,800x600");
        offered.set("preview-frame-rate-values", "5,8,15,30");
        front.release();
        createIcamService();
        Robolectric.buildService(CameraService.class).create();

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        SurfaceView surface = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0).findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters chosen = Camera.open(1).getParameters();
        assertEquals(1280, chosen.getPreviewSize().width);
        assertEquals(720, chosen.getPreviewSize().height);
        assertEquals(8, chosen.getPreviewFrameRate());
    }

    @Test
    public void twoWayVideoShowsFullScreenAndBackHidesIt() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity main = startMain();
        main.handler.removeMessages(MainActivity.AUTO_PLAY);

        IcamService.setVideo(3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DoubleVideoActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DoubleVideoActivity> controller = Robolectric.buildActivity(DoubleVideoActivity.class, started).setup();
        DoubleVideoActivity video = controller.get();
        View window = video.twoWayVideoView.findViewById(R.id.twoWayVideoview);
        assertEquals(Utils.getDisplaySize(video).x, window.getLayoutParams().width);
        assertEquals(Utils.getDisplaySize(video).y, window.getLayoutParams().height);
        assertFalse(main.handler.hasMessages(MainActivity.AUTO_PLAY));

        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, window.getLayoutParams().width);
        assertTrue(video.isFinishing());
        assertTrue(main.handler.hasMessages(MainActivity.AUTO_PLAY));
        controller.pause().stop().destroy();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(video.twoWayVideoView));
    }
}
