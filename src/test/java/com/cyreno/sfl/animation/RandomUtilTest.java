/*
 * Samples RandomUtil.randIntInRange many times to check both ends of its range, then checks the
 * cases that have a single possible value.
 */
package com.cyreno.sfl.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * randIntInRange leaves out its upper bound: WinningAnimationMisc and SFLGoal index arrays with
 * randIntInRange(0, length).
 */
public class RandomUtilTest
{
    @Test
    public void randIntInRangeExcludesUpperBound()
    {
        // There is one slot for each of 3..7, indexed by value - 3.
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; i++)
        {
            int value = RandomUtil.randIntInRange(3, 8);
            assertTrue("out of range: " + value, value >= 3 && value < 8);
            seen[value - 3] = true;
        }
        for (boolean s : seen)
        {
            assertTrue("every value from min to max - 1 comes up", s);
        }
    }

    @Test
    public void randIntInRangeGivesMinWhenRangeIsEmpty()
    {
        // With min equal to max, the range is empty and min comes back.
        assertEquals(4, RandomUtil.randIntInRange(4, 4));
        assertEquals(0, RandomUtil.randIntInRange(0, 1));
    }
}
