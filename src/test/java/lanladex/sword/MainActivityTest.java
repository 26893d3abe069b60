package lanladex.sword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends RunningGame {

    @Test
    public void startRunsTheGameUnderATransparentTouchViewAndRequestsAnAd() throws Exception {
        assertEquals("lanladex.sword", activity.getPackageName());
        assertTrue(activity.getApplicationInfo().targetSdkVersion <= 34);
        assertNull(activity.getActionBar());
        assertSame(activity.touchView, activity.frameLayout.getChildAt(1));
        assertNull(activity.touchView.getBackground());
        assertTrue(activity.mInterstitialAd.isLoaded());
        int time = onGame(() -> main.time);
        waitFor(() -> main.time > time);
    }
}
