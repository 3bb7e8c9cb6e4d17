package com.cyreno.spider;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.spiderserver.StandInGameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.Predicate;

/**
 * Test helper: starts the app as Android does (SpiderApplication from the manifest, then Spider from
 * its launcher intent) and acts on it as a player: touches on the window, time passing.
 */
public final class AppStart {
    private AppStart() {
    }

    public static ActivityController<Spider> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<Spider> controller = Robolectric.buildActivity(Spider.class, launch).setup();
        idle(3000);
        return controller;
    }

    /** Lets the given time pass on the main thread (animations, deals, delayed tasks). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down and up at a point of the window. */
    public static void tap(Spider activity, float x, float y) {
        drag(activity, x, y, x, y);
    }

    /**
     * A finger down at one point of the window, moved and lifted at another (in ten move samples:
     * the board starts dragging only after six).
     */
    public static void drag(Spider activity, float x1, float y1, float x2, float y2) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(1500);
    }

    /** A finger down and up on the view's centre, in the view's own window (activity, dialog or popup). */
    public static void tap(View v) {
        assertNotNull(v);
        float[] p = centre(v);
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle(1500);
    }

    /** Taps the toolbar button with this label, bringing the toolbar up first. */
    public static void tapToolbar(Spider activity, String label) {
        if (!Spider.mwview.getToolbar().visible) {
            // a tap on the lower half of the board brings the toolbar back
            tap(activity, Spider.mwview.getWidth() / 2f, Spider.mwview.getHeight() * 0.7f);
        }
        View v = findText(activity.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        tap(v);
    }

    /** A point on the visible top strip of a card, in window coordinates. */
    public static float[] on(Card c) {
        int[] at = new int[2];
        Spider.mwview.getLocationInWindow(at);
        return new float[] {at[0] + c.getCardX() + c.getW() / 2f, at[1] + c.getCardY() + c.getH() / 8f};
    }

    public static int cardsOnTableaus() {
        int n = 0;
        for (Tableau t : Spider.mwview.getTableaus()) {
            n += t.size();
        }
        return n;
    }

    /** The first shown view under root (root included) that matches. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown text view under root with this text. */
    public static View findText(View root, final String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The centre of a view in window coordinates. */
    public static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /**
     * Starts the game's server stand-in on 127.0.0.1 with a deal file (null: the shipped deals) and
     * points this JVM's proxy settings and its key and trust store (made by the build) at it. After
     * server.stop() the proxy settings still name its port, so the server is unreachable.
     */
    public static StandInGameServer startGameServer(File deals) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "target/spiderserver/keystore.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "spiderserver");
        System.setProperty("javax.net.ssl.trustStore", "target/spiderserver/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "spiderserver");
        StandInGameServer server = StandInGameServer.start(0, deals);
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** Writes the window as a PNG (needs @GraphicsMode(NATIVE) on the test). */
    public static void screenshot(Spider activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
