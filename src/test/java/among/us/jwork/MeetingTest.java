/*
 * Plays meetings from report to result and checks the labels, marker and endings they leave. Each
 * test first calls moveRound to fix the player's side and take over the ticks, then steps the
 * phases with tickUntilState, which fails after 200 ticks. keepAlive kills every role but the
 * player and those named, to shape the vote. The last two tests wait in wall-clock time instead,
 * for the bots to act.
 */
package among.us.jwork;

import static org.junit.Assert.*;

import android.view.View;
import org.junit.Test;

/** Jobs 8 to 11: meetings, votes, the bots and the endings that they bring. */
public class MeetingTest extends HostTest {
    String text(java.util.List<jworkNativeActivity.jLabel> labels, int i) {
        return labels.get(i).getText().toString();
    }

    View avatar(int i) {
        return a.roleButtons.get(i);
    }

    void tickUntilState(int state) {
        host.tickUntil(() -> a.getState() == state, 200);
    }

    /** Leaves the player and the given roles alive. */
    void keepAlive(int... roles) {
        for (int i = 0; i < 6; i++) {
            boolean keep = i == a.playerId;
            // Any listed role keeps its life; repeats do no harm, and numbers outside 0 to 5 keep
            // no one.
            for (int r : roles) keep |= r == i;
            if (!keep) a.setDie(i);
        }
    }

    int otherLiving() {
        for (int i = 0; i < 6; i++) if (i != a.playerId && a.getAlive(i)) return i;
        return -1;
    }

    @Test
    public void accusationsOfPlayerAndBotsThenAccusationOver() {
        host.moveRound(0, false);
        // The player reports, opening the accusation phase.
        host.tapOverlay(a.speakerButton);
        // The next seat round, e.g. player 5 accuses 0.
        int target = (a.playerId + 1) % 6;
        avatar(target).performClick();
        assertEquals("Killer was " + a.numberNames[target], text(a.roleTextLabels, a.playerId));
        int ticks = 0;
        // moveRound stopped the timer, so these hand ticks count the phase's length.
        while (a.getState() == a.getTalkingS()) {
            a.onTimerTick();
            ticks++;
        }
        // Every living role has acted by the bots' longest delay, so the phase ends early.
        assertTrue(ticks < a.getMaxActionTime());
        assertEquals("Accusation over", a.titleLabel.getText().toString());
        for (int i = 0; i < 6; i++) {
            if (i != a.playerId) assertTrue(text(a.roleTextLabels, i).startsWith("Killer was "));
        }
    }

    @Test
    public void voteMovesTheMarkerAndTheResultNamesWhoIsOut() {
        host.moveRound(1, false);
        host.tapOverlay(a.speakerButton);
        tickUntilState(a.getVotingS());
        assertEquals("Click avatar to vote", a.titleLabel.getText().toString());
        assertTrue(Host.shown(a.passButton));
        // Two seats on, e.g. player 4 votes for 0.
        int target = (a.playerId + 2) % 6;
        avatar(target).performClick();
        // The pass button hides once the player votes; a tap where it sat keeps the vote.
        host.tapOverlay(a.passButton);
        assertEquals("Voted", text(a.roleTextLabels, a.playerId));
        assertTrue(Host.shown(a.voteMarker));
        // The marker sits markerOffset above the chosen avatar, give or take half a pixel.
        assertEquals(avatar(target).getY() - a.markerOffset, a.voteMarker.getY(), 0.5f);
        // Who lives before the result, so the one voted out can be found after it.
        boolean[] alive = new boolean[6];
        for (int i = 0; i < 6; i++) alive[i] = a.getAlive(i);
        tickUntilState(a.getVotedResultS());
        assertEquals("Voting results", a.titleLabel.getText().toString());
        assertEquals(a.getVoteStr(), a.voteText.getText().toString());
        assertTrue(a.getVoteStr().contains(a.numberNames[a.playerId] + "→" + a.numberNames[target]));
        int out = -1;
        // At most one role is expected to go; if more did, the last would be kept.
        for (int i = 0; i < 6; i++) if (alive[i] && !a.getAlive(i)) out = i;
        String result = a.resultLabel.getText().toString();
        if (out < 0) {
            assertFalse(a.getVoteValid());
            assertEquals("No one is out", result);
        } else {
            assertTrue(Host.shown(a.diedLabels.get(out)));
            String side = a.getIsSpy(out) ? "killer" : "innocent";
            assertEquals(out == a.playerId ? "You were out" : a.numberNames[out] + " " + side + " was out", result);
            // The kill label shows exactly when the one voted out was the killer.
            assertEquals(a.getIsSpy(out), Host.shown(a.killLabels.get(out)));
        }
    }

