/*
 * Plays rounds step by step: scene load and identity note, walking and turning, repair, kills,
 * reports, cooldowns and each way a round ends. Most tests start with moveRound, then mix hand
 * ticks with real-time waits on Host.run and Host.await while the game moves the player. getPos
 * and getTaskPos take false for x and true for y. Turning is given in drag pixels at 0.3° each,
 * and the matrix test maps world coordinates into the unit frame by (v + 10) / 20.
 */
package among.us.jwork;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.Shadows;

/** Jobs 3 to 7 and 11 to 14: a round with its move phase, repair, kill, report and endings. */
public class RoundTest extends HostTest {
    /**
     * Squared distance from the role to (x, y); comparing squares spares a square root.
     */
    float distSq(int role, float x, float y) {
        float dx = a.getPos(role, false) - x, dy = a.getPos(role, true) - y;
        return dx * dx + dy * dy;
    }

    @Test
    public void sceneLoadsMapDotsColoursIdentityThenMoveControls() {
        host.pickScene(1);
        assertFalse(Host.shown(a.sceneLayer));
        // Six task dots, then the map image as child 6.
        assertEquals(6 + 1, a.mapLayer.getChildCount());
        for (int i = 0; i < 6; i++) assertEquals(0xffff0000, Host.color(a.mapLayer.getChildAt(i)));
        ImageView map = (ImageView) a.mapLayer.getChildAt(6);
        assertEquals(R.drawable.dt1, Shadows.shadowOf(map.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 6; i++) assertEquals(a.getRoleColor(i), Host.color(a.roleButtons.get(i)));
        String who = a.getIsSpy(a.playerId) ? "killer" : "innocent";
        assertEquals("\n\n\n\nYou are " + a.numberNames[a.playerId] + "\n\nIdentity is " + who, a.voteText.getText().toString());
        assertEquals("Check identity", a.titleLabel.getText().toString());
        Host.await(() -> a.timeLabel.getText().toString().equals("2s"), 5000);
        Host.await(() -> Host.shown(a.moveLayer), 5000);
        assertEquals(a.getKillingS(), a.getState());
        assertTrue(host.played(R.raw.kaishi));
        // The tool icon tells the side: the killer's differs from the innocent's.
        int tool = Shadows.shadowOf(a.identityButton.image.getDrawable()).getCreatedFromResId();
        assertEquals(a.getIsSpy(a.playerId) ? R.drawable.jian : R.drawable.banshou, tool);
        assertEquals(!a.getIsSpy(a.playerId), Host.shown(a.speakerButton));
    }

    @Test
    public void identityNoteEndsOnTheTickWhereTimeAccReachesIdentityTime() {
        host.pickScene(0);
        a.stopTimer();
        // Trace: from identityTime - 1 the first tick leaves the note up; the second switches to
        // killing, shows the move controls and turns the timer back on.
        a.setTimeAcc(a.getIdentityTime() - 1);
        a.onTimerTick();
        assertEquals(a.getNoteIdentityS(), a.getState());
        assertFalse(Host.shown(a.moveLayer));
        a.onTimerTick();
        assertEquals(a.getKillingS(), a.getState());
        assertTrue(a.getTimerContr());
        assertTrue(Host.shown(a.moveLayer));
    }

    @Test
    public void touchesAndKeysWalkAndTurnAndTheMapFollows() {
        host.moveRound(0, true);
        int p = a.playerId;
        float y0 = a.getPos(p, true), x0 = a.getPos(p, false);
        // A press at (300, 800), held for 600 ms of real time, walks forward; at the start forward
        // is -y.
        host.touch(MotionEvent.ACTION_DOWN, 300, 800);
        Host.run(600);
        host.touch(MotionEvent.ACTION_UP, 300, 800);
        assertTrue(a.getPos(p, true) < y0 - 0.5f);
        assertEquals(x0, a.getPos(p, false), 0.01f);
        assertTrue(host.played(R.raw.jiao0));
        // A 300 px drag on the right side turns by 90°, so 0.3° per pixel, and the map matrix
        // takes -90°.
        host.touch(MotionEvent.ACTION_DOWN, 1500, 800);
        host.touch(MotionEvent.ACTION_MOVE, 1800, 800);
        host.touch(MotionEvent.ACTION_UP, 1800, 800);
        assertEquals(-90f, a.getMapMatrix(0), 0.01f);
        // The map view's rotation follows the matrix later, so it is awaited.
        Host.await(() -> a.mapLayer.getRotation() == -90f, 2000);
        float x1 = a.getPos(p, false);
        // After that turn forward is +x, so W walks along x and space stops.
        a.onKeyDown(KeyEvent.KEYCODE_W, null);
        Host.run(500);
        a.onKeyDown(KeyEvent.KEYCODE_SPACE, null);
        float x2 = a.getPos(p, false);
        assertTrue(x2 > x1 + 0.5f);
        Host.run(200);
        assertEquals(x2, a.getPos(p, false), 0.001f);
        assertEquals(a.getMapMatrix(1) * a.mapPx, a.mapLayer.getX(), 0.5f);
        String clock = a.timerLabel.getText().toString();
        a.onTimerTick();
        a.onTimerTick();
        // Two ticks leave 120s; ten more bring 119s.
        assertEquals("120s", clock);
        assertEquals("120s", a.timerLabel.getText().toString());
        for (int i = 0; i < 10; i++) a.onTimerTick();
        assertEquals("119s", a.timerLabel.getText().toString());
    }

    @Test
    public void mapMatrixKeepsThePlayerAtTheFrameCentreWithForwardUp() {
        host.moveRound(2, true);
        // 100 px at 0.3° each turns 30°, the h below.
        a.touchMove(100);
        host.touch(MotionEvent.ACTION_DOWN, 300, 800);
        Host.run(400);
        host.touch(MotionEvent.ACTION_UP, 300, 800);
        int p = a.playerId;
        float px = a.getPos(p, false), py = a.getPos(p, true), h = (float) Math.toRadians(30);
        Matrix m = new Matrix();
        m.setRotate(a.getMapMatrix(0), 0.5f, 0.5f);
        m.postTranslate(a.getMapMatrix(1), a.getMapMatrix(2));
        // The player and a point one unit ahead at heading h, moved into the unit frame.
        float[] pts = {(px + 10) / 20, (py + 10) / 20, (px + 10 + (float) Math.sin(h)) / 20, (py + 10 - (float) Math.cos(h)) / 20};
        m.mapPoints(pts);
        // The player lands on the centre (0.5, 0.5) and the point ahead at (0.5, 0.45), 1/20
        // straight up.
        assertEquals(0.5f, pts[0], 1e-4);
        assertEquals(0.5f, pts[1], 1e-4);
        assertEquals(0.5f, pts[2], 1e-4);
        assertEquals(0.45f, pts[3], 1e-4);
    }

    @Test
    public void innocentRepairsANearbyTaskToAGreenDot() {
        host.moveRound(0, false);
        a.setDie(a.getKillerId());
        int p = a.playerId, task = 0;
        // Nearest task by squared distance; a tie keeps the lower index.
        for (int i = 1; i < 6; i++) {
            if (distSq(p, a.getTaskPos(i, false), a.getTaskPos(i, true)) < distSq(p, a.getTaskPos(task, false), a.getTaskPos(task, true))) task = i;
        }
        float tx = a.getTaskPos(task, false), ty = a.getTaskPos(task, true);
        // Degrees clockwise from -y: a task straight ahead gives 0, one at +x gives 90; divided by
        // 0.3 it becomes the drag in pixels.
        double heading = Math.toDegrees(Math.atan2(tx - a.getPos(p, false), a.getPos(p, true) - ty));
        a.touchMove((float) (heading / 0.3));
        a.setMoveDown(true);
        // Stop within √5.8, about 2.4 units.
        Host.await(() -> distSq(a.playerId, tx, ty) < 5.8f, 8000);
        a.setMoveDown(false);
        // Just outside the range (getTargetDistSq 4), yet within the task count (6).
        float outside = distSq(p, tx, ty);
        assertTrue(outside > a.getTargetDistSq() && outside < a.getTaskObjsSize());
        host.tapOverlay(a.identityButton);
        // Out of range, the tap starts no repair.
        assertFalse(a.getPlayerRepairing());
        a.setMoveDown(true);
        // Then walk within √0.5, about 0.7 units, well in range.
        Host.await(() -> distSq(a.playerId, tx, ty) < 0.5f, 8000);
        a.setMoveDown(false);
        host.tapOverlay(a.identityButton);
        assertTrue(a.getPlayerRepairing());
        assertTrue(Host.shown(a.repairBar));
        assertFalse(Host.shown(a.moveLayer));
        final int t = task;
        // The repair bar grows, then the task's dot turns green.
        Host.await(() -> a.repairBar.bar.getScaleX() > 0.3f, 5000);
        Host.await(() -> Host.color(a.mapLayer.getChildAt(t)) == 0xff00ff00, 6000);
        assertTrue(a.getTaskFine(task));
        assertTrue(a.taskBar.bar.getScaleX() > 0);
        Host.await(() -> Host.shown(a.moveLayer) && !Host.shown(a.repairBar), 2000);
        assertFalse(a.getPlayerRepairing());
    }

    @Test
    public void killerKillsTheNearestInnocentInRangeAndTheCooldownCounts() {
        host.moveRound(0, true);
        a.setTimerContr(false);
        int p = a.playerId;
        host.tapOverlay(a.identityButton);
        int dead = -1;
        for (int i = 0; i < 6; i++) if (!a.getAlive(i)) dead = i;
        assertTrue(dead >= 0 && dead != p);
        // The victim stood within kill range of the killer.
        assertTrue(distSq(dead, a.getPos(p, false), a.getPos(p, true)) < a.getTargetDistSq());
        assertTrue(host.played(R.raw.shiwang));
        assertTrue(Host.shown(a.killCoolLabel));
        assertEquals("10s", a.killCoolLabel.getText().toString());
        a.setNeedHide(dead, true);
        a.setTimerContr(true);
        // 1.5 s of real time plus a tick must bring the 10 s cooldown under 9 s.
        Host.run(1500);
        a.onTimerTick();
        float cool = a.getPlayerCoolDelay();
        assertTrue(cool < 9f);
        // The label rounds up: 8.4 s gives (int) 9.399 = 9, so 9s; a whole 8.0 shows 8s.
        assertEquals((int) (cool + 0.999f) + "s", a.killCoolLabel.getText().toString());
    }

    @Test
    public void killAndReportWaitForTheCooldownAndRange() {
        host.moveRound(0, true);
        a.setTimerContr(false);
        int p = a.playerId, opposite = (p + 3) % 6;
        // A 2 s cooldown blocks the first tap, so all five innocents live.
        a.setPlayerCoolDelay(2);
        host.tapOverlay(a.identityButton);
        assertEquals(5, a.getGoodArrSize());
        // Only the seat opposite the player is left; the test expects it out of kill range.
        for (int i = 0; i < 6; i++) if (i != p && i != opposite) a.setDie(i);
        a.setPlayerCoolDelay(-1);
        host.tapOverlay(a.identityButton);
        assertTrue(a.getAlive(opposite));
        assertFalse(Host.shown(a.killCoolLabel));
        // The killer has no speaker, so a tap where it sits reports nothing.
        host.tapOverlay(a.speakerButton);
        assertEquals(a.getKillingS(), a.getState());
        // Now as an innocent: the 2 s cooldown blocks a report too, and no report cooldown shows.
        host.moveRound(0, false);
        a.setPlayerCoolDelay(2);
        host.tapOverlay(a.speakerButton);
        assertEquals(a.getKillingS(), a.getState());
        assertFalse(Host.shown(a.reportCoolLabel));
    }

    @Test
    public void reportOpensAMeetingWithTheReportCooldown() {
        host.moveRound(1, false);
        host.tapOverlay(a.speakerButton);
        assertEquals(a.getTalkingS(), a.getState());
        assertEquals("Click avatar to accuse", a.titleLabel.getText().toString());
        assertTrue(Host.shown(a.gameLayer));
        assertFalse(Host.shown(a.moveLayer));
        assertTrue(Host.shown(a.reportCoolLabel));
        assertEquals("15s", a.reportCoolLabel.getText().toString());
        // A report sets the player's cooldown to the report cool time.
        assertEquals(a.getReportCoolTimeLong(), a.getPlayerCoolDelay(), 0);
    }

    @Test
    public void taskTimeoutEndsTheRoundAndReplayStartsANewOne() {
        host.moveRound(0, false);
        // No task time left: the next tick ends the round by timeout.
        a.setTaskTime(0);
        a.onTimerTick();
        Host.run(50);
        assertEquals("Task timeout", a.titleLabel.getText().toString());
        assertEquals("\n\n\n\n\nInnocents failed", a.voteText.getText().toString());
        assertTrue(host.played(R.raw.shule));
        assertFalse(Host.shown(a.winImage));
        assertTrue(Host.shown(a.killLabels.get(a.getKillerId())));
        assertEquals(a.getGameOverS(), a.getState());
        assertTrue(Host.shown(a.replayButton));
        a.replayButton.performClick();
        assertEquals("Check identity", a.titleLabel.getText().toString());
        assertEquals(a.getNoteIdentityS(), a.getState());
        // Replay restores the task time to 1200 and shows the identity note again.
        assertEquals(1200, a.getTaskTime());
        assertFalse(Host.shown(a.replayButton));
        a.setTimeAcc(a.getIdentityTime());
        a.onTimerTick();
        assertEquals(a.getKillingS(), a.getState());
    }

    @Test
    public void allTasksDoneEndsTheRound() {
        host.moveRound(0, false);
        a.setDie(a.getKillerId());
        for (int i = 0; i < 6; i++) {
            final int t = i;
            // Repairs each task in turn, waiting up to 8 s of real time for each.
            a.setPlayerTask(i);
            Host.await(() -> a.getTaskFine(t), 8000);
        }
        a.onTimerTick();
        Host.run(50);
        assertEquals("All tasks completed", a.titleLabel.getText().toString());
        assertEquals("\n\n\n\n\n\nInnocents win", a.voteText.getText().toString());
        assertTrue(Host.shown(a.winImage));
        assertTrue(host.played(R.raw.yingle));
    }

    @Test
    public void exitShowsTheScenePickerWithBannerAndInterstitial() {
        host.moveRound(2, false);
        Object ad = a.interstitialAd;
        // Exit returns to the picker, stops the timer and loads a new interstitial.
        host.tapOverlay(a.exitButton);
        assertTrue(Host.shown(a.sceneLayer));
        assertTrue(Host.shown(a.adView));
        assertFalse(a.getTimerContr());
        assertNotSame(ad, a.interstitialAd);
    }

    @Test
    public void pauseMidRoundShowsScenePickerAndGameOverResumesTheTimer() {
        host.moveRound(0, false);
        // Pausing mid-round leaves to the picker and stops the timer; resuming does not start one.
        host.controller.pause();
        assertTrue(Host.shown(a.sceneLayer));
        assertFalse(a.getTimerContr());
        host.controller.resume();
        assertNull(a.timer);
        host.moveRound(0, false);
        // End the round first: a pause at game over keeps the picker hidden.
        a.setTaskTime(0);
        a.onTimerTick();
        Object ad = a.interstitialAd;
        host.controller.pause();
        assertFalse(Host.shown(a.sceneLayer));
        // Moves the pause start 121 s back, as if the pause had lasted that long; the resume then
        // starts the timer and loads a new interstitial.
        a.pauseTime -= 121000;
        host.controller.resume();
        assertNotNull(a.timer);
        assertNotSame(ad, a.interstitialAd);
    }
}
