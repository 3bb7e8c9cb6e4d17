package com.cyreno.sfl.common;

/**
 * Card names for goal texts. Ranks run 1 (ace) to 13 (king); suits follow the game's Card
 * constants: 1 spades, 2 diamonds, 3 clubs, 4 hearts.
 */
public class SFLCard
{
    private static final String[] RANKS = {"", "Ace", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Queen", "King"};
    private static final String[] SUITS = {"", "Spades", "Diamonds", "Clubs", "Hearts"};

    public static String getRankString(int rank)
    {
        return RANKS[rank];
    }

    /**
     * Plural suit name, e.g. "Hearts".
     */
    public static String getSuitString(int suit)
    {
        return SUITS[suit];
    }
}
