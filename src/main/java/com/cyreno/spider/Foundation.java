package com.cyreno.spider;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A single pile that takes cards one at a time. Each card is placed at the pile's own origin, so
 * the cards lie exactly on top of each other.
 */
public class Foundation extends CardStack
{
    /**
     * CONSTRUCTOR
     * @param c the context
     * @param im the image manager
     * @param stackIndex the index of this stack
     * @param stackUndos the undo stack moves are pushed onto
     */
    public Foundation(Context c, ImageManager im, int stackIndex, Stack<Move> stackUndos)
    {
        super(c, 1, im, stackIndex, stackUndos);
    }

    /**
     * Card is removed from the foundation
     * @param c card to be removed
     */
    @Override
    public void remove(Card c)
    {
        super.remove(c);
    }

    /**
     * Card is added to the foundation
     * @param c the card to be added
     */
    @Override
    public void add(Card c)
    {
        super.add(c);

        // Cards on a foundation are always face up, and the newest card is raised above the
        // others.
        c.setShowFront(true);
        c.bringToFront();
    }

    /**
     * Gives the same result as add, except that the card slides to the pile origin instead of
     * jumping there.
     */
    private void addAnimate(Card c)
    {
        super.add(c);

            // make sure the card is displaying the front side
        c.setShowFront(true);
        // animate the card onto the stack
        c.animateToDest(getStackX(), getStackY());
        c.bringToFront();
    }
    /**
     * Returns "true" if the single card was added to the foundation:
     * an ace on an empty foundation, otherwise same suit and rank one more than what is on top
     *
     */
    @Override
    public boolean add(CardGroup cg, boolean animate)
    {
        Card myFirst, myLast;
        Move move;
        boolean foundationAdded = false;

        ArrayList<Card> cs = cg.getCards();
        // Only a one-card group can move here; a larger group is refused and nothing changes.
        if (cs.size() == 1)
        {
            myFirst = cs.get(0);
            // A card that is already on this foundation is refused, so it cannot be stacked onto
            // itself.
            if (myFirst.getStack() != this)
            {
                if (size() == 0)
                {
                    if (myFirst.getRank() == 1)
                    {
                        // The undo entry is recorded before the card moves: the source stack
                        // index, this stack's index and a count of 1.
                        move = new Move(myFirst.getStack().getIndex(), getIndex(), 1);
                        undos.push(move);
                        if (animate)
                            addAnimate(myFirst);
                        else
                        {
                            add(myFirst);
                            // Without animation, the card has to be placed at the origin
                            // explicitly.
                            myFirst.setLocation(getStackX(), getStackY());
                        }
                        foundationAdded = true;
                    }
                }
                else
                {
                    // Only the top card matters: with a 5 on top, only a 6 of the same suit is
                    // taken.
                    myLast = cards.get(size() - 1);
                    if (myLast.getSuit() == myFirst.getSuit()
                        && myLast.getRank() == myFirst.getRank() - 1)
                    {
                        move = new Move(myFirst.getStack().getIndex(), getIndex(), 1);
                        undos.push(move);
                        if (animate)
                            addAnimate(myFirst);
                        else
                        {
                            add(myFirst);
                            myFirst.setLocation(getStackX(), getStackY());
                        }
                        foundationAdded = true;
                    }
                }
            }
        }                            
        return (foundationAdded);
    }


    /**
     * returns a card group that is top card of CardStack
     */
    @Override
    public CardGroup getCardGroup(Card c)
    {
        CardGroup cg = new CardGroup();
        // Ignores c and always returns the top card. The foundation must not be empty, since
        // size() - 1 would then be -1.
        cg.add(cards.get(size() - 1));
        return (cg);
    }


    /**
     * Repaints the stack against the top left origin of the stack.
     *
     */
    @Override
    public void repaint()
    {
        Card c;
        // stack always paints start at the x, y, to create the stack effect

        for (int i = size() - 1; i >= 0; i--)
        {
            c = get(i);
            c.setLocation(x, y);
            c.bringToFront();
        }
    }

    /**
     * Sets the location of the stack
     * @param x the x of the upper left hand corner
     * @param y the y of the upper left hand corner
     */
    @Override
    public void setLocation(int x, int y)
    {
        Card c;

        // The origin is stored first so that later repaints use the new position.
        this.x = x;
        this.y = y;

        // set the location of all of the cards in the stack
        for (int i = size() - 1; i >= 0; i--)
        {
            c = get(i);
            c.setLocation(x, y);
            c.bringToFront();
        }
    }
}
