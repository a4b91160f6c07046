/*
 * Runs the activity under Robolectric and gives the tests ways to wait, tick, touch and inspect
 * it. await and run poll in wall-clock time, idling the main looper every 10 ms so that work other
 * threads post to it gets applied. moveRound and tickUntil hand timer ticks to the test, and close
 * ends the activity's lifecycle.
 */
package among.us.jwork;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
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
        // Pumps the looper until both picker views are set, failing after 10 s.
        await(() -> activity.sceneLayer != null && activity.colorMarker != null, 10000);
    }

    /** Pumps the main looper until done holds, failing after ms milliseconds. */
    public static void await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Runs every task queued on the main looper, so updates posted from other threads land
            // before done is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep lets the other threads progress between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps scene i's button, the first three children of the scene picker. */
    public void pickScene(int i) {
        activity.sceneLayer.getChildAt(i).performClick();
    }

    /**
     * Picks scene i and replays until the player is the killer or an innocent, as asked; then
     * stops the Java timer, so that the test drives its ticks, and ends the identity note.
     */
    public void moveRound(int scene, boolean killer) {
        // After the pick, each startRound draws the sides again, so the loop repeats until the
        // draw gives the wanted side.
        pickScene(scene);
        while (activity.getIsSpy(activity.playerId) != killer) activity.startRound();
        // Stopped first so that no real-time tick races the ticks the test runs.
        activity.stopTimer();
        // With timeAcc at the identity time, the tick below ends the identity note, as RoundTest
        // traces.
        activity.setTimeAcc(activity.getIdentityTime());
        activity.onTimerTick();
    }

    /** Runs timer ticks on the main thread until done holds, at most max of them. */
    public void tickUntil(BooleanSupplier done, int max) {
        // done is tested before each tick, so if it already holds no tick runs.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            activity.onTimerTick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("not reached in " + max + " ticks");
    }

    /**
     * Reads the activity's private soundPool by reflection; Robolectric's shadow tells whether
     * rawId was played on it.
     */
    public boolean played(int rawId) {
        try {
            Field f = jworkNativeActivity.class.getDeclaredField("soundPool");
            f.setAccessible(true);
            return shadowOf((SoundPool) f.get(activity)).wasResourcePlayed(rawId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps the main looper for ms milliseconds. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout of ms plus 1 s leaves a margin, so await cannot fail first.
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
        // Centre in the parent's frame, e.g. (90, 230) for a 100 by 60 button at (40, 200); touch
        // reads it in rootLayout's frame.
        float x = button.getX() + button.getWidth() / 2f, y = button.getY() + button.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A view's background colour. */
    public static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    public static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
