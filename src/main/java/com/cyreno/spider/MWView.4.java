package com.cyreno.spider;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.Stack;

public class MWView extends View implements AnimationListener {

    private SolutionPlayer solutionPlayer;

    private boolean stockHidden = false;
    private boolean replay;
    public boolean replayed;
    private AlertDialog alertReplay = null;

    private Handler handler;
    private Runnable StockHiddenUndoTask = new Runnable() {
        @Override
        public void run() {
            stockHidden();
            Score.undoMiniDeal();
            try {
                // Removing the task also drops any copies still queued, so several undos in a row
                // redraw the stock only once.
                handler.removeCallbacks(StockHiddenUndoTask);
            } catch (Exception e) {
            }
        }
    };

    public static boolean dealing;

    private WinningAnimation winAnim;
    private boolean reopenDealMenu;
    private AlertDialog askDealAlert = null;

    public static int currentSuits;

    private Context context;

    public Resources resources;
    private int moves;
    private String moveString;
    private long gameTimeStarted;
    private long gameTimeElapsed;

    public Card[] cards;
    private Tableau[] tableaus;
    private Foundation[] foundations;
    private Stock[] stock;
    private int numStocksLeft;
    public boolean stockDeal;
    private CardStack[] allStacks;
    private Score score;
    protected Deck deck;

    public static boolean unresUndo;
    private Stack<Move> undos;

    private boolean gameOver;

    public boolean sounds;
    private MediaPlayer newDealSound;
    private MediaPlayer oldShuffleSound;
    private MediaPlayer shuffleSound;
    private SoundPool soundPool;
    private int classicCardMoveSound;
    private int minidealSound;
    private int foundationSound;
    private int dropCardSound;
    private int shakeSound;
    private int tapMoveSound;
    private int undoSound;
    private int victorySound;

    private boolean mtfOccurring;
    private boolean paused;
    private boolean hintsActive;
    private boolean timeMoves;
    private boolean completing;

    private TextView movesLabel;
    ImageButton solPause;
    private boolean singleStep;
    public static int numSuits;

    public static Toolbar toolbar;
    private ViewGroup toolbarLayout;
    // this is true if Spider should use the new animations and sound effects in the game
    public boolean useNewAnimationsAndSounds;

    private void replayWinningDeal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
        builder.setMessage(deck.isPlayingDailyChallenge() ? R.string.solu_replay_title_daily
                : R.string.alertReplayWinning);

