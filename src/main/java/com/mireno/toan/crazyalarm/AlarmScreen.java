/*
 * Runs the screen shown when an alarm rings. It plays the tone named in the launch intent on the
 * alarm stream, keeps the device awake, and gates dismissal behind a challenge picked from the
 * flags of the WeekDays object that provider.loadSettings() returns. The math keypad and captcha
 * field run against a 30-second CountDownTimer; the first timeout offers a rewarded video and a
 * 10-second auto-restart. The three grid challenges hand a shuffled colour list and a mode number
 * to ChallengeAdapter. A correct keypad answer, a matching captcha or a passing check on the
 * dismiss button each call finishAlarm, while the ad callbacks restart the active timer once a
 * reward is earned.
 */
package com.mireno.toan.crazyalarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own click listener for the math keypad and as the rewarded-ad listener, so both
 * kinds of callback read and update the same fields below.
 */
public class AlarmScreen extends AppCompatActivity implements View.OnClickListener, RewardedVideoAdListener {
    /**
     * Single rewarded-video instance; it is also passed to each ChallengeAdapter, and its isLoaded
     * state decides whether a timeout dialog's OK shows a video.
     */
    private RewardedVideoAd rewardAd;

    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Fixed at 100 before the tone starts; the logarithmic formula in onCreate turns that into a
     * player gain of 1.0.
     */
    private int volume;
    private Button buttonOk, button1, button2, button3, button4, button5, button6, button7, button8, button9, button0;
    private RelativeLayout backButton;
    /**
     * Digits entered on the math keypad, at most six; it is reset to empty whenever a new problem
     * is generated.
     */
    private String typed;

    /**
     * Requests one ad; onCreate is its only caller in this class.
     */
    private void loadRewardAd() {
        rewardAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }

    /**
     * Ends the alarm: the countdown is cancelled first so its onFinish cannot open a timeout
     * dialog on a finishing activity, then the looping tone is stopped; the player itself is
     * released later in onDestroy.
     */
    private void finishAlarm() {
        if (timer != null)
            timer.cancel();

        mediaPlayer.stop();
        // finishAndRemoveTask exists only from API 21, so older devices fall back to finish, which
        // closes the activity but not its task.
        if (Build.VERSION.SDK_INT >= 21) finishAndRemoveTask();
        else finish();
    }

    /**
     * Settings flags as the code uses them: monday gates all challenges, tuesday asks for a random
     * pick, and wednesday through sunday select math, captcha, memory, repeat and tap.
     */
    WeekDays challengeState;
    TextView txtResult, txtQuestion;
    /**
     * Answer to the current math problem, compared against the parsed keypad entry.
     */
    int expectedAnswer;
    /**
     * Adapter for the current grid challenge; its completed count and sequence decide whether the
     * dismiss button may end the alarm.
     */
    ChallengeAdapter memoryAdapter;
    /**
     * Countdown bar shared by all challenges; it is looked up only when monday is set, so it stays
     * null otherwise.
     */
    ProgressBar progressBar;

    /**
     * Builds a random captcha from the character set below; each position takes index floor(length
     * × Math.random()), which always falls within 0..length−1.
     */
    private String generateCaptcha() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";
        Random rnd = new Random();
        int len;
        // nextInt(20) yields 0..19, and redrawing anything below 6 leaves lengths 6..19, each
        // equally likely.
        do {
            len = rnd.nextInt(20);
        } while (len < 6);

