/*
 * Holds one card's saved state in public int fields: its identity, the stack it sits in, its
 * position in that stack and whether it faces up, with toString giving a one-line debug form.
 */
package com.cyreno.spider;

public class SaveGameCard
{

    public int cardIndex;
    public int suit;
    public int rank;
    public int dupeNum;
    public int stackIndex;
    public int cardIndexInStack;
    public int showFront;

    /**
     * Arguments map in order to cardIndex, suit, rank, dupeNum, stackIndex, cardIndexInStack and
     * showFront; showFront is stored as an int.
     */
    public SaveGameCard(int index,  int s, int r, int d, int si, int cardIndexInStack, int sf)
    {
        this.suit = s;
        this.rank = r;
        this.dupeNum = d;
        this.stackIndex = si;
        this.cardIndex = index;
        this.cardIndexInStack = cardIndexInStack;
        this.showFront = sf;
    }

    @Override
    public String toString()
    {
        return "cardIndex=" + cardIndex + " suit=" + suit + " rank=" + rank + " dupeNum=" + dupeNum + " stackIndex=" + stackIndex +
                " cardIndexInStack=" + cardIndexInStack + " showFront=" + showFront;
    }
}
