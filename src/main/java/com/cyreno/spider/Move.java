package com.cyreno.spider;

/**
 * One step of the undo list or of a server solution: count cards from pile fromStack to pile
 * toStack (piles 0-9 tableaus, 10-17 foundations, 18-22 stock). (i, i, 1) is a card turned face
 * up in pile i; (-1, -5, 1) is a deal from the stock. GameDB stores only fromStack, toStack and
 * count.
 */
public class Move
{
    public int fromStack;
    public int toStack;
    public int count;

    /**
     * Set only by Deck.getNextMove for solution moves: 0 flip, 1 tableau to tableau, 2 tableau to
     * foundation, 3 stock to tableau. A corrupt move keeps -1, which SolutionPlayer logs.
     */
    public int type = -1;

    public Move(int fromStack, int toStack, int count)
    {
        this.fromStack = fromStack;
        this.toStack = toStack;
        this.count = count;
    }
}