        StringBuilder salt = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            salt.append(SALTCHARS.charAt((int) (SALTCHARS.length() * Math.random())));
        return salt.toString();
    }

    /**
     * Picks one of four operations, writes the question into txtQuestion and returns its answer;
     * each operand range keeps the answer between 0 and 998, within the six-digit keypad limit.
     */
    private int generateMathProblem() {
        Random RNG = new Random();
        int result = 0;
        int first;
        int second;

        // 0 adds, 1 subtracts, 2 multiplies and 3 divides, each with probability one quarter.
        int type = RNG.nextInt(4);
        switch (type) {
            case 0:
                // first is redrawn until it lies in 11..899; second is drawn below 999 − first and
                // redrawn until at least 11, e.g. first 500 gives second in 11..498, so the sum is
                // at most 998.
                do {
                    first = RNG.nextInt(900);
                } while (first < 11);
                do {
                    second = RNG.nextInt(999 - first);
                } while (second < 11);

                txtQuestion.setText(first + " + " + second);
                result = first + second;
                break;
            case 1:
                do {
                    first = RNG.nextInt(900);
                } while (first < 11);
                do {
                    second = RNG.nextInt(999 - first);
                } while (second < 11);

                // The larger operand goes first so the shown difference is never negative; equal
                // operands give 0.
                if (first > second) {
                    txtQuestion.setText(first + " - " + second);
                    result = first - second;
                } else {
                    txtQuestion.setText(second + " - " + first);
                    result = second - first;
                }
                break;
            case 2:
                // One factor is single-digit and the other two-digit: first 1..9 pairs with second
                // 10..99, otherwise first is 10..99 and second 1..9, capping the product at 891.
                do {
                    first = RNG.nextInt(100);
                } while (first == 0);

                if (first < 10) {
                    do {
                        second = RNG.nextInt(100);
                    } while (second < 10);
                } else
                    do {
                        second = RNG.nextInt(10);
                    } while (second == 0);

                txtQuestion.setText(first + " x " + second);
                result = first * second;
                break;
            case 3:
                do {
                    first = RNG.nextInt(100);
                } while (first == 0);

                if (first < 10) {
                    do {
                        second = RNG.nextInt(100);
                    } while (second < 10);
                } else
                    do {
                        second = RNG.nextInt(10);
                    } while (second == 0);

                // The question divides a product by one of its factors so the quotient is whole,
                // e.g. first 7 and second 42 show 294 ÷ 42 with answer 7.
                int up = first * second;
                txtQuestion.setText(up + " ÷ " + second);
                result = first;
                break;
        }
        return result;
    }

    /**
     * A slot counts as filled once any colour string has been written into it; a new array starts
     * all null.
     */
    private boolean isSlotFilled(int index, String[] currentSequence) {
        return currentSequence[index] != null;
    }

    /**
     * Returns 16 hex colour strings without the leading '#', each of the eight entries placed in
     * exactly two random slots.
     */
    private String[] generateColorGrid() {
        String currentSequence[] = new String[16];
        String SquareColor[] = {"DF0029",
                "EC870E",
                "F9F400",
                "5BBD2B",
                "CAE5E8",
                "00B2BF",
                "AF4A92",
                "7388C1"};

        Random rand = new Random();
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 2; j++) {
                // Random slots are redrawn until an empty one turns up; the last placement has
                // only one free slot left, so it may take many draws.
                int slot = rand.nextInt(16);
                while (isSlotFilled(slot, currentSequence))
                    slot = rand.nextInt(16);
                currentSequence[slot] = SquareColor[i];
            }
        }
        return currentSequence;
    }

    /**
     * Fills the grid with 16 squares of one colour and hands them to the adapter in mode 5,
     * together with both the tap progress bar and the countdown bar.
     */
    public void startTapGame(ProgressBar progressTap) {
        List<SquareColor> squareGridItems = new ArrayList<>();
        generateColorGrid();
        for (int i = 0; i < 16; i++) {
            squareGridItems.add(new SquareColor(false, Color.parseColor("#" + "5BBD2B")));
        }

        GridView grid = (GridView) findViewById(R.id.gridMemory);

        memoryAdapter = new ChallengeAdapter(this, squareGridItems, 5, progressTap, progressBar, rewardAd);
        grid.setAdapter(memoryAdapter);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    /**
     * Resumes only after onRewarded has set rewarded: math and captcha get a fresh 30-second
     * countdown and the grid challenges restart the adapter's timer; closing without a reward
     * starts no timer here.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if (rewarded) {
            if (challengeState.thursday || challengeState.wednesday) {
                startCountdown();
            } else if (challengeState.saturday || challengeState.friday || challengeState.sunday)
                memoryAdapter.startTimer();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    /**
     * Only records the reward; the restart waits for onRewardedVideoAdClosed, after the video has
     * closed.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        rewarded = true;
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Shows a title-less dialog that cannot be dismissed by Back or outside taps; both of its
     * buttons start a 30-second countdown. It serves the opening instructions and every countdown
     * timeout.
     */
    public void showResultDialog(String message, int type) {
        dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setMessage(message);

        // Copies the window's current attributes and overrides only size and gravity, so the
        // dialog wraps its content and sits centred.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // set dialog not cancelable (will not close even if you click outside the dialog)
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // What OK does depends on timedOut; outside the first timeout it just starts a new
        // countdown.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A loaded ad ends this handler without starting the countdown; it resumes only
                // through onRewardedVideoAdClosed, which restarts it when rewarded is true. Without a
                // loaded ad, the timed-out challenge is regenerated before the new 30 seconds begin.
                if (timedOut) {
                    timedOut = false;
                    // The auto-restart timer is cancelled first so it cannot regenerate the
                    // challenge and start another countdown while the video plays.
                    if (restartTimer != null)
                        restartTimer.cancel();
                    if (rewardAd.isLoaded()) {
                        dialog.dismiss();
                        rewardAd.show();
                        return;
                    } else {
                        if (challengeState.wednesday) {
                            expectedAnswer = generateMathProblem();
                            txtResult.setText("?");
                            typed = "";
                        } else if (challengeState.thursday) {
                            captcha.setText(generateCaptcha());
                            edtRecaptcha.setText("");
                        }
                    }
                }
                // Reached for the opening dialog, for any later timeout and for a first timeout
                // with no loaded ad.
                startCountdown();
                dialog.dismiss();
            }
        });
        // Cancel declines the video: a timed-out challenge is regenerated and the countdown starts
        // at once.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restartSeconds goes back to 10 so the next timeout message counts down from 10
                // again. timedOut is cleared, so later timeouts offer no video.
                if (restartTimer != null) {
                    restartTimer.cancel();
                    restartSeconds = 10;
                }
                if (timedOut) {
                    if (challengeState.wednesday) {
                        expectedAnswer = generateMathProblem();
                        txtResult.setText("?");
                        typed = "";
                    } else if (challengeState.thursday) {
                        captcha.setText(generateCaptcha());
                        edtRecaptcha.setText("");
                    }
                    timedOut = false;
                }
                startCountdown();
                dialog.dismiss();
            }
        });

        dialog.show();
        // Only the first timeout sets timedOut, so only that dialog gets the 10-second
        // auto-restart; the opening dialog and later timeout dialogs wait for a button.
        if (timedOut)
            startRestartCountdown();
    }

    /**
     * timer drives the 30-second challenge window; restartTimer drives the 10-second auto-restart
     * after the first timeout.
     */
    CountDownTimer timer, restartTimer;
    /**
     * True only between the first timeout and the moment its dialog is resolved by a button or by
     * the auto-restart.
     */
    boolean timedOut;
    /**
     * restartSeconds is the number shown in the auto-restart message, counted down from 10; phase
     * becomes 1 at the first timeout, so the video offer is made once per activity.
     */
    int restartSeconds = 10, phase = 0;
    AlertDialog dialog;
    TextView captcha;
    EditText edtRecaptcha;
    /**
     * Set by onRewarded; nothing in this class clears it.
     */
    boolean rewarded;
    ProgressBar tapProgress;

    /**
     * Resets secondsLeft to 30, fills the bar and starts a one-second ticking timer that drains
     * it; the timer field keeps the instance so finishAlarm can cancel it.
     */
    public void startCountdown() {
        secondsLeft = 30;
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00B2BF")));
        // Progress is a percentage of 30 seconds with integer division, e.g. 20 seconds left gives
        // 2000 / 30 = 66.
        progressBar.setProgress(secondsLeft * 100 / 30);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00B2BF")));

        timer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                secondsLeft--;
                // The tint changes when 20 or fewer seconds remain and again at 10 or fewer; the
                // lower threshold is tested first so its colour wins.
                if (secondsLeft <= 10)
                    progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#DF0029")));
                else if (secondsLeft <= 20)
                    progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#EC870E")));
                progressBar.setProgress(secondsLeft * 100 / 30);
            }

            // On the first expiry phase is still 0, so timedOut becomes true and the dialog offers
            // a video with the restart delay. Each later expiry leaves timedOut false, so the
            // challenge is regenerated at once and the plain timeout message is shown.
            public void onFinish() {
                if (phase == 0) {
                    timedOut = true;
                    phase = 1;
                }
                if (challengeState.wednesday) {
                    if (!timedOut) {
                        showResultDialog("Time out! You must complete the calculation in 30 seconds.", 1);
                        expectedAnswer = generateMathProblem();
                        txtResult.setText("?");
                        typed = "";
                    } else
                        showResultDialog("Time out! Are you want watch video to more time? The challenge will restart after " + restartSeconds + "s.", 1);
                } else if (challengeState.thursday) {
                    if (!timedOut) {
                        captcha.setText(generateCaptcha());
                        edtRecaptcha.setText("");
                        showResultDialog("Time out! You must type captcha again in 30 seconds.", 2);
                    } else
                        showResultDialog("Time out! Are you want watch video to more time? The challenge will restart after " + restartSeconds + "s.", 2);
                }
            }
        };
        timer.start();
    }

    /**
     * Ticks once a second for 10 seconds, rewriting the dialog with the seconds left. On finish it
     * regenerates the current challenge, starts a fresh 30-second countdown, clears timedOut and
     * resets restartSeconds to 10 for the next timeout.
     */
    public void startRestartCountdown() {
        restartTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each tick lowers restartSeconds by one before rewriting the message, so the
                // shown number falls from the 10 used in the first message.
                restartSeconds--;
                if (timedOut)
                    dialog.setMessage("Time out! Are you want to watch video to have more time? Challenge will auto restart after " + restartSeconds + "s.");
            }

            public void onFinish() {
                if (challengeState.wednesday) {
                    expectedAnswer = generateMathProblem();
                    txtResult.setText("?");
                    typed = "";
                } else if (challengeState.thursday) {
                    captcha.setText(generateCaptcha());
                    edtRecaptcha.setText("");
                }
                startCountdown();
                timedOut = false;
                restartSeconds = 10;
                dialog.dismiss();
            }
        };
        restartTimer.start();
    }

    /**
     * Memory mode: the eight shuffled colour pairs from generateColorGrid fill the grid, and the
     * adapter gets mode 3 with the countdown bar.
     */
    public void startMemoryGame() {
        List<SquareColor> squareGridItems = new ArrayList<>();
        String color[] = generateColorGrid();
        for (int i = 0; i < 16; i++) {
            squareGridItems.add(new SquareColor(false, Color.parseColor("#" + color[i])));
        }

        GridView grid = (GridView) findViewById(R.id.gridMemory);

        memoryAdapter = new ChallengeAdapter(this, squareGridItems, 3, progressBar, rewardAd);
        grid.setAdapter(memoryAdapter);
    }

    /**
     * Repeat uses the same shuffled pairs as memory but passes mode 4; its completion check in
     * onCreate compares the adapter's completed count with its sequence length.
     */
    public void startRepeatGame() {
        List<SquareColor> squareGridItems = new ArrayList<>();
        String color[] = generateColorGrid();
        for (int i = 0; i < 16; i++) {
            squareGridItems.add(new SquareColor(false, Color.parseColor("#" + color[i])));
        }

        GridView grid = (GridView) findViewById(R.id.gridMemory);

        memoryAdapter = new ChallengeAdapter(this, squareGridItems, 4, progressBar, rewardAd);
        grid.setAdapter(memoryAdapter);
    }

    /**
     * Seconds left in the current 30-second window, lowered by each tick and used only to size and
     * tint the bar.
     */
    int secondsLeft = 0;

    /**
     * Because super is never called, Back leaves the activity on screen.
     */
    @Override
    public void onBackPressed() {
        // Prevent BackPress
    }

    /**
     * Handles the math keypad. Digit buttons append to typed while it has fewer than six
     * characters, Back removes the last one, and every accepted change is copied into txtResult at
     * the end. OK checks the displayed value instead of typed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // Back on an empty entry clears the display and returns, which removes the '?'
                // placeholder; a non-empty entry such as "5" becomes "" and falls through to show
                // an empty result.
                int size = typed.length();
                if (size > 0)
                    typed = typed.substring(0, size - 1);
                else {
                    txtResult.setText("");
                    return;
                }
                break;
            case R.id.btn9:
                if (typed.length() < 6)
                    typed = typed + "9";
                else return;
                break;
            case R.id.btn8:
                if (typed.length() < 6)
                    typed = typed + "8";
                else return;
                break;
            case R.id.btn7:
                if (typed.length() < 6)
                    typed = typed + "7";
                else return;
                break;
            case R.id.btn6:
                if (typed.length() < 6)
                    typed = typed + "6";
                else return;
                break;
            case R.id.btn5:
                if (typed.length() < 6)
                    typed = typed + "5";
                else return;
                break;
            case R.id.btn4:
                if (typed.length() < 6)
                    typed = typed + "4";
                else return;
                break;
            case R.id.btn3:
                if (typed.length() < 6)
                    typed = typed + "3";
                else return;
                break;
            case R.id.btn2:
                if (typed.length() < 6)
                    typed = typed + "2";
                else return;
                break;
            case R.id.btn1:
                if (typed.length() < 6)
                    typed = typed + "1";
                else return;
                break;
            case R.id.btn0:
                if (typed.length() < 6)
                    typed = typed + "0";
                else return;
                break;
            case R.id.btnOK:
                String numberEntered = txtResult.getText().toString();
                // '?' is the placeholder set with each new problem, so it counts as no answer;
                // otherwise this class only ever puts up to six digits in txtResult, which
                // parseInt accepts.
                if (numberEntered.equals("") || numberEntered.equals("?")) {
                    Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                } else if (expectedAnswer == Integer.parseInt(numberEntered))
                    finishAlarm();
                else {
                    Toast.makeText(getApplicationContext(), "WRONG!", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }
        txtResult.setText(typed);
    }

    /**
     * Builds the screen from the launch intent. It starts loading an ad, reads the label, time and
     * tone, loads the settings and inflates one challenge layout. It then wires the dismiss
     * button, starts the tone, and schedules the wake flags to be dropped after a minute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar() can return null, so hide() would throw; the catch lets the screen
        // carry on without an action bar.
        try {
            this.getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        setContentView(R.layout.activity_alarm_screen);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(this);
        loadRewardAd();
        Intent intentFromAlarmActivity = getIntent();

        String name = intentFromAlarmActivity.getStringExtra("name");
        // Missing hour or minute extras default to 0, shown as 00 by the %02d format further down.
        int timeHour = intentFromAlarmActivity.getIntExtra("timeHour", 0);
        int timeMinute = intentFromAlarmActivity.getIntExtra("timeMinute", 0);
        String alarmTone = intentFromAlarmActivity.getStringExtra("alarmTone");

        TextView txtName = (TextView) findViewById(R.id.alarm_screen_name);
        txtName.setText(name);

        // The tuesday random pick below writes into this same object.
        challengeState = provider.loadSettings();
        RelativeLayout controlledView = (RelativeLayout) findViewById(R.id.content_crazy_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (challengeState.monday) {

            progressBar = (ProgressBar) findViewById(R.id.progress_all);

            // The random pick only sets one more flag; the else-if chain then takes the first set
            // flag in math, captcha, memory, repeat, tap order, so a flag already set in the
            // settings can win over the pick.
            if (challengeState.tuesday) {
                Random RNG = new Random();
                // nextInt(5) gives 0..4, one value per challenge, each with probability one fifth.
                int typeIndex = RNG.nextInt(5);

                switch (typeIndex) {
                    case 0:
                        challengeState.wednesday = true;
                        break;
                    case 1:
                        challengeState.thursday = true;
                        break;
                    case 2:
                        challengeState.friday = true;
                        break;
                    case 3:
                        challengeState.saturday = true;
                        break;
                    case 4:
                        challengeState.sunday = true;
                        break;
                }
            }

            if (challengeState.wednesday) {
                inflater.inflate(R.layout.math_crazy_layout, controlledView);

                txtQuestion = (TextView) findViewById(R.id.txtOne);
                txtResult = (TextView) findViewById(R.id.txtResult);

                button0 = (Button) findViewById(R.id.btn0);
                button1 = (Button) findViewById(R.id.btn1);
                button2 = (Button) findViewById(R.id.btn2);
                button3 = (Button) findViewById(R.id.btn3);
                button4 = (Button) findViewById(R.id.btn4);
                button5 = (Button) findViewById(R.id.btn5);
                button6 = (Button) findViewById(R.id.btn6);
                button7 = (Button) findViewById(R.id.btn7);
                button8 = (Button) findViewById(R.id.btn8);
                button9 = (Button) findViewById(R.id.btn9);
                buttonOk = (Button) findViewById(R.id.btnOK);
                backButton = (RelativeLayout) findViewById(R.id.btnBack);

                button0.setOnClickListener(this);
                button1.setOnClickListener(this);
                button2.setOnClickListener(this);
                button3.setOnClickListener(this);
                button4.setOnClickListener(this);
                button5.setOnClickListener(this);
                button6.setOnClickListener(this);
                button7.setOnClickListener(this);
                button8.setOnClickListener(this);
                button9.setOnClickListener(this);
                buttonOk.setOnClickListener(this);
                backButton.setOnClickListener(this);

                // typed must be non-null before the keypad handler calls length() on it; the
                // problem is generated before the intro dialog, whose OK starts the countdown.
                typed = "";
                expectedAnswer = generateMathProblem();
                showResultDialog("You must complete the calculation in 30 seconds.", 1);

            } else if (challengeState.thursday) {
                inflater.inflate(R.layout.captcha_crazy_layout, controlledView);

                captcha = (TextView) findViewById(R.id.txtCaptcha);
                edtRecaptcha = (EditText) findViewById(R.id.edtReCaptcha);

                // The captcha shows at once, but the 30-second limit starts only when the intro
                // dialog's OK is pressed.
                captcha.setText(generateCaptcha());

                edtRecaptcha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Accepts either a hardware Enter key event or the IME Done action; the
                        // comparison is exact and case-sensitive.
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            String numberEntered = edtRecaptcha.getText().toString();
                            String number = captcha.getText().toString();
                            if (numberEntered.equals("")) {
                                Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            } else if (numberEntered.equals(number)) {
                                finishAlarm();
                            } else {
                                Toast.makeText(getApplicationContext(), "WRONG!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Returning false leaves the editor's default handling of the action in
                        // place.
                        return false;
                    }
                });
                showResultDialog("You must type captcha again in 30 seconds.", 2);
            } else if (challengeState.friday) {
                inflater.inflate(R.layout.memory_crazy_layout, controlledView);
                TextView title = (TextView) findViewById(R.id.txtTitle);
                title.setText("Memory");
                // The shared grid layout also holds the tap bar, so memory and repeat hide it.
                ProgressBar pgBar = (ProgressBar) findViewById(R.id.progress_tap);
                pgBar.setVisibility(View.GONE);
                startMemoryGame();
            } else if (challengeState.saturday) {
                inflater.inflate(R.layout.memory_crazy_layout, controlledView);
                TextView title = (TextView) findViewById(R.id.txtTitle);
                title.setText("Repeat");
                ProgressBar pgBar = (ProgressBar) findViewById(R.id.progress_tap);
                pgBar.setVisibility(View.GONE);
                startRepeatGame();
            } else if (challengeState.sunday) {
                inflater.inflate(R.layout.memory_crazy_layout, controlledView);
                TextView title = (TextView) findViewById(R.id.txtTitle);
                title.setText("Tap 50 times");
                title.setTextSize(20);
                // The tap challenge keeps its own bar visible and passes it to the adapter
                // alongside the countdown bar.
                tapProgress = (ProgressBar) findViewById(R.id.progress_tap);
                tapProgress.setVisibility(View.VISIBLE);
                startTapGame(tapProgress);
            }
        }
        TextView textView3 = (TextView) findViewById(R.id.alarm_screen_time);
        // Pads both parts to two digits, e.g. hour 7 and minute 5 show 07 : 05.
        textView3.setText(String.format("%02d : %02d", timeHour, timeMinute));

        Button buttonAlarmOff = (Button) findViewById(R.id.alarm_screen_button);
        buttonAlarmOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With monday unset this button ends the alarm at once; otherwise the active
                // challenge must pass its check, and if no challenge flag is set the button does
                // nothing.
                if (challengeState.monday) {
                    if (challengeState.wednesday) {
                        String numberEntered = txtResult.getText().toString();
                        if (numberEntered.equals("") || numberEntered.equals("?")) {
                            Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The displayed value is parsed, not typed; after the '?' and empty checks
                        // it holds only digits.
                        if (expectedAnswer != Integer.parseInt(numberEntered)) {
                            Toast.makeText(getApplicationContext(), "WRONG!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (challengeState.thursday) {
                        String numberEntered = edtRecaptcha.getText().toString();
                        String number = captcha.getText().toString();
                        if (numberEntered.equals("")) {
                            Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!numberEntered.equals(number)) {
                            Toast.makeText(getApplicationContext(), "WRONG!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (challengeState.friday) {
                        // Memory passes when the adapter reports 8 completions, the same number as
                        // the colour pairs in the grid.
                        if (memoryAdapter.getCompletedCount() != 8) {
                            Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (challengeState.saturday) {
                        // getSequence() is tested for null first so .length is never read from
                        // null.
                        if (memoryAdapter.getSequence() == null || memoryAdapter.getCompletedCount() != memoryAdapter.getSequence().length) {
                            Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (challengeState.sunday) {
                        // The tap challenge passes at a single completion reported by the adapter.
                        if (memoryAdapter.getCompletedCount() != 1) {
                            Toast.makeText(getApplicationContext(), "PLEASE FINISH THIS CHALLENGER!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        return;
                    }
                }
                finishAlarm();
            }
        });

        mediaPlayer = new MediaPlayer();

        try {
            // An absent or empty tone skips playback, so the alarm screen runs silently.
            if (alarmTone != null && !alarmTone.equals("")) {
                Uri alert = Uri.parse(alarmTone);
                if (alert != null) {
                    mediaPlayer.setDataSource(this, alert);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    volume = 100;
                    // Maps a 0..100 level to a 0..1 gain on a log curve: 100 gives 1 − ln1/ln101 =
                    // 1.0, while 50 would give about 1 − 0.852 = 0.148.
                    final float vol = (float) (1 - (Math.log(101 - volume) / Math.log(101)));
                    mediaPlayer.setVolume(vol, vol);
                    mediaPlayer.setLooping(true);
                    // prepare() is synchronous and can throw for an unreadable URI; the catch
                    // below prints the trace and the screen continues without sound.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After one minute (60000 ms) the screen-on, keep-on, show-when-locked and
        // dismiss-keyguard flags are cleared and the wake lock released, so the device can sleep
        // while the screen stays open and the tone keeps playing; a later onResume adds them
        // again.
        Runnable endActivity = new Runnable() {
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        };
        Handler delayedEndTask = new Handler();
        delayedEndTask.postDelayed(endActivity, 60000);
    }

    /**
     * Releasing on pause keeps the lock only while the screen is in front; onResume takes it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Releases the player created in onCreate; finishAlarm only stops it.
     */
    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Set per instance from the runtime class name; it tags both the wake lock and the log line.
     */
    public final String logTag = this.getClass().getSimpleName();

    /**
     * Re-applies the lock-screen and screen-on flags on each resume and holds a full wake lock
     * that also wakes the device; the lock object is created once and reacquired after each
     * onPause release.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Fire up wakelock
        PowerManager pm = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null)
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag);
        // isHeld guards against a second acquire, which a reference-counted wake lock would need
        // two releases to undo.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.i(logTag, "Wakelock aquired!!");
        }
    }

    /**
     * Built during field initialisation, before onCreate runs; onCreate reads the challenge
     * settings from it.
     */
    public AlarmDbHelper provider = new AlarmDbHelper(this);
    private boolean pending = false;

}
