package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of Shared that jobs rest on: WinDeal signs its requests with MD5 and drops answers
 * over its cut-off, and SFLGoalManager cancels its own timer through the Handler it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedTest
{
    @Test
    public void md5IsLowerCaseHexDigestOfUtf8()
    {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Shared.MD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Shared.MD5(""));
        // Bytes below 0x10 keep their leading zero, so the digest is always 32 characters.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Shared.MD5("a"));
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", Shared.MD5("\u00e9"));
        assertNull(Shared.MD5(null));
    }

    @Test
    public void inputStreamToStringReturnsNullOverTheCutOff()
    {
        assertEquals("hello\nworld", Shared.inputStreamToString(stream("hello\nworld"), 11));
        assertEquals("hello\nworld", Shared.inputStreamToString(stream("hello\nworld"), Integer.MAX_VALUE));
        assertNull(Shared.inputStreamToString(stream("hello\nworld"), 10));
        assertEquals("", Shared.inputStreamToString(stream(""), 0));

        // The cut-off counts characters, not bytes, and holds past the first read buffer.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 20000; i++)
        {
            big.append('\u00e9');
        }
        assertEquals(big.toString(), Shared.inputStreamToString(stream(big.toString()), 20000));
        assertNull(Shared.inputStreamToString(stream(big.toString()), 19999));
    }

    @Test
    public void postDelayedGivesEachCallItsOwnHandler()
    {
        final List<String> ran = new ArrayList<>();
        Handler first = Shared.postDelayed(() -> ran.add("first"), 100);
        Handler second = Shared.postDelayed(() -> ran.add("second"), 100L);
        assertNotSame(first, second);

        // Cancelling through one Handler leaves the other post alone.
        first.removeCallbacksAndMessages(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(Collections.emptyList(), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList("second"), ran);
    }

    private static InputStream stream(String s)
    {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
