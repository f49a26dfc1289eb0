package cn.selnelin.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

import photoframeserver.PhotoFrameServer;

/**
 * The start command of the README: launches MainActivity in Robolectric against the server
 * stand-in, on the data folder that -Dphotoframe.data names (else an empty one), prints what the
 * main screen shows, then presses MENU.
 */
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        String dataDir = System.getProperty("photoframe.data");
        if (dataDir != null) {
            server.stop();
            data = new File(dataDir).getAbsoluteFile();
            server = PhotoFrameServer.start(data);
        }
        MainActivity main = startMain();
        System.out.println("Shown: " + ((TextView) main.findViewById(R.id.versionNameTextView)).getText());
        for (Object item : main.mMediaList) {
            if (item instanceof TwoDimensionCode) {
                System.out.println("Card: QR code " + ((TwoDimensionCode) item).getUrl());
            } else if (item instanceof Photo) {
                System.out.println("Card: photo " + ((Photo) item).getUrl());
            } else {
                System.out.println("Card: video " + ((Movie) item).getUrl());
            }
        }
        MainActivity.recyclerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        System.out.println("MENU opens: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
    }
}
