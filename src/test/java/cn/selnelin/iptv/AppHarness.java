package cn.selnelin.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.selnelin.iptv.service.IcamService;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import photoframeserver.PhotoFrameServer;

/**
 * Runs the app as its host would: the photo-frame server stand-in on a fresh data folder, external
 * storage mounted, and the services MainActivity starts created. Statics the app keeps for the
 * life of its process start empty, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** The app's id at the server, as MainActivity registers it (Robolectric's MAC address). */
    static final String APP_ID = "APP_ID_PREFIX02:00:00:00:00:00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected PhotoFrameServer server;
    private ActivityController<MainActivity> mainController;

    @Before
    public void startHost() throws Exception {
        data = folder.newFolder("server");
        server = PhotoFrameServer.start(data);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.twCode = null;
        MainActivity.instance = null;
        IcamService.instance = null;
        setPrivateStatic(Picasso.class, "singleton", null);
        setPrivateStatic(BaseActivity.class, "autoUpdate", true);
    }

    private static void setPrivateStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stopHost() {
        // Closing detaches the list, so none of its scrolling or binding runs on into the next test.
        if (mainController != null) {
            mainController.close();
        }
        server.stop();
    }

    /** A file that USER sent to this app at the server. */
    protected File send(String user, String fileName, byte[] content) throws IOException {
        File file = new File(data, APP_ID + "/" + user + "/" + fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Launches MainActivity, creates the services it started, and waits for its first load. */
    protected MainActivity startMain() {
        // The host creates the started service while the activity comes up, before the list shows.
        mainController = Robolectric.buildActivity(MainActivity.class).create();
        runStartedServices();
        mainController.start().postCreate(null).resume().visible().topActivityResumed(true);
        MainActivity main = mainController.get();
        waitFor(() -> !main.isFirstLoad);
        return main;
    }

    /** Creates each service started since the last call, as the host does with a started service. */
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(IcamService.class.getName())) {
                Robolectric.buildService(IcamService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the main looper, the app's threads and the server run until done holds (a few seconds at most). */
    protected static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
