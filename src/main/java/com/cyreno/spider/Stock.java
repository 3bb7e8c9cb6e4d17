/*
 * Holds cards face down: each way a card is added here turns its face away. setLocation and
 * animateLocation move all cards to the single point of the stack.
 */
package com.cyreno.spider;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

public class Stock extends CardStack {

    public Stock(Context context, ImageManager im, int sl, Stack<Move> u) {
        super(context, 3, im, sl, u);
    }

    public void addFromDeal(Card c) {
        super.addToFront(c);
        c.setShowFront(false);
    }

    public void remove(Card c) {
        super.remove(c);
    }

    public void add(Card c) {
        super.add(c);
        c.setShowFront(false);
    }

    /**
     * Walks the list from last to first, putting each card at the front, so the cards end up at
     * the front in their original order; for [a, b, c], c goes in first, then b, then a.
     */
    public void undoAdd(ArrayList<Card> cl) {
        for (int i = cl.size() - 1; i >= 0; i--) {
            Card c = cl.get(i);
            //we pop down to the original spot
            super.addToFront(c);
            c.setShowFront(false);
            c.bringToFront();
            c.animateToDest(getStackX(), getStackY());
        }
    }

    public void animateAdd(Card c, boolean Undo) {
        super.add(c);
        c.setShowFront(false);
        c.bringToFront();
        c.animateToDest(getStackX(), getStackY());
    }

    // Override base to update card's destXY
    public void setLocation(int newX, int newY) {
        // Each card's position and its stored destination are set together, so a later animation
        // starts from the new spot.
        x = newX;
        y = newY;
        for (Card c : cards) {
            c.setLocation(newX, newY);
            c.setDestXY(newX, newY);
        }
    }

    /**
     * Only the stack's origin changes at once; each card then animates from wherever it is to the
     * new point.
     */
    public void animateLocation(int newX, int newY) {
        x = newX;
        y = newY;
        for (Card c : cards) {
            c.animateToDest(newX, newY);
        }
    }
}
