/*
 * Drives the alarm screen under Robolectric, from stored settings to the end of each challenge.
 * Helpers save the mode and an alarm through AlarmDbHelper, fire the alarm through its
 * PendingIntent, build AlarmScreen from the started intent and then run the paused main looper, so
 * timers fire only when idle(long) moves the clock. Dialog buttons, keypad digits and grid squares
 * are pressed through their views, and toasts, progress bars and isFinishing() are read back. The
 * fields screen and player always hold the latest screen and media player, so each fire() replaces
 * what earlier asserts looked at.
 */
package com.mireno.toan.crazyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    /**
     * mode(boolean, boolean, int) compares the challenge against these values; -1 matches none of
     * them, so no challenge flag is set.
     */
    private static final int MATH = 0, CAPTCHA = 1, PAIRS = 2, REPEAT = 3, TAP = 4;
    /**
     * lit() looks for LIT among the square colours.
     */
    private static final int LIT = 0xFF5BBD2B, HIDDEN = 0xFF00676B;
    /**
     * Toast shown when an empty answer is submitted or, with nothing typed, when off is pressed
     * during a challenge.
     */
    private static final String PLEASE = "PLEASE FINISH THIS CHALLENGER!";

    private final Application app = RuntimeEnvironment.getApplication();
    private AlarmScreen screen;
    private MediaPlayer player;

    @Before
    public void tones() {
        // Every data source reports a duration of 600000 ms with no preparation delay, so any tone
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Keeps the most recently created player, so after several fire() calls only the last
        // alarm's player is checked.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** Stores the crazy mode: on/off, random, and the chosen challenge (or -1 for none). */
    private void mode(boolean on, boolean random, int challenge) {
        // The settings ride on the seven day flags: monday holds on/off, tuesday random, and
        // wednesday through sunday one flag each for MATH, CAPTCHA, PAIRS, REPEAT and TAP in that
        // order. For example, mode(true, false, PAIRS) sets monday and friday only.
        WeekDays settings = new WeekDays();
        settings.monday = on;
        settings.tuesday = random;
        settings.wednesday = challenge == MATH;
        settings.thursday = challenge == CAPTCHA;
        settings.friday = challenge == PAIRS;
        settings.saturday = challenge == REPEAT;
        settings.sunday = challenge == TAP;
        new AlarmDbHelper(app).updateSettings(settings);
    }

    private AlarmScreen fire() throws Exception {
        // The default ringtone URI gives the alarm a tone that the media player can play.
        return fire(Settings.System.DEFAULT_RINGTONE_URI);
    }

    /** Stores an alarm with this tone, fires it through its PendingIntent and opens the screen. */
    private AlarmScreen fire(Uri tone) throws Exception {
        AlarmSettings alarm = new AlarmSettings();
        alarm.hour = 6;
        alarm.minute = 5;
        alarm.label = "Wake";
        alarm.ringtone = tone;
        // insertAlarm returns the new row id, which findAlarm then reads back.
        alarm.id = new AlarmDbHelper(app).insertAlarm(alarm);
        // Read back as the app does: an alarm without a tone has a null one.
        alarm = new AlarmDbHelper(app).findAlarm(alarm.id);
        // idle(0) lets the broadcast and whatever it starts run, so the screen's intent is queued
        // before it is taken.
        AlarmManagerHelper.createPendingIntent(app, alarm).send();
        idle(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume; the following idle(0) runs
        // what it posted.
        screen = Robolectric.buildActivity(AlarmScreen.class, started).setup().get();
        idle(0);
        return screen;
    }

    /** Turns the mode on with this challenge, fires an alarm and starts the challenge with OK. */
    private void play(int challenge) throws Exception {
        mode(true, false, challenge);
        fire();
        // The latest dialog is expected to be the one offering the challenge; its positive button
        // starts it.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward by millis and runs every task that falls due;
        // with 0 only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AlertDialog dialog() {
        // The latest dialog must be a support AlertDialog or the cast fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    /** Presses the off button and tells whether the alarm ended. */
    private boolean off() {
        click(R.id.alarm_screen_button);
        // isFinishing() turns true only once the screen has called finish, so false means the
        // alarm still rings on.
        return screen.isFinishing();
    }

    private void type(String digits) {
        for (char digit : digits.toCharArray())
            click(screen.getResources().getIdentifier("btn" + digit, "id", screen.getPackageName()));
    }

    private static int answer(String question) {
        // The question reads "a op b" with single spaces. "12 x 3" gives 36, and any operator
        // other than +, - or x falls to integer division, so "7 / 2" gives 3.
        String[] parts = question.split(" ");
        int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[2]);
        switch (parts[1]) {
            case "+": return a + b;
            case "-": return a - b;
            case "x": return a * b;
            default: return a / b;
        }
    }

    private View square(int index) {
        GridView grid = screen.findViewById(R.id.gridMemory);
        return grid.getChildAt(index);
    }

    private int colour(int index) {
        View img = square(index).findViewById(R.id.imgSquare);
        // The square's image background is read as a GradientDrawable, and its default colour is
        // what gets compared.
        return ((GradientDrawable) img.getBackground()).getColor().getDefaultColor();
    }

    private void tap(int index) {
        square(index).performClick();
    }

    private int lit() {
        // Scans the 16 squares and returns the first lit one, or -1 when none is lit.
        for (int i = 0; i < 16; i++)
            if (colour(i) == LIT)
                return i;
        return -1;
    }

    @Test
    public void modeOffShowsAlarmPlaysToneAndOffButtonEnds() throws Exception {
        // With the mode off, no challenge stands between the alarm and the off button.
        mode(false, false, -1);
        fire();
        assertEquals("Wake", text(R.id.alarm_screen_name));
        // Hour and minute each take two digits, so 6:05 shows as "06 : 05".
        assertEquals("06 : 05", text(R.id.alarm_screen_time));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The window flag lets the screen show over the lock screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // Back must not dismiss a ringing alarm.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(off());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void alarmWithoutToneOrWithAToneThatFailsStillEnds() throws Exception {
        // Covers both a stored null tone and a tone whose data source throws, so the screen must
        // open and end without a working player.
        mode(false, false, -1);
        Uri missing = Uri.parse("content://media/internal/audio/media/404");
        // Opening this URI makes the fake player throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, missing), new IOException("missing"));
        for (Uri tone : new Uri[] {null, missing}) {
            fire(tone);
            // As on a device, a call in the wrong state reports an error and does not throw.
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            assertFalse(player.isPlaying());
            assertTrue(off());
        }
    }

    @Test
    public void mathChallengeNeedsTheRightAnswer() throws Exception {
        // The expected result is computed from the question shown, so the check holds for any
        // generated numbers.
        play(MATH);
        int expected = answer(text(R.id.txtOne));

        // OK with nothing typed only shows PLEASE.
        click(R.id.btnOK);
        assertEquals(PLEASE, ShadowToast.getTextOfLatestToast());
        assertFalse(off());
        type(String.valueOf(expected + 1));
        click(R.id.btnOK);
        assertEquals("WRONG!", ShadowToast.getTextOfLatestToast());
        // With the wrong answer still typed, off keeps the alarm and the latest toast is still
        // WRONG!.
        assertFalse(off());
        assertEquals("WRONG!", ShadowToast.getTextOfLatestToast());
        // One back press per digit removes the wrong answer completely.
        for (int i = 0; i < String.valueOf(expected + 1).length(); i++)
            click(R.id.btnBack);
        type(String.valueOf(expected));
        assertEquals(String.valueOf(expected), text(R.id.txtResult));
        // The right answer alone finishes the screen; off is not needed.
        click(R.id.btnOK);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keypadKeepsSixDigitsAndBackDeletes() throws Exception {
        play(MATH);
        // The seventh digit is dropped, so at most six digits are kept.
        type("1234567");
        assertEquals("123456", text(R.id.txtResult));
        click(R.id.btnBack);
        assertEquals("12345", text(R.id.txtResult));
        for (int i = 0; i < 5; i++)
            click(R.id.btnBack);
        // Back on an empty entry keeps it empty.
        click(R.id.btnBack);
        assertEquals("", text(R.id.txtResult));
        assertFalse(off());
        assertEquals(PLEASE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captchaChallengeNeedsTheShownText() throws Exception {
        play(CAPTCHA);
        String shown = text(R.id.txtCaptcha);
        EditText input = screen.findViewById(R.id.edtReCaptcha);

        // Done with an empty field only shows PLEASE.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(PLEASE, ShadowToast.getTextOfLatestToast());
        input.setText(shown + "x");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("WRONG!", ShadowToast.getTextOfLatestToast());
        assertFalse(off());
        // Setting the right text, without pressing done, is enough for off to end the alarm.
        input.setText(shown);
        assertTrue(off());
    }

    @Test
    public void colourPairsVanishAndEightPairsEndTheAlarm() throws Exception {
        play(PAIRS);
        // Look at two squares at a time, as a player does, then match what was seen.
        Map<Integer, Integer> seen = new HashMap<>();
        // Squares are opened two at a time, 0 and 1, then 2 and 3 and so on; the 200 ms wait lets
        // an open pair settle before the next two.
        for (int i = 0; i < 16; i += 2) {
            tap(i);
            tap(i + 1);
            seen.put(i, colour(i));
            seen.put(i + 1, colour(i + 1));
            idle(200);
        }
        // The 16 squares carry eight different colours.
        assertEquals(8, new HashSet<>(seen.values()).size());
        assertFalse(off());
        Set<Integer> done = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = i + 1; j < 16; j++) {
                // Each unmatched square i is paired with the later square j of the same colour,
                // and both are marked done so i is not matched again.
                if (!done.contains(i) && seen.get(i).equals(seen.get(j))) {
                    tap(i);
                    tap(j);
                    idle(200);
                    // A matched pair disappears: its image turns INVISIBLE.
                    assertEquals(View.INVISIBLE, square(i).findViewById(R.id.imgSquare).getVisibility());
                    done.add(i);
                    done.add(j);
                }
            }
        }
        // Only after all eight pairs vanish does off end the alarm.
        assertEquals("GOOD!!! YOU CAN DISMISS ALARM NOW!", ShadowToast.getTextOfLatestToast());
        assertTrue(off());
    }

    @Test
    public void repeatTheFlashedSequence() throws Exception {
        play(REPEAT);
        // Waiting 5 s lets the flashing of the sequence finish before taps are counted.
        idle(5000);
        int[] sequence = ((ChallengeAdapter) ((GridView) screen.findViewById(R.id.gridMemory)).getAdapter()).getSequence();
        // The sequence has 4 to 6 steps and no square appears twice in it, as the set of its
        // values has the same size.
        assertTrue(sequence.length >= 4 && sequence.length <= 6);
        assertEquals(sequence.length, new HashSet<>(java.util.Arrays.asList(java.util.Arrays.stream(sequence).boxed().toArray())).size());
        for (int i = 0; i < sequence.length - 1; i++)
            tap(sequence[i]);
        // One step short, the alarm still rings; the last correct tap lets off end it.
        assertFalse(off());
        tap(sequence[sequence.length - 1]);
        assertTrue(off());
    }

    @Test
    public void wrongTapInRepeatRestartsFromTheFirstStep() throws Exception {
        play(REPEAT);
        // No tap counts while the sequence flashes.
        int[] sequence = ((ChallengeAdapter) ((GridView) screen.findViewById(R.id.gridMemory)).getAdapter()).getSequence();
        tap(sequence[0]);
        idle(5000);
        // The first step after the flashing is right; tapping it again is wrong, because the next
        // step is a different square.
        tap(sequence[0]);
        tap(sequence[0]);
        assertEquals("WRONG! YOU MUST PLAY AGAIN!", ShadowToast.getTextOfLatestToast());
        // Taps are ignored for 200 ms, then the whole sequence is needed again.
        tap(sequence[0]);
        tap(sequence[1]);
        idle(200);
        for (int index : sequence)
            tap(index);
        assertTrue(off());
    }

    @Test
    public void tapTheLitSquareFiftyTimes() throws Exception {
        play(TAP);
        ProgressBar bar = screen.findViewById(R.id.progress_tap);
        // Each hit adds 2 to the bar, so 49 hits show 98 of 100.
        for (int i = 0; i < 49; i++)
            tap(lit());
        assertEquals(98, bar.getProgress());
        assertFalse(off());
        tap(lit());
        assertEquals(100, bar.getProgress());
        // After the 50th hit no square is lit any more.
        assertEquals(-1, lit());
        assertTrue(off());
    }

    @Test
    public void missInTapGameCostsOneStepButNeverBelowZero() throws Exception {
        play(TAP);
        ProgressBar bar = screen.findViewById(R.id.progress_tap);
        // The square after the lit one, wrapping 15 to 0, is a miss; at 0 the bar stays at 0.
        tap((lit() + 1) % 16);
        assertEquals(0, bar.getProgress());
        assertNotEquals(-1, lit());
        tap(lit());
        tap(lit());
        // Two hits make 4, and one miss takes 2 back, leaving 2.
        tap((lit() + 1) % 16);
        assertEquals(2, bar.getProgress());
        // 49 more hits bring 2 up to 2 + 98 = 100, which ends the game.
        for (int i = 0; i < 49; i++)
            tap(lit());
        assertTrue(off());
    }

    @Test
    public void randomModePicksOneOfTheChallenges() throws Exception {
        // No challenge flag is set, so each fire has to pick one itself.
        mode(true, true, -1);
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            fire();
            // No OK is pressed, so the views already on screen tell which challenge was picked;
            // grid games are told apart by their title text.
            boolean math = screen.findViewById(R.id.txtOne) != null;
            boolean captcha = screen.findViewById(R.id.txtCaptcha) != null;
            TextView title = screen.findViewById(R.id.txtTitle);
            assertTrue(math || captcha || title != null);
            picked.add(math ? "Math" : captcha ? "Captcha" : title.getText().toString());
            // Whatever is picked, off must not end an unsolved challenge.
            assertFalse(off());
        }
        // Over 20 fires more than one kind must come up.
        assertTrue(picked.size() > 1);
    }

    @Test
    public void timeOutOffersVideoThenRestartsAfterTenSecondsOrOnCancel() throws Exception {
        // The loop runs the same time-out twice, first left to restart on its own, then cancelled;
        // each fire() opens a new screen with its own first time-out.
        mode(true, false, MATH);
        for (boolean cancel : new boolean[] {false, true}) {
            fire();
            press(AlertDialog.BUTTON_POSITIVE);
            ProgressBar bar = screen.findViewById(R.id.progress_all);
            // The first tick comes at the start, so after 15 s the bar shows 14 s left.
            idle(15000);
            // The bar values fit seconds left times 100 divided by 30 in integer maths: 14 s gives
            // 46, 29 s gives 96 and 28 s gives 93.
            assertEquals(46, bar.getProgress());
            idle(15000);
            AlertDialog timeOut = dialog();
            assertTrue(timeOut.isShowing());
            TextView message = timeOut.findViewById(android.R.id.message);
            // The first time-out message ends with a countdown to the restart.
            assertTrue(message.getText().toString().endsWith("restart after 9s."));
            // Digits typed while the dialog shows belong to the old question.
            type("12");
            if (cancel)
                press(AlertDialog.BUTTON_NEGATIVE);
            else
                idle(10000);
            assertFalse(timeOut.isShowing());
            // After the restart the entry reads "?" and the countdown starts again from 29 s.
            assertEquals("?", text(R.id.txtResult));
            assertEquals(96, bar.getProgress());
            // The digits typed for the old question are gone.
            type("3");
            assertEquals("3", text(R.id.txtResult));
            // Only the first time-out offers the video; the next one waits for a button.
            idle(30000);
            assertTrue(dialog().isShowing());
            // The second time-out shows only this fixed message.
            assertEquals("Time out! You must complete the calculation in 30 seconds.",
                    ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
            idle(10000);
            // Ten seconds later the dialog is still up, as nothing restarts on its own this time.
            assertTrue(dialog().isShowing());
        }
    }

    @Test
    public void okOnTimeOutRestartsAndRewardResumesTheTimer() throws Exception {
        // Captcha is used so that a restart is visible as new captcha text.
        play(CAPTCHA);
        String first = text(R.id.txtCaptcha);
        idle(30000);
        // OK on the first time-out restarts at once with a new captcha.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        String second = text(R.id.txtCaptcha);
        assertNotEquals(first, second);
        ProgressBar bar = screen.findViewById(R.id.progress_all);
        idle(1000);
        // One second after the restart 28 s are left, which the bar shows as 93.
        assertEquals(93, bar.getProgress());
        // No auto restart follows the choice: ten seconds on, the captcha is the same.
        idle(10000);
        assertEquals(second, text(R.id.txtCaptcha));

        // Later time-outs restart at once and offer no video; the countdown then waits.
        idle(19000);
        // At 1 + 10 + 19 = 30 s after the restart the second time-out has already replaced the
        // captcha.
        assertNotEquals(second, text(R.id.txtCaptcha));
        // Closing the video without a reward leaves the countdown stopped, so the bar stays at 0.
        screen.onRewardedVideoAdClosed();
        idle(1000);
        assertEquals(0, bar.getProgress());
        // A watched video's reward, then its close, resumes the countdown.
        screen.onRewarded(new RewardItem() {
        });
        screen.onRewardedVideoAdClosed();
        idle(1000);
        assertEquals(93, bar.getProgress());
    }

    @Test
    public void gridGameTimesOutAndRestartsOnItsOwnOrOnCancel() throws Exception {
        // Both rounds use TAP, once left to restart on its own and once cancelled, each with a new
        // screen.
        for (boolean cancel : new boolean[] {false, true}) {
            play(TAP);
            // One hit makes the bar non-zero, so the reset to 0 after the restart can be seen.
            tap(lit());
            idle(30000);
            AlertDialog timeOut = dialog();
            assertTrue(timeOut.isShowing());
            if (cancel)
                press(AlertDialog.BUTTON_NEGATIVE);
            else
                idle(10000);
            assertFalse(timeOut.isShowing());
            assertEquals(0, ((ProgressBar) screen.findViewById(R.id.progress_tap)).getProgress());
            // After the restart a square is lit again for the new game.
            assertNotEquals(-1, lit());
            // Only the first time-out offers the video; the next one waits for a button.
            idle(30000);
            assertEquals("Time out! You must tap the colored squares 50 times in 30 seconds.",
                    ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
            idle(10000);
            assertTrue(dialog().isShowing());
        }
    }
}
