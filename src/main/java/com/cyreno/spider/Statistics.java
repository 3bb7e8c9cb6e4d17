package com.cyreno.spider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The player's statistics per suit count (games played and won, high score, shortest time and
 * fewest moves of a win) and the hints and undos of the game in progress.
 *
 * The figures live in the "MWSpider" preferences and are written there at every change.
 * saveEncryptedScoresFile keeps a copy in an encoded file; a Statistics whose preferences hold no
 * figures takes them from that file.
 *
 * The class is also the statistics screen that Preferences starts.
 */
public class Statistics extends Activity
{
    static final String SCORES_FILE = "stats.dat";

    // Preference keys; the per suit count keys end in the suit count 1..4.
    private static final String KEY_SAVED = "StatsSaved";
    private static final String KEY_UNDOS = "StatsUndos";
    private static final String KEY_HINTS = "StatsHints";
    private static final String KEY_PLAYED = "StatsPlayed";
    private static final String KEY_WON = "StatsWon";
    private static final String KEY_HIGH_SCORE = "StatsHighScore";
    private static final String KEY_SHORTEST_TIME = "StatsShortestTime";
    private static final String KEY_FEWEST_MOVES = "StatsFewestMoves";

    // Reversible encoding of the scores file: "SPST" and the figures as ints, then the CRC32 of
    // those bytes, every byte XORed with a key that changes with the position.
    private static final int FILE_MAGIC = 0x53505354;
    private static final byte[] FILE_KEY = { 0x5a, 0x13, (byte) 0xc7, 0x2e, (byte) 0x91, 0x64, 0x0b, (byte) 0xd8 };

    /** Undos and hints of the game in progress, cleared when the game is won or lost. */
    public int undos;
    public int hints;

    /**
     * Bests for the suit count of the last game won (0 = no record), read after gameWon.
     */
    public int highestScore;
    public int shortestTime;
    public int fewestMoves;

    // Index 0 unused; 1..4 = suit count.
    private int[] played = new int[5];
    private int[] won = new int[5];
    private int[] highScore = new int[5];
    private int[] bestTime = new int[5];
    private int[] bestMoves = new int[5];

    private SharedPreferences settings;
    private boolean sounds = true;

    /**
     * The statistics screen; its figures are read in onCreate.
     */
    public Statistics()
    {
    }

    public Statistics(SharedPreferences settings)
    {
        this.settings = settings;
        load();
    }

    private void load()
    {
        if (!settings.contains(KEY_SAVED))
        {
            // No figures in the preferences (first run or lost preferences): take the file's.
            loadEncryptedScoresFile(true);
            return;
        }
        undos = settings.getInt(KEY_UNDOS, 0);
        hints = settings.getInt(KEY_HINTS, 0);
        for (int s = 1; s <= 4; s++)
        {
            played[s] = settings.getInt(KEY_PLAYED + s, 0);
            won[s] = settings.getInt(KEY_WON + s, 0);
            highScore[s] = settings.getInt(KEY_HIGH_SCORE + s, 0);
            bestTime[s] = settings.getInt(KEY_SHORTEST_TIME + s, 0);
            bestMoves[s] = settings.getInt(KEY_FEWEST_MOVES + s, 0);
        }
    }

