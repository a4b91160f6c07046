/*
 * The program's start on this machine (README): jworkNativeActivity started under Robolectric as
 * Android starts it, the main looper pumped until the scene picker shows, and what shows printed:
 * its buttons with their texts and colours, the colour marker and the banner.
 */
package among.us.jwork;

import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Host host = new Host();
        jworkNativeActivity a = host.activity;
        System.out.println("Scene picker (" + (Host.shown(a.sceneLayer) ? "shown" : "hidden") + ")");
        for (int i = 0; i < a.sceneLayer.getChildCount(); i++) {
            View v = a.sceneLayer.getChildAt(i);
            if (!(v instanceof jworkNativeActivity.jButton)) continue;
            String text = "";
            for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                if (((ViewGroup) v).getChildAt(j) instanceof jworkNativeActivity.jLabel) {
                    text = ((jworkNativeActivity.jLabel) ((ViewGroup) v).getChildAt(j)).getText().toString();
                }
            }
            boolean marked = text.isEmpty() && Math.abs(a.colorMarker.getX() - v.getX() + a.colorButtonSize * 0.05f) < 1;
            System.out.printf("  button %-8s colour #%08x at (%.0f, %.0f)%s%n", text.isEmpty() ? "colour " + v.getId() : text,
                    Host.color(v), v.getX(), v.getY(), marked ? "  <- marker" : "");
        }
        System.out.println("  banner " + a.adView.getAdUnitId() + (Host.shown(a.adView) ? " shown" : " hidden"));
        host.close();
    }
}