        DialogInterface.OnClickListener onNewGame = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askDealType();
            }
        };

        DialogInterface.OnClickListener onReplay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                replay = true;
                deal(false);
            }
        };

        // The order of positive and negative buttons differs before Android 4.0. Swapping the
        // roles keeps New Game and Replay in the same screen positions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setPositiveButton(resources.getString(R.string.newGame), onNewGame);
            builder.setNegativeButton(resources.getString(R.string.replay), onReplay);
        } else {
            builder.setNegativeButton(resources.getString(R.string.newGame), onNewGame);
            builder.setPositiveButton(resources.getString(R.string.replay), onReplay);
        }

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Clearing the reference lets a later call build a fresh dialog.
                alertReplay = null;
            }
        });

        try {
            alertReplay = builder.create();
            alertReplay.setCanceledOnTouchOutside(true);
            Shared.showDialog(alertReplay);
        } catch (Throwable t) {
        }
    }

    public boolean checkGame() {
        boolean done = true;
        int i;
        // The top card of every non-empty tableau is turned face up as a side effect. Scanning
        // from the top down, once a face-down card is seen, any face-up card below it fails the
        // check.
        for (i = 0; i < 10; i++) {
            if (tableaus[i].size() <= 0)
                continue;
            Card c = tableaus[i].getLastCard();
            if (c == null) {
                Log.d("checkGame", "null tableau card");
                done = false;
                break;
            }
            if (!c.getShowFront())
                c.setShowFront(true);
            boolean hitHiddenCards = false;
            for (int j = tableaus[i].size() - 1; j >= 0; j--) {
                if ((tableaus[i].get(j).getShowFront()) && hitHiddenCards) {
                    Log.d("checkGame", "hidden card on top of face up card");
                    done = false;
                    break;
                }
                if (!tableaus[i].get(j).getShowFront())
                    hitHiddenCards = true;
            }

            if (done == false)
                break;
        }
        if (done == true)
            for (i = 0; i < stock.length; i++) {
                if (stock[i].size() > 10) {
                    done = false;
                    break;
                }
            }
        return done;
    }

    private void deleteSaveGame(GameDB db) {
        db.deleteSaveGame();
        db.deleteUndos();
        this.clearCards();
    }

    public void loadGame() {
        int i;
        GameDB db = new GameDB(getContext());
        db.open();
        ArrayList<SaveGameCard> scards = db.loadGame();
        int saveGameNumSuits = 0;
        if (scards != null) {
            for (SaveGameCard sgc : scards) {
                // The highest suit value among the saved cards is taken as the suit count of the
                // saved deal. If it differs, the deck is rebuilt before the cards are matched.
                saveGameNumSuits = Math.max(saveGameNumSuits, sgc.suit);
            }
            if (saveGameNumSuits > 0 && saveGameNumSuits != numSuits) {
                currentSuits = saveGameNumSuits;
                this.deck.remakeDeck(context, currentSuits);
            }
        }
        // A save is used only if it holds exactly 104 cards that the deck can match. Otherwise it
        // is deleted and the game is treated as over.
        if (scards == null || scards.size() != 104 || deck.orderCards(scards) == false) {
            deleteSaveGame(db);
            db.close();
            gameOver = true;
        } else {
            for (i = 0; i < 23; i++) {
                int[] indexes = db.getCardIndexesForStack(i);
                if (indexes != null) {
                    for (int idx : indexes) {
                        allStacks[i].add(cards[idx]);
                    }
                }
                allStacks[i].repaint();
            }
            loadUndos(db);
            // The layout is rejected if any tableau has a face-down card above a face-up one, or
            // any stock pile holds more than 10 cards.
            if (checkGame() == false) {
                deleteSaveGame(db);
                db.close();
            } else {

                db.close();
                moves = Spider.settings.getInt("Moves", 0);
                gameTimeElapsed = Spider.settings.getLong("Elapsed", 0);
                // Zero means the clock is not running. It starts again in resume only if time has
                // already built up.
                gameTimeStarted = 0;
                replayed = Spider.settings.getBoolean("Replay", replayed);

                if (timeMoves) {
                    // Counts above five digits show dashes instead of the number.
                    if (this.moves > 99999)
                        this.movesLabel.setText(moveString + " -----");
                    else
                        this.movesLabel.setText(moveString + " " + this.moves);
                    updateTimeLabel();
                }
                score.gameInProgress = true;
                updateScoreLabel();
                numStocksLeft = 0;
                // numStocksLeft counts the stock piles that are not empty. Their top cards are
                // raised so they draw above the rest.
                for (i = 0; i < 5; i++) {
                    if (stock[i].getFirstCard() != null) {
                        stock[i].getLastCard().bringToFront();
                        numStocksLeft++;
                    }
                }
                deck.show();
                gameOver = false;
            }
        }
    }

    private void loadUndos(GameDB db) {
        ArrayList<Move> moves = db.loadUndos();
        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    public void pause() {
        if (solutionPlayer != null) {
            if (singleStep == false) {
                solPause.setImageResource(R.drawable.playersinglestep);
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xFF1E90FF);
                singleStep = true;
                solutionPlayer.setSpeed(SolutionPlayer.SPEED.STEP);
            }
            solutionPlayer.stop();
        }

        stopHintsIfActive();
        if (isDealAlertShowing()) {
            askDealAlert.dismiss();
            reopenDealMenu = true;
        }
        stopTimer();
        paused = true;
        // Running time is added to the elapsed total only while a game is live and the clock is
        // running. Zero marks the clock as stopped.
        if (gameOver == false && gameTimeStarted != 0) {
            gameTimeElapsed += (SystemClock.uptimeMillis() - gameTimeStarted);
            gameTimeStarted = 0;
        }
    }

    public void resume() {
        stopHintsIfActive();
        resetAutoHintTimer();
        if (paused) {
            paused = false;
            // Games with no elapsed time do not restart the clock here.
            if (gameOver == false && gameTimeElapsed > 0) {
                gameTimeStarted = SystemClock.uptimeMillis();
                startTimer();
            }
            if (solutionPlayer != null) {
                if (!solutionPlayer.controlsSet && this.playingSolution())
                    setupSolutionControls();
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xFF1E90FF);
            }
            if (winAnim != null) {
                winAnim.stopAnimation();
                winAnim = null;
            }
            if (reopenDealMenu) {
                reopenDealMenu = false;
                askDealType();
            }
            if (toolbar != null)
                toolbar.startFlashingButtons();
        }
    }

    public void saveGamePrefs() {
        SharedPreferences.Editor editor = Spider.settings.edit();
        editor.putInt("Moves", this.moves);
        editor.putLong("Elapsed", gameTimeElapsed);
        editor.putBoolean("Congrats", Spider.congratsOff);
        editor.putBoolean("Replay", replayed);
        editor.commit();
    }

    public void saveGame() {
        if (this.score != null)
            this.score.saveScore();

        // Nothing is written until the cards exist; the score and deck are saved first regardless.
        if ((cards == null) || (cards[0] == null))
            return;

        if (this.deck != null)
            this.deck.save();

        int i;

        ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(104);
        GameDB db = new GameDB(getContext());
        db.open();

        // A finished game leaves no save and no undos behind.
        if (this.gameOver) {
            db.deleteSaveGame();
            db.deleteUndos();
            db.close();
            return;
        }

        if (db.beginTransaction() == false)
            return;
        i = 0;
        for (Card c : cards) {
            int stack;
            int stackIndex;
            boolean show;
            if (dealing) {
                // During the deal, card order alone gives each card's place. The first 54 cards
                // fill tableaus 0 to 9 row by row, so card 53 is stack 3, index 5. Cards 44 to 53
                // form the face-up top row.
                if (i < 54) {
                    stack = i % 10;
                    stackIndex = i / 10;
                } else {
                    // The remaining 50 cards fill stock piles 18 to 22, ten each, in reverse
                    // order: card 54 is stack 18, index 9; card 63 is stack 18, index 0; card 103
                    // is stack 22, index 0.
                    stack = ((i - 54) / 10) + 18;
                    stackIndex = 10 - ((i - 54) % 10) - 1;
                }
                if (i >= 44 && i < 54) {
                    show = true;
                } else {
                    show = false;
                }
            } else {
                // A card with no stack stops the loop. The list then holds fewer than 104 cards,
                // and the save is deleted below.
                if (c.getStack() == null)
                    break;
                stack = c.getStack().getIndex();
                stackIndex = c.getStackIndex();
                show = c.getShowFront();
            }
            scards.add(new SaveGameCard(i, c.getSuit(), c.getRank(), c.getDupeNum(), stack, stackIndex, show ? 1 : 0));
            i++;
        }
        // Only a full 104-card layout is written. Any other count drops both the save and the
        // undos.
        if (scards.size() == 104) {
            db.saveGame(scards);
            saveUndos(db);
        } else {
            db.deleteSaveGame();
            db.deleteUndos();
        }

        db.endTransaction();
        db.close();

        saveGamePrefs();
    }

    private void saveUndos(GameDB db) {
        if (undos == null || undos.empty()) {
            db.deleteUndos();
            return;
        }
        ArrayList<Move> u = new ArrayList<Move>();
        // Popping and inserting at the front gives a list from oldest to newest, the order
        // loadUndos pushes them back in. The stack is then rebuilt unchanged.
        while (!undos.empty()) {
            Move m = undos.pop();
            u.add(0, m);
        }

        db.saveUndos(u);

        for (Move m : u)
            undos.push(m);
    }

    public void clearCards() {
        int i;
        for (i = 0; i < 8; i++)
            foundations[i].clear();
        for (i = 0; i < 10; i++)
            tableaus[i].clear();
        for (i = 0; i < 5; i++)
            stock[i].clear();
        if (gameOver)
            toolbar.startFlashingPlayButton();
        deck.hide();
    }

    public boolean isGameOver() {
        boolean over = true;

        // The game counts as over if it is already flagged, or if all eight foundations hold 13
        // cards each, which is all 104 cards.
        if (gameOver == false) {
            for (Foundation f : foundations) {
                if (f.size() != 13) {
                    over = false;
                    break;
                }
            }
        }
        return over;
    }

    private void setGameOver() {
        this.stopTimer();
        mtfOccurring = false;
        gameOver = true;
        updateTimeLabel();
    }

    public boolean isGameDealt() {
        return !gameOver;
    }

    private void changeNumSuits() {
        Context context = this.getContext();
        this.deck.remakeDeck(context, numSuits);
        currentSuits = numSuits;
    }

    public void undo(boolean firstUndo) {
        stopHintsIfActive();

        if (gameOver || completing || hintsActive || stockDeal || playingSolution() || mtfOccurring)
            return;

        if (undos != null && !undos.empty()) {
            Move move = undos.peek();

            // Unless unrestricted undo is on, a move out of a stock pile (18 and up) or onto a
            // foundation (10 to 17) cannot be taken back; the move stays on the stack.
            if (!unresUndo && (move.fromStack >= 18 || (move.toStack >= 10 && move.toStack < 18))) {
                CustomToast toast = Spider.appInstance.makeToast(R.string.unresundo, 4000);
                toast.setPosition(CustomToast.Position.BOTTOM_CENTER);
                toast.show();
                return;
            }

            move = undos.pop();

            if (firstUndo) {
                playUndoSound();
                Spider.logEvent("ToolbarUndo");
            }

            // A move from -1 to -5 marks a mini deal. Undoing it gives one stock pile back and
            // redraws the stock after the 300 ms delay.
            if (move.fromStack == -1 && move.toStack == -5) {
                // undo mini deal
                incMoves(move, true);
                numStocksLeft++;
                startStockHiddenTask();
                return;
            }

            if (move.toStack >= 23 || move.toStack < 0 || move.fromStack < 0 || move.fromStack >= 23 || move.toStack < 0
                    || move.fromStack < 0) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                return;
            }

            // A move whose source and target are the same records a card turning face up. It
            // always sits above the move that exposed the card, so both are undone together.
            if (move.toStack == move.fromStack) {
                if (allStacks[move.toStack].size() == 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                }
                // unflip card
                if (undos.empty()) {
                    Log.d("undo", "corrupted undos,missing undo after card flip");
                    return;
                }
                allStacks[move.toStack].unflipCard();
                Score.undoRevealCard();
                move = undos.pop();

                if (move.fromStack == -1 && move.toStack == -5) {
                    incMoves(move, true);
                    numStocksLeft++;
                    startStockHiddenTask();
                    return;
                }

                if (move.toStack >= 23 || move.toStack < 0 || move.fromStack < 0 || move.fromStack >= 23 || move.toStack < 0
                        || move.fromStack < 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                }
            }

            int ssize = allStacks[move.toStack].size();
            if (ssize < move.count) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                return;
            }
            int i;
            ArrayList<Card> cs = new ArrayList<Card>(ssize);
            // Inserting at the front keeps the cards in stack order. With ssize 8 and count 3,
            // indexes 7, 6 and 5 end up as 5, 6, 7.
            for (i = 0; i < move.count; i++) {
                cs.add(0, allStacks[move.toStack].get(ssize - 1 - i));
            }
            // undo move to stock/found/tab
            if (move.count != 1 && move.fromStack != 18) {
                CardGroup cg = new CardGroup();
                cg.add(cs);
                allStacks[move.fromStack].undoAdd(cg);
            } else
                allStacks[move.fromStack].undoAdd(cs);

            allStacks[move.toStack].repaint();
            // The returned cards must be drawn above the cards beneath them, so the last count
            // cards of the source are raised in order.
            for (i = 0; i < move.count; i++) {
                allStacks[move.fromStack].cards.get(allStacks[move.fromStack].cards.size() - move.count + i).bringToFront();
            }

            if (move.fromStack < 18) {
                stockHidden();
            }

            // A deal puts one card from the stock on each tableau, so all stock moves in a row are
            // undone together. Passing false stops the sound and log event from repeating on each
            // step. Recursion depth is bounded by the undo stack.
            if ((move.fromStack >= 18 || move.toStack >= 18) && (undos != null && !undos.empty())) {
                // a stock move: look at the move beneath it
                move = undos.peek();
                // Another stock move or a mini deal lies below, so keep going. Otherwise the whole
                // deal is back, and one stock pile is restored.
                if (move.fromStack >= 18 || move.toStack >= 18 || (move.fromStack == -1 && move.toStack == -5)) {
                    // undo again!!!
                    undo(false);
                } else {
                    incMoves(move, true);
                    numStocksLeft++;
                    startStockHiddenTask();
                }
            } else {
                if ((move.fromStack >= 18 || move.toStack >= 18)
                        || (move.fromStack == -1 && move.toStack == -5 && undos.empty())) {
                    startStockHiddenTask();
                } else {
                    // A card taken back off a foundation changes the score. The undo timer starts
                    // only while more undos remain.
                    if (move.toStack >= 10 && move.toStack < 18 && (undos != null && !undos.empty())) {
                        Score.undoFromFound();
                        startUndoTimer();
                    } else
                        incMoves(move, true);
                }
            }
        }

        // Stock cards are raised after the undo so a restored card does not cover them. The
        // toolbar is raised last so it stays on top.
        if (stock != null) {
            for (int i = 0; i < 5; i++) {
                if (stock[i] != null && stock[i].getLastCard() != null) {
                    for (int j = 0; j < stock[i].size(); j++)
                        stock[i].cards.get(j).bringToFront();
                }
            }
        }
        if (toolbar.visible)
            toolbarLayout.bringToFront();
    }

    public void startStockHiddenTask() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(StockHiddenUndoTask, 300);
    }

    public boolean playMediaPlayerSound(MediaPlayer sound, String logTag) {
        if (!sounds)
            return false;

        try {
            // Rewinding lets a sound that has already played start again from the beginning.
            sound.seekTo(0);
            sound.start();
            return true;
        } catch (Exception e) {
            Log.e(logTag, "Exception while playing sound from a MediaPlayer: ", e);

            return false;
        }
    }

    public int loadSoundPoolSound(int resourceID) {
        int ret = 0;
        try {
            // A return of 0 means the sound did not load, either from the pool or because loading
            // threw.
            ret = soundPool.load(this.getContext(), resourceID, 1);
        } catch (Throwable t) {
        }

        return ret;
    }

    public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops) {
        try {
            if (!sounds)
                return false;

            int streamID = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1);

            // SoundPool returns stream ID 0 when playback fails.
            return (streamID != 0);
        } catch (Throwable t) {
            Log.e("MWView", "Exception while playing sound from a SoundPool: ", t);

            return false;
        }
    }

    public boolean playDealSound() {
        if (!useNewAnimationsAndSounds)
            return false;

        return playMediaPlayerSound(newDealSound, "newDealSound");
    }

    private boolean playShuffleSound() {
        // No shuffle sound plays on a replayed deal.
        if (replayed)
            return false; // don't play shuffle sound when replaying deal

        if (useNewAnimationsAndSounds)
            return playMediaPlayerSound(shuffleSound, "shuffleSound");

        return playMediaPlayerSound(oldShuffleSound, "oldShuffleSound");
    }

    public boolean  playMinidealSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(minidealSound, 1.0f, 0);
        }

        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playFoundationSound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }

        return playSoundPoolSound(foundationSound, 1.0f, 0);
    }

    public boolean playDropCardSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(dropCardSound, 1.0f, 0);
        }

        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playShakeSound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }

        return playSoundPoolSound(shakeSound, 1.0f, 0);
    }

    public boolean playTapMoveSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(tapMoveSound, 1.0f, 0);
        }
        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playUndoSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(undoSound, 1.0f, 0);
        }
        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playVictorySound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }
        return playSoundPoolSound(victorySound, 1.0f, 0);
    }

    /**
     * Returns 0 when the matching player is missing, so callers wait no time for a sound that will
     * not play.
     */
    private int getShuffleSoundDuration() {
        if (useNewAnimationsAndSounds) {
            if (shuffleSound != null) {
                return 650;
            }
        } else if (oldShuffleSound != null) {
            return 800;
        }

        return 0;
    }

    public void checkWinning() {
        if (Toolbar.winningShown) {
            toolbar.removeWinningButton();
            Toolbar.winningShown = false;
        }
    }
}
