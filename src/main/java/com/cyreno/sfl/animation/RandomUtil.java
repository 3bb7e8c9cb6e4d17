package com.cyreno.sfl.animation;

import java.util.Random;

/**
 * Random numbers in a range.
 */
public class RandomUtil
{
    private static final Random random = new Random();

    /**
     * An int from min up to but not including max; min when max is not above min.
     */
    public static int randIntInRange(int min, int max)
    {
        if (max <= min)
        {
            return min;
        }
        return min + random.nextInt(max - min);
    }

    /**
     * A float from min up to but not including max.
     */
    public static float randFloatInRange(float min, float max)
    {
        return min + random.nextFloat() * (max - min);
    }

    public static <T> T getRandomArrayEntry(T[] array)
    {
        return array[randIntInRange(0, array.length)];
    }
}
