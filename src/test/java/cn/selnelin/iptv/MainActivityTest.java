package cn.selnelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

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
}