    private void store()
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SAVED, true);
        editor.putInt(KEY_UNDOS, undos);
        editor.putInt(KEY_HINTS, hints);
        for (int s = 1; s <= 4; s++)
        {
            editor.putInt(KEY_PLAYED + s, played[s]);
            editor.putInt(KEY_WON + s, won[s]);
            editor.putInt(KEY_HIGH_SCORE + s, highScore[s]);
            editor.putInt(KEY_SHORTEST_TIME + s, bestTime[s]);
            editor.putInt(KEY_FEWEST_MOVES + s, bestMoves[s]);
        }
        editor.apply();
    }

    public void setSounds(boolean sounds)
    {
        this.sounds = sounds;
    }

    public void incUndos()
    {
        undos++;
        store();
    }

    public void incHints()
    {
        hints++;
        store();
    }

    /**
     * Records a win with Score.score (already ended by Score.endGame) and updates the bests of
     * that suit count; highestScore, shortestTime and fewestMoves then hold them.
     */
    public void gameWon(int suits, int moves, int seconds)
    {
        int s = suitIndex(suits);
        played[s]++;
        won[s]++;
        if (Score.score > highScore[s])
            highScore[s] = Score.score;
        if (bestTime[s] <= 0 || seconds < bestTime[s])
            bestTime[s] = seconds;
        if (bestMoves[s] <= 0 || moves < bestMoves[s])
            bestMoves[s] = moves;
        highestScore = highScore[s];
        shortestTime = bestTime[s];
        fewestMoves = bestMoves[s];
        undos = 0;
        hints = 0;
        store();
    }

    /**
     * Records a game given up (a new deal or a solution replay over an unfinished game). Only the
     * count of games played changes; replay, moves and seconds don't count.
     */
    public void gameLost(int suits, boolean replay, int moves, int seconds)
    {
        played[suitIndex(suits)]++;
        undos = 0;
        hints = 0;
        store();
    }

    // A suit count outside 1..4 counts as 1 suit.
    private static int suitIndex(int suits)
    {
        return (suits >= 1 && suits <= 4) ? suits : 1;
    }

    public int getTotalWins()
    {
        return won[1] + won[2] + won[3] + won[4];
    }

    public int getTotalGamesPlayed()
    {
        return played[1] + played[2] + played[3] + played[4];
    }

    public int getOneSuiteHighScore()
    {
        return highScore[1];
    }

    public int getTwoSuiteHighScore()
    {
        return highScore[2];
    }

    public int getThreeSuiteHighScore()
    {
        return highScore[3];
    }

    public int getFourSuiteHighScore()
    {
        return highScore[4];
    }

    /**
     * The screen uses itself for files; the game's statistics use the main activity.
     */
    private Context fileContext()
    {
        return (getBaseContext() != null) ? this : Spider.appInstance;
    }

    /**
     * Writes all figures to the encoded scores file. Returns false if it could not be written.
     */
    public boolean saveEncryptedScoresFile()
    {
        Context context = fileContext();
        if (context == null)
            return false;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(FILE_MAGIC);
            for (int f : figures())
                out.writeInt(f);
            CRC32 crc = new CRC32();
            crc.update(bytes.toByteArray());
            out.writeLong(crc.getValue());
            out.close();

            FileOutputStream fos = context.openFileOutput(SCORES_FILE, Context.MODE_PRIVATE);
            try
            {
                fos.write(code(bytes.toByteArray()));
            }
            finally
            {
                fos.close();
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Replaces the figures with those of the encoded scores file; with storeInSettings they are
     * written to the preferences too, so a Statistics made later from them has the same figures.
     * Returns false, and leaves the figures as they were, if there is no valid file.
     */
    public boolean loadEncryptedScoresFile(boolean storeInSettings)
    {
        Context context = fileContext();
        if (context == null)
            return false;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream fis = context.openFileInput(SCORES_FILE);
            try
            {
                copy(fis, bytes);
            }
            finally
            {
                fis.close();
            }

            byte[] data = code(bytes.toByteArray());
            int[] figures = new int[figures().length];
            int length = 4 + figures.length * 4;
            if (data.length != length + 8)
                return false;
            CRC32 crc = new CRC32();
            crc.update(data, 0, length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != FILE_MAGIC)
                return false;
            for (int i = 0; i < figures.length; i++)
                figures[i] = in.readInt();
            if (in.readLong() != crc.getValue())
                return false;

            setFigures(figures);
            if (storeInSettings && settings != null)
                store();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private int[] figures()
    {
        int[] f = new int[2 + 4 * 5];
        f[0] = undos;
        f[1] = hints;
        for (int s = 1; s <= 4; s++)
        {
            int i = 2 + (s - 1) * 5;
            f[i] = played[s];
            f[i + 1] = won[s];
            f[i + 2] = highScore[s];
            f[i + 3] = bestTime[s];
            f[i + 4] = bestMoves[s];
        }
        return f;
    }

    private void setFigures(int[] f)
    {
        undos = f[0];
        hints = f[1];
        for (int s = 1; s <= 4; s++)
        {
            int i = 2 + (s - 1) * 5;
            played[s] = f[i];
            won[s] = f[i + 1];
            highScore[s] = f[i + 2];
            bestTime[s] = f[i + 3];
            bestMoves[s] = f[i + 4];
        }
    }

    // XOR with a key that changes with the position; applying it twice gives the input back.
    private static byte[] code(byte[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = (byte) (data[i] ^ FILE_KEY[i % FILE_KEY.length] ^ (i * 31));
        return result;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException
    {
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    // ---- the statistics screen ----

    private TableLayout table;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("MWSpider", MODE_PRIVATE);
        load();
        setSounds(settings.getBoolean("Sounds", true));
        setTitle(R.string.statistics);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.statistics);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title);

        table = new TableLayout(this);
        table.setStretchAllColumns(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(table);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        Button reset = new Button(this);
        reset.setText(R.string.reset);
        reset.setSoundEffectsEnabled(sounds);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReset();
            }
        });
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setSoundEffectsEnabled(sounds);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(reset, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);

        setContentView(root);
        fillTable();
    }

    private void fillTable()
    {
        table.removeAllViews();
        addRow("Suits", "1", "2", "3", "4");
        String[] cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = Integer.toString(played[s]);
        addRow("Games played", cells);
        cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = Integer.toString(won[s]);
        addRow("Games won", cells);
        cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = (played[s] > 0) ? (won[s] * 100 / played[s]) + "%" : "-";
        addRow("Win rate", cells);
        cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = (won[s] > 0) ? Integer.toString(highScore[s]) : "-";
        addRow("High score", cells);
        cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = (bestTime[s] > 0) ? String.format("%d:%02d", bestTime[s] / 60, bestTime[s] % 60) : "-";
        addRow("Shortest time", cells);
        cells = new String[4];
        for (int s = 1; s <= 4; s++) cells[s - 1] = (bestMoves[s] > 0) ? Integer.toString(bestMoves[s]) : "-";
        addRow("Fewest moves", cells);
    }

    private void addRow(String label, String... cells)
    {
        TableRow row = new TableRow(this);
        TextView l = new TextView(this);
        l.setText(label);
        row.addView(l);
        for (String c : cells)
        {
            TextView t = new TextView(this);
            t.setText(c);
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(t);
        }
        table.addView(row);
    }

    private void confirmReset()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset)
                .setMessage(R.string.statistics)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reset();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Clears all figures here, in the preferences and in the scores file, and has the game reload
     * its statistics.
     */
    void reset()
    {
        setFigures(new int[figures().length]);
        store();
        saveEncryptedScoresFile();
        if (Spider.mwview != null)
            Spider.mwview.refreshStats();
        fillTable();
    }
}
