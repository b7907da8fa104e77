/*
 * Runs three timed puzzles on a 16-square grid through a list adapter, picked by challengeType.
 * Type 3 reveals squares to match equal-coloured pairs, type 4 flashes a random 4–6 square
 * sequence that must be repeated in order, and type 5 asks for 50 taps on a highlighted square
 * that jumps at random. getView binds each square, stores its views in gridItems and squares, and
 * sends clicks to the branch for the current type, so the grid must be bound before any reset,
 * flash or timer path touches those arrays. Each constructor opens an instructions dialog for a
 * supported type. OK or Cancel resets that puzzle and starts a 30-second CountDownTimer that
 * drains and tints timerProgressBar. The first timeout offers the rewarded video with a 10-second
 * auto-restart countdown, and success shows a toast, cancels the timer and sets completedCount.
 */
package com.mireno.toan.crazyalarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Random;

/**
 * Puzzle state lives in fields shared by click listeners, delayed Handler callbacks, both
 * CountDownTimers and the dialog buttons; each reset path must clear the same fields for its type
 * or a stale selection carries into the next round.
 */
public class ChallengeAdapter extends BaseAdapter {

    private Context context;
    private List<SquareColor> items;

    /**
     * Replaced by every showDialog call; the auto-restart timer rewrites and dismisses whichever
     * dialog is current.
     */
    android.support.v7.app.AlertDialog challengeDialog;

    /**
     * Main 30-second countdown; it is cancelled on success so its onFinish cannot reset a solved
     * puzzle.
     */
    private CountDownTimer challengeTimer;

    /**
     * tapProgressBar is set only by the first constructor, so type 5 paths rely on the adapter
     * being built through that constructor.
     */
    private ProgressBar tapProgressBar, timerProgressBar;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardAd;

    /**
     * Hold the two squares revealed in the pair puzzle, in slots 0 and 1 chosen by selectionCount.
     */
    private int[] selectedColors = new int[2], selectedIndices = new int[2];
    /**
     * gridItems and squares are filled by getView at each position, so at most 16 items fit.
     */
    private View[] selectedViews = new View[2], gridItems = new View[16], squares = new View[16];
    /**
     * tapSequence keeps the target square for each of the up to 50 taps, indexed by
     * selectionCount; targetSequence is the order the sequence puzzle flashes.
     */
    private int[] tapSequence = new int[50], targetSequence;

    /**
     * Tap-puzzle setup: the dialog is shown as type 5, and setMax(100) lets 50 hits worth 2 each
     * fill the bar from an empty start.
     */
    public ChallengeAdapter(Context context, List<SquareColor> items, int challengeType,
                            ProgressBar pbTap, ProgressBar pbTimer,
                            com.google.android.gms.ads.reward.RewardedVideoAd rewardAd) {
        this.context = context;
        this.items = items;
        this.challengeType = challengeType;
        this.tapProgressBar = pbTap;
        this.timerProgressBar = pbTimer;
        this.rewardAd = rewardAd;
        showDialog("You must tap the colored squares 50 times in 30 seconds.",5);
        inputEnabled = true;
        completedCount = 0;
        tapProgressBar.setMax(100);
        tapCount = 0;
    }

    /**
     * Pair (3) or sequence (4) setup. For type 3 both selected indices start at -1, outside the
     * 0–15 square range, and any other type returns before a dialog is shown.
     */
    public ChallengeAdapter(Context context, List<SquareColor> items, int challengeType,
                            ProgressBar pbTimer, com.google.android.gms.ads.reward.RewardedVideoAd rewardAd) {
        this.context = context;
        this.items = items;
        this.timerProgressBar = pbTimer;
        this.challengeType = challengeType;
        this.rewardAd = rewardAd;
        String msg;
        int dialogType;
        if (challengeType==3){
            selectedIndices[0] = -1;
            selectedIndices[1] = -1;
            msg = "You must find pairs of square with the same color in 30 seconds.";
            dialogType = 3;
        }else if (challengeType==4){
            msg = "You must repeat the actions precisely as below in 30 seconds.";
            dialogType = 4;
        }else{
            return;
        }
        showDialog(msg,dialogType);
    }

    /**
     * Linear scan over the whole array, including unfilled slots; flashSequence uses it to keep
     * the sequence free of repeated squares.
     */
    private boolean containsValue(int[] data, int value) {
        for (int i = 0; i < data.length; i++) {
          if (data[i] == value)
            return true;
        }
        return false;
    }

