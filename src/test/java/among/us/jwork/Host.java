package among.us.jwork;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts jworkNativeActivity the way Android does (shared/jobs.md) and pumps its main looper
 * while the native game thread and the Java timers run.
 */
public final class Host {
    public final ActivityController<jworkNativeActivity> controller;
    public final jworkNativeActivity activity;

    public Host() {
        controller = Robolectric.buildActivity(jworkNativeActivity.class).setup();
        activity = controller.get();
        await(() -> activity.sceneLayer != null && activity.colorMarker != null, 10000);
    }

    /** Pumps the main looper until done holds, failing after ms milliseconds. */
    public static void await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps the main looper for ms milliseconds. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Sends one touch event to the overlay's touch listener, as the screen would. */
    public void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.rootLayout.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the centre of a button that takes no touches of its own. */
    public void tapOverlay(View button) {
        float x = button.getX() + button.getWidth() / 2f, y = button.getY() + button.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
