/*
 * Checks the start screen and app-wide settings: the scene picker with its eight colour buttons,
 * the colour kept in shared preferences across starts, the ad ids and interstitial reload, Back,
 * and the hidden system bars. The restart test closes one Host and makes another, so only the
 * preferences carry state between them.
 */
package among.us.jwork;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import org.junit.Test;

/** Jobs 1, 2, 15 and 16: the start, the colour, the ads, Back and the system bars. */
public class StartTest extends HostTest {
    int savedColor(jworkNativeActivity a) {
        // The saved colour index, or -1 when none is stored.
        return a.getSharedPreferences("data", Context.MODE_PRIVATE).getInt(a.prefKey, -1);
    }

    float markerX(jworkNativeActivity a, int color) {
        // Colour buttons sit 1.2 button sizes apart; e.g. start 50, size 100, colour 3 gives 410.
        return a.colorStartX + color * a.colorButtonSize * 1.2f;
    }

    @Test
    public void startShowsScenePickerWithSavedRandomColor() {
        assertEquals(1920f, a.getScrW(), 0);
        assertEquals(1080f, a.getScrH(), 0);
        assertTrue(Host.shown(a.sceneLayer));
        // Three scene buttons, eight colour buttons with their palette colours, the marker.
        assertEquals(3 + 8 + 1, a.sceneLayer.getChildCount());
        for (int i = 0; i < 8; i++) {
            View b = a.sceneLayer.getChildAt(3 + i);
            assertEquals(i, b.getId());
            assertEquals(a.getColorArrColor(i), Host.color(b));
        }
        int saved = savedColor(a);
        // Some colour is saved even before any tap.
        assertTrue(saved >= 0 && saved < 8);
        assertEquals(markerX(a, saved), a.colorMarker.getX(), 0.5f);
        assertTrue(Host.shown(a.adView));
    }

    @Test
    public void colorTapMovesMarkerAndIsKeptForTheNextStart() {
        // Three on, wrapped, so it always differs from the saved one; e.g. 6 gives 1.
        int color = (savedColor(host.activity) + 3) % 8;
        host.activity.sceneLayer.getChildAt(3 + color).performClick();
        assertEquals(markerX(host.activity, color), host.activity.colorMarker.getX(), 0.5f);
        host.close();
        // A new Host is a fresh start that must read the colour back.
        host = new Host();
        assertEquals(color, savedColor(host.activity));
        assertEquals(markerX(host.activity, color), host.activity.colorMarker.getX(), 0.5f);
        host.pickScene(0);
        int player = host.activity.playerId;
        assertEquals(host.activity.getColorArrColor(color), host.activity.getRoleColor(player));
    }

    @Test
    public void adsLoadAndAShownInterstitialLoadsTheNext() {
        assertEquals("ca-app-pub-0000000000000000/8724566580", a.adView.getAdUnitId());
        InterstitialAd first = a.interstitialAd;
        assertEquals("ca-app-pub-0000000000000000/6193772017", first.getAdUnitId());
        // In the stub show dismisses at once, which is expected to load the next interstitial.
        a.showAd(true);
        assertNotSame(first, a.interstitialAd);
        assertTrue(a.checkAdIds());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongAdUnitIdClosesTheActivity() {
        // An id one digit off from the expected one; the stub loads at once, so the callback swaps
        // the activity's ad before the check.
        InterstitialAd.load(a, "ca-app-pub-0000000000000000/6193772018", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        a.interstitialAd = ad;
                    }
                });
        assertFalse(a.checkAdIds());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backDoesNothingAndSystemBarsStayHidden() {
        a.onBackPressed();
        assertFalse(a.isFinishing());
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masked so that only the two hiding flags are compared.
        assertEquals(hidden, a.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }
}