    /**
     * True when the square tapped at step position is the one the sequence expects; position must
     * be below target.length.
     */
    private boolean matchesAt(int[] target, int guess, int position) {
        return target[position] == guess;
    }

    /**
     * Hides every revealed colour and shows matched squares again; needs all 16 squares already
     * bound by getView.
     */
    private void resetGrid(){
        for (int i=0;i<16;i++){
            ((GradientDrawable) squares[i].getBackground()).setColor(Color.parseColor("#00676B"));
            ((GradientDrawable) squares[i].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
            squares[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uniform over 0–15; consecutive calls may return the same index, so the tap target can stay
     * on one square.
     */
    private int nextRandomIndex(){
        Random r = new Random();
        return r.nextInt(16);
    }

    /**
     * Counts matched pairs in type 3, where 8 means solved, and correct steps in type 4, where the
     * sequence length means solved; type 5 sets it to 1 once the tap goal is met.
     */
    public int getCompletedCount(){
        return completedCount;
    }

    /**
     * Plays the zoom-out animation on v; it flashes sequence cells and confirms correct sequence
     * taps.
     */
    public void animateView(View v){
        Animation zoomOut = AnimationUtils.loadAnimation(context,R.anim.zoomout);
        v.setAnimation(zoomOut);
        v.startAnimation(zoomOut);
    }

    /**
     * selectionCount is the current step: squares picked in type 3, the position in targetSequence
     * in type 4, and the index into tapSequence in type 5.
     */
    private int selectionCount = 0, completedCount = 0,challengeType=0;

    /**
     * Shows an untitled dialog that cannot be closed by back or outside taps; both buttons restart
     * the puzzle named by type, which may differ from challengeType.
     */
    public void showDialog(String msg,int type){
        challengeDialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat).create();
        challengeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        challengeDialog.setMessage(msg);
        // Start from the current window attributes so only width, height and gravity change.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(challengeDialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
        challengeDialog.getWindow().setAttributes(wmlp);
        challengeDialog.setCancelable(false);
        challengeDialog.setCanceledOnTouchOutside(false);
        challengeDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A pending video offer: the auto-restart countdown is stopped first so it cannot
                // also restart the puzzle after the player has chosen.
                if (waitingForVideo){
                    waitingForVideo = false;
                    if (autoRestartTimer != null) {
                        autoRestartTimer.cancel();
                    }
                    // When rewardAd.isLoaded() is true the dialog closes, rewardAd.show() is called and no
                    // timer is restarted here.
                    if (rewardAd.isLoaded()) {
                        dialog.dismiss();
                        rewardAd.show();
                    }else{
                        // No ad loaded: the offer falls back to an ordinary restart of the given
                        // type, the same as the branch below.
                        if (type==3){
                            selectedIndices[0] = -1;
                            selectedIndices[1] = -1;
                            selectedViews[0] = null;
                            selectedViews[1] = null;
                            selectionCount = 0;
                            completedCount = 0;
                            resetGrid();
                        }else if (type==4){
                            completedCount = 0;
                            selectionCount = 0;
                            playedCount = 0;
                            flashSequence(gridItems);
                        }else if (type==5) {
                            inputEnabled = true;
                            completedCount = 0;
                            tapProgressBar.setMax(100);
                            timeLeft = 0;
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                            selectionCount = 0;
                            tapCount = 0;
                            tapProgressBar.setProgress(tapCount);
                            tapSequence[selectionCount] = nextRandomIndex();
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(tapSequence[selectionCount]).getColor());
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(tapSequence[selectionCount]).getColor());
                        }
                        startTimer();
                        dialog.dismiss();
                    }
                }else {
                    // No pending offer: this is a plain instructions or timeout prompt, so OK
                    // restarts the puzzle at once.
                    dialog.dismiss();
                    if (type==3){
                        selectedIndices[0] = -1;
                        selectedIndices[1] = -1;
                        selectedViews[0] = null;
                        selectedViews[1] = null;
                        selectionCount = 0;
                        completedCount = 0;
                        resetGrid();
                    }
                    // Each restart flashes a new random sequence; playedCount is zeroed first
                    // because the flash callbacks count up from it.
                    if (type==4){
                        completedCount = 0;
                        selectionCount = 0;
                        playedCount = 0;
                        flashSequence(gridItems);
                    }
                    if (type==5){
                        inputEnabled = true;
                        completedCount = 0;
                        tapProgressBar.setMax(100);
                        timeLeft = 0;
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                        selectionCount = 0;
                        tapCount = 0;
                        tapProgressBar.setProgress(tapCount);
                        tapSequence[selectionCount] = nextRandomIndex();
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(tapSequence[selectionCount]).getColor());
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(tapSequence[selectionCount]).getColor());
                    }
                    startTimer();
                }
            }
        });
        // Cancel never shows the ad: it stops any auto-restart countdown and resets and restarts
        // the puzzle immediately.
        challengeDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // restartSeconds goes back to 10 so the next prompt counts down from 10 again, and
                // later timeouts offer no video.
                if (autoRestartTimer != null) {
                    autoRestartTimer.cancel();
                    restartSeconds = 10;
                }
                waitingForVideo = false;
                if (type==3){
                    selectedIndices[0] = -1;
                    selectedIndices[1] = -1;
                    selectedViews[0] = null;
                    selectedViews[1] = null;
                    selectionCount = 0;
                    completedCount = 0;
                    resetGrid();
                }
                if (type==4){
                    completedCount = 0;
                    selectionCount = 0;
                    playedCount = 0;
                    flashSequence(gridItems);
                }
                if (type==5){
                    inputEnabled = true;
                    completedCount = 0;
                    tapProgressBar.setMax(100);
                    timeLeft = 0;
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                    selectionCount = 0;
                    tapCount = 0;
                    tapProgressBar.setProgress(tapCount);
                    tapSequence[selectionCount] = nextRandomIndex();
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(tapSequence[selectionCount]).getColor());
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(tapSequence[selectionCount]).getColor());
                }
                startTimer();
                dialog.dismiss();
            }
        });
        challengeDialog.show();

        // The auto-restart countdown starts only after show, since its ticks rewrite this dialog's
        // message.
        if (waitingForVideo){
            startAutoRestartTimer();
        }
    }

    /**
     * Returns the array from the last flashSequence call, or null before the first one.
     */
    public int[] getSequence(){
        return targetSequence;
    }

    /**
     * Gates sequence and tap clicks; it is false while cells are still flashing and after a puzzle
     * is solved.
     */
    private boolean inputEnabled = false;
    /**
     * Builds a random sequence of distinct squares and posts one animation per step to a Handler;
     * input opens only after the last step plays.
     */
    public void flashSequence(final View[] allCells){
        inputEnabled = false;
        Random r = new Random();
        int seqSize;
        // nextInt(7) gives 0–6 and values below 4 are drawn again, so the length is 4, 5 or 6.
        do{
            seqSize = r.nextInt(7);
        }while(seqSize<4);
        targetSequence = new int[seqSize];
        // -1 marks an unused slot so that no square index matches it
        for(int i=0; i<targetSequence.length; i++){
            targetSequence[i] = -1;
        }
        // First flash at 650 ms, then one every 850 ms; e.g. 5 steps play at 650, 1500, 2350, 3200
        // and 4050 ms, and input opens with the last.
        int counter = 650;
        int i = 0;
        while(i<targetSequence.length){
            final int k = i;
            int attempt;
            // Draw again until the square is not yet in the sequence; at most 6 of the 16 squares
            // are taken, so a free one always exists.
            while(true){
                attempt = r.nextInt(16);
                if(!containsValue(targetSequence,attempt)){break;}
            }
            final int v = attempt;
            targetSequence[k] = v;
            // new Handler() posts to the calling thread's looper; each runnable captures its own
            // square v.
            Handler h = new Handler();
            h.postDelayed( new Runnable() {
                @Override public void run() {
                    animateView(allCells[v]);
                    playedCount++;
                    // playedCount must start at 0 for this equality to hold exactly when the last
                    // cell flashes.
                    if (playedCount==targetSequence.length) inputEnabled = true;
                }
              }, counter );
            i++;
            counter+=850;
        }
    }

    /**
     * In the tap puzzle tapCount is always twice selectionCount: a hit adds 2 and 1, a miss
     * removes 2 and 1, and resets zero both.
     */
    private int tapCount;

    /**
     * Starts a fresh 30-second countdown that ticks once per second, refilling the bar and
     * restoring its base tint.
     */
    public void startTimer(){
        timeLeft = 30;
        timerProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00B2BF")));
        // Progress is a percentage of 30 seconds: 30 gives 100, 20 gives 66 after integer
        // division, and 10 gives 33.
        timerProgressBar.setProgress(timeLeft * 100 / 30);

        challengeTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeLeft--;
                // The lower threshold is tested first, so red wins at 10 seconds or fewer; above
                // 20 seconds the base tint from startTimer stays.
                if (timeLeft <= 10)
                    timerProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#DF0029")));
                else if (timeLeft <= 20)
                    timerProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#EC870E")));
                timerProgressBar.setProgress(timeLeft * 100 / 30);
            }

            @Override
            public void onFinish() {

                // Nothing in this class clears timedOut, so after the first offer later timeouts
                // take the plain branches below.
                if (timedOut==0) {
                    waitingForVideo = true;
                    timedOut = 1;
                }

                if (challengeType==3) {
                    String msg;
                    // Plain timeout: reset now so the grid is clean while the message shows; with
                    // an offer pending, state stays until a button or the auto-restart resets it.
                    if (!waitingForVideo) {
                        selectedIndices[0] = -1;
                        selectedIndices[1] = -1;
                        selectedViews[0] = null;
                        selectedViews[1] = null;
                        selectionCount = 0;
                        completedCount = 0;
                        resetGrid();
                        msg = "Time out! You must find pairs of square with the same color in 30 seconds.";
                    }else{
                        msg = "Time out! Are you want watch video to more time? The challenge will restart after "+restartSeconds+"s.";
                    }
                    // showDialog starts the auto-restart countdown itself when waitingForVideo is
                    // set.
                    showDialog(msg,3);
                }else if (challengeType==4){
                    String msg;
                    // Only the counters reset here; the new sequence flashes when a dialog button
                    // or the auto-restart fires.
                    if (!waitingForVideo){
                        completedCount = 0;
                        selectionCount = 0;
                        playedCount = 0;
                        msg = "Time out! You must repeat the actions precisely as below in 30 seconds.";
                    }else{
                        msg = "Time out! Are you want watch video to more time? The challenge will restart after "+restartSeconds+"s.";
                    }
                    showDialog(msg,4);
                }
                else if (challengeType==5){
                    String msg;
                    // Unhighlight the current target before selectionCount returns to 0; the
                    // dialog button or auto-restart picks the next target.
                    if (!waitingForVideo){
                        inputEnabled = true;
                        completedCount = 0;
                        tapProgressBar.setMax(100);
                        timeLeft = 0;
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                        ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                        selectionCount = 0;
                        tapCount = 0;
                        tapProgressBar.setProgress(tapCount);
                        msg = "Time out! You must tap the colored squares 50 times in 30 seconds.";
                    }else{
                        msg = "Time out! Are you want watch video to more time? The challenge will restart after "+restartSeconds+"s.";
                    }
                    showDialog(msg,5);
                }
            }
        };
        challengeTimer.start();
    }

    /**
     * Ten-second countdown behind the video offer; the OK and Cancel handlers cancel it.
     */
    CountDownTimer autoRestartTimer;

    /**
     * Counts restartSeconds down in the dialog text once per second, then restarts the current
     * challengeType as if OK had been pressed with no ad loaded.
     */
    public void startAutoRestartTimer() {
        autoRestartTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // restartSeconds is shared with the timeout message and is restored to 10 only by
                // onFinish or Cancel, so the text counts down from its current value.
                restartSeconds--;
                if (waitingForVideo) challengeDialog.setMessage("Time out! Are you want to watch video to have more time? Challenge will auto restart after " + restartSeconds + "s.");
            }

            @Override
            public void onFinish() {
                if (challengeType == 3) {
                    selectedIndices[0] = -1;
                    selectedIndices[1] = -1;
                    selectedViews[0] = null;
                    selectedViews[1] = null;
                    selectionCount = 0;
                    completedCount = 0;
                    resetGrid();
                }else if (challengeType == 4){
                    completedCount = 0;
                    selectionCount = 0;
                    playedCount = 0;
                    flashSequence(gridItems);
                }else if (challengeType == 5){
                    inputEnabled = true;
                    completedCount = 0;
                    tapProgressBar.setMax(100);
                    timeLeft = 0;
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                    selectionCount = 0;
                    tapCount = 0;
                    tapProgressBar.setProgress(tapCount);
                    tapSequence[selectionCount] = nextRandomIndex();
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(tapSequence[selectionCount]).getColor());
                    ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(tapSequence[selectionCount]).getColor());
                }
                startTimer();
                // Restore the countdown and clear the offer so the next prompt starts from 10 with
                // no pending video.
                restartSeconds = 10;
                waitingForVideo = false;
                challengeDialog.dismiss();
            }
        };
        autoRestartTimer.start();
    }

    /**
     * Seconds left in the main countdown; startTimer sets it to 30 and each tick draws it on
     * timerProgressBar.
     */
    private int timeLeft;

    @Override
    public int getCount() {
        // A null list counts as empty, so no squares are shown.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0; squares are identified by position, not by id.
        return 0;
    }

    /**
     * restartSeconds is the auto-restart countdown, timedOut turns from 0 to 1 on the first
     * timeout, and playedCount counts flashes shown in the current sequence.
     */
    int restartSeconds=10, timedOut=0, playedCount=0;
    /**
     * True while a timeout prompt is offering the rewarded video.
     */
    boolean waitingForVideo = false;

    /**
     * Binds one square per position: it reuses a recycled view if given, resets it to base
     * colours, stores it in gridItems and squares, and attaches the click logic for the current
     * challengeType.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.rec_list_item, parent, false);
        }
        final ImageView imgSquare = view.findViewById(R.id.imgSquare);

        imgSquare.setBackgroundResource(R.drawable.square);
        // Drawables from one resource share their state; each square recolours its own copy.
        imgSquare.getBackground().mutate();
        ((GradientDrawable) imgSquare.getBackground()).setColor(Color.parseColor("#00676B"));
        ((GradientDrawable) imgSquare.getBackground()).setStroke(2, Color.parseColor("#99D1D3"));

        // position indexes arrays of 16, so a 17th item throws ArrayIndexOutOfBoundsException;
        // binding a position again replaces its stored views.
        gridItems[position] = view;
        squares[position] = imgSquare;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (challengeType==3) {
                    // Accept a tap only while fewer than two squares are picked and the square is
                    // not yet matched; selectionCount stays 2 during the 200 ms check, which
                    // blocks further taps.
                    if ((selectionCount<2) & (squares[position].getVisibility()==View.VISIBLE)) {
                        int color = items.get(position).getColor();

                        Drawable background = imgSquare.getBackground();
                        // Paint the revealed colour on whatever drawable the background is;
                        // getView already cast it to GradientDrawable, whose stroke is coloured
                        // too.
                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable) background).getPaint().setColor(color);
                        } else if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(color);
                            ((GradientDrawable) background).setStroke(2, color);
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable) background).setColor(color);
                        }

                        selectedIndices[selectionCount] = position;

                        // Tapping the first square again leaves the count at 1, so a square cannot
                        // pair with itself.
                        if (selectionCount == 1) {
                            if (selectedIndices[0] != selectedIndices[1]) {
                                selectedViews[selectionCount] = imgSquare;
                                selectedColors[selectionCount] = color;
                                selectionCount++;
                            }
                        } else if (selectionCount == 0) {
                            selectedViews[selectionCount] = imgSquare;
                            selectedColors[selectionCount] = color;
                            selectionCount++;
                        }

                        // The colours are compared after 200 ms so the second square is seen
                        // briefly; equal colour ints make a pair, whatever the positions.
                        if (selectionCount == 2) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (selectedColors[0] == selectedColors[1]) {
                                        selectedViews[0].setVisibility(View.INVISIBLE);
                                        selectedViews[1].setVisibility(View.INVISIBLE);
                                        completedCount++;
                                        // 16 squares make 8 pairs, so the 8th match solves the
                                        // puzzle; cancelling the timer stops a later timeout from
                                        // resetting it.
                                        if (completedCount == 8) {
                                            Toast.makeText(context, "GOOD!!! YOU CAN DISMISS ALARM NOW!", Toast.LENGTH_SHORT).show();
                                            if (challengeTimer != null) challengeTimer.cancel();
                                        }
                                    } else {
                                        ((GradientDrawable) selectedViews[0].getBackground()).setColor(Color.parseColor("#00676B"));
                                        ((GradientDrawable) selectedViews[0].getBackground()).setStroke(2,Color.parseColor("#99D1D3"));
                                        ((GradientDrawable) selectedViews[1].getBackground()).setColor(Color.parseColor("#00676B"));
                                        ((GradientDrawable) selectedViews[1].getBackground()).setStroke(2,Color.parseColor("#99D1D3"));
                                    }

                                    // Clear the selection whether or not the colours matched,
                                    // which opens input for the next pair.
                                    selectionCount = 0;
                                    selectedViews[0] = null;
                                    selectedViews[1] = null;
                                    selectedColors[0] = 0;
                                    selectedColors[1] = 0;

                                }
                            }, 200);
                        }
                    }
                }else if (challengeType==4){
                    // Taps are ignored while the sequence flashes and for the 200 ms after a wrong
                    // tap.
                    if (inputEnabled) {
                        // Test if player is correct
                        if (matchesAt(targetSequence,position,selectionCount)) {
                            // Correct!!
                            animateView(v);
                            completedCount++;
                            selectionCount++;
                            // Turning input off on success also keeps a further tap from reading
                            // past the end of targetSequence.
                            if (completedCount==targetSequence.length) {
                                inputEnabled = false;
                                Toast.makeText(context, "GOOD!!! YOU CAN DISMISS ALARM NOW!", Toast.LENGTH_SHORT).show();
                                if (challengeTimer != null) challengeTimer.cancel();
                            }
                        }else{
                            // Wrong tap: the expected square is flashed before selectionCount is
                            // zeroed, then the same sequence restarts from its first step without
                            // replaying.
                            inputEnabled = false;
                            animateView(gridItems[targetSequence[selectionCount]]);
                            selectionCount = 0;
                            completedCount = 0;
                            ((GradientDrawable) imgSquare.getBackground()).setColor(Color.parseColor("#DF0029"));
                            Toast.makeText(context, "WRONG! YOU MUST PLAY AGAIN!", Toast.LENGTH_SHORT).show();
                            // The red lasts 200 ms, then the square returns to base colours and
                            // taps are accepted again.
                            new Handler().postDelayed(new Runnable(){
                                public void run(){
                                    ((GradientDrawable) imgSquare.getBackground()).setColor(Color.parseColor("#00676B"));
                                    ((GradientDrawable) imgSquare.getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                                    inputEnabled = true;
                                }
                            }, 200);
                        }
                    }
                }else if (challengeType==5){
                    if (inputEnabled) {
                        // Miss: unhighlight the current target, step back one hit if there is one,
                        // and move the target to a new random square; e.g. after 10 hits (tapCount
                        // 20, selectionCount 10) a miss leaves 18 and 9.
                        if (position!=tapSequence[selectionCount]){
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(Color.parseColor("#00676B"));
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                            // With no hits yet (tapCount 0) a miss costs nothing, which keeps
                            // selectionCount from going below 0.
                            if (tapCount>=2){
                                tapCount=tapCount-2;
                                tapProgressBar.setProgress(tapCount);
                                selectionCount--;
                            }
                            tapSequence[selectionCount] = nextRandomIndex();
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(position).getColor());
                            ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(position).getColor());
                        }else{
                            // Each of the 50 required hits adds 2, so the bar (max 100) fills
                            // exactly on the 50th.
                            tapCount = tapCount+2;
                            tapProgressBar.setProgress(tapCount);
                            selectionCount++;
                            // Clear the tapped square before drawing the next target, so a repeat
                            // pick of the same square is left highlighted, not blank.
                            if (selectionCount!=50){
                                ((GradientDrawable) squares[position].getBackground()).setColor(Color.parseColor("#00676B"));
                                ((GradientDrawable) squares[position].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                                tapSequence[selectionCount] = nextRandomIndex();
                                ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setColor(items.get(position).getColor());
                                ((GradientDrawable) squares[tapSequence[selectionCount]].getBackground()).setStroke(2, items.get(position).getColor());
                            }else{
                                // On the 50th hit selectionCount is 50, past the last slot, so the
                                // final target is read at selectionCount - 1; completedCount 1
                                // marks the tap puzzle solved.
                                inputEnabled = false;
                                completedCount = 1;
                                ((GradientDrawable) squares[tapSequence[selectionCount-1]].getBackground()).setColor(Color.parseColor("#00676B"));
                                ((GradientDrawable) squares[tapSequence[selectionCount-1]].getBackground()).setStroke(2, Color.parseColor("#99D1D3"));
                                Toast.makeText(context, "GOOD!!! YOU CAN DISMISS ALARM NOW!", Toast.LENGTH_SHORT).show();
                                if (challengeTimer != null)
                                    challengeTimer.cancel();
                            }
                        }
                    }
                }
            }
        });

        return view;
    }
}