    @Test
    public void aTieAndAsManyPassesAsVotesPutNoOneOut() {
        host.moveRound(0, false);
        // An innocent other than the player: getGoodId(0), or getGoodId(1) when the first is the
        // player.
        int bot = a.getGoodId(a.getGoodId(0) == a.playerId ? 1 : 0);
        // Only the player and that bot live, so one ballot each decides the vote.
        keepAlive(bot);
        // First the two vote for each other, a tie; then the player's pass meets the bot's single
        // vote.
        for (boolean playerPasses : new boolean[] {false, true}) {
            // Clears the report cooldown, which would otherwise block the second report.
            a.setPlayerCoolDelay(-1);
            a.reportBody();
            a.passOrVote();
            tickUntilState(a.getVotingS());
            if (playerPasses) a.passOrVote();
            else avatar(bot).performClick();
            tickUntilState(a.getVotedResultS());
            assertFalse(a.getVoteValid());
            assertEquals("No one is out", a.resultLabel.getText().toString());
            assertTrue(a.getAlive(bot) && a.getAlive(a.playerId));
            String playerVote = playerPasses ? "Pass" : a.numberNames[bot];
            // One line per voter in seat order, e.g. with the player in seat 1 passing and the bot
            // in seat 4: numberNames[1]→Pass, a newline, then numberNames[4]→numberNames[1].
            assertEquals(a.numberNames[Math.min(a.playerId, bot)] + "→" + (a.playerId < bot ? playerVote : a.numberNames[a.playerId]) + "\n"
                    + a.numberNames[Math.max(a.playerId, bot)] + "→" + (a.playerId < bot ? a.numberNames[a.playerId] : playerVote), a.getVoteStr());
        }
    }

    @Test
    public void witnessesAccuseTheKillerWhoIsVotedOutAndTheKillerDies() {
        host.moveRound(0, true);
        a.setTimerContr(false);
        host.tapOverlay(a.identityButton);
        a.setTimerContr(true);
        Host.await(() -> a.getState() == a.getTalkingS(), 3000);
        tickUntilState(a.getTalkedS());
        for (int i = 0; i < 6; i++) {
            if (i != a.playerId && a.getAlive(i)) assertEquals("Killer was " + a.numberNames[a.playerId], text(a.roleTextLabels, i));
        }
        tickUntilState(a.getVotingS());
        // The player passes, so the others' votes put the player out.
        a.passOrVote();
        tickUntilState(a.getVotedResultS());
        assertEquals("You were out", a.resultLabel.getText().toString());
        assertTrue(Host.shown(a.killLabels.get(a.playerId)));
        assertTrue(Host.shown(a.diedLabels.get(a.playerId)));
        tickUntilState(a.getGameOverS());
        Host.run(50);
        assertEquals("Killer died", a.titleLabel.getText().toString());
        assertEquals("\n\n\n\n\nKiller failed", a.voteText.getText().toString());
        assertTrue(host.played(R.raw.shule));
        assertTrue(Host.shown(a.replayButton));
    }

    @Test
    public void killingTheLastButOneInnocentEndsTheRound() {
        host.moveRound(2, true);
        a.setTimerContr(false);
        int p = a.playerId;
        // Two innocents stay, so one kill leaves one and ends the round.
        keepAlive((p + 1) % 6, (p + 3) % 6);
        // Kept to show that the round's end loads a new interstitial.
        Object ad = a.interstitialAd;
        host.tapOverlay(a.identityButton);
        Host.run(50);
        assertFalse(a.getAlive((p + 1) % 6));
        assertEquals("Only one innocent left", a.titleLabel.getText().toString());
        assertEquals("\n\n\n\n\n\nKiller win", a.voteText.getText().toString());
        assertTrue(Host.shown(a.winImage));
        assertTrue(host.played(R.raw.yingle));
        assertTrue(Host.shown(a.killLabels.get(p)));
        assertNotSame(ad, a.interstitialAd);
        assertEquals(a.getGameOverS(), a.getState());
    }

    @Test
    public void innocentBotsRepairTasks() {
        host.moveRound(1, true);
        Host.await(() -> {
            for (int i = 0; i < 6; i++) {
                // A green dot marks a repaired task; the test waits in real time for the bots to
                // turn one green.
                if (Host.color(a.mapLayer.getChildAt(i)) == 0xff00ff00) return a.getTaskFine(i);
            }
            return false;
        }, 15000);
    }

    @Test
    public void killerBotKillsAndAFoundBodyOpensAMeeting() {
        host.moveRound(0, false);
        Host.await(() -> a.getState() == a.getTalkingS(), 40000);
        // Fewer than the five innocents a round starts with, so someone was killed.
        assertTrue(a.getGoodArrSize() < 5);
        assertEquals("Click avatar to accuse", a.titleLabel.getText().toString());
        assertTrue(host.played(R.raw.kuoyinqi));
    }
}
