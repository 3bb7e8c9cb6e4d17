/*
 * Lays out one column of cards. Each layout method walks the cards bottom to top, adding
 * spreadFront below each face-up card and spreadBack below each face-down one. If the column plus
 * one card height would pass the screen height, the walk is rerun with both spreads scaled down.
 * newCardY works out where an incoming card will land, repaint places the cards, and
 * add(CardGroup, boolean) checks a dragged run, records a Move on the shared undo stack and adds
 * it. In compressed mode face-up cards above the top same-suit run get half the front spread.
 */
package com.cyreno.spider;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Stack;

// A single tableau column of the main playing area.

public class Tableau extends CardStack {
    /**
     * Screen height limit for the column; the 320 holds only until the constructor and each layout
     * method reload it from Spider.getHeight().
     */
    private int height = 320;
    /**
     * Gap below a face-up card, 35% of card height less one, and below it the gap for a face-down
     * card. Field initializers run after the CardStack constructor, so h here is the value that
     * constructor left; refreshStackSize recomputes both with the same formulas. For h = 100,
     * spreadFront = 34 and spreadBack = 12500 / 1400 = 8 in integer division.
     */
    public int spreadFront = h * 35 / 100 - 1;
    private int spreadBack = h * 125 / 1400;
    /**
     * When true, face-up cards that are not part of the run at the top of the column get half the
     * front spread; clear() resets it.
     */
    private boolean compressed = false;

    public Tableau(Context context, ImageManager im, int sl, Stack<Move> u) {
        super(context, 2, im, sl, u);

        // Replaces the field's default with the current screen height.
        height = Spider.getHeight();
    }

    public void toggleCompressed() {
        // With fewer than two cards the flag is cleared first, so the toggle that follows leaves
        // it true; with more cards it just flips.
        if (size() < 2) {
            compressed = false;
        }
        compressed = !compressed;
        // Lays the cards out again at once so the new mode shows immediately.
        repaint();
    }

    public void resetCompressed() {
        compressed = false;
    }

    @Override
    public void clear() {
        super.clear();
        // An emptied column drops compressed mode, so cards added later are laid out with full
        // spreads.
        resetCompressed();
    }

    /**
     * Returns null when c is not in this column; otherwise every face-up card from c to the top,
     * in order, with no check that they form a run, which add(CardGroup, boolean) does later.
     */
    public CardGroup getCardGroup(Card c) {
        CardGroup cg = new CardGroup();
        int idx;
        idx = cards.indexOf(c);
        // Card not found
        if (idx < 0) {
            cg = null;
        } else {
            for (int i = idx; i < size(); i++) {
                if (cards.get(i).getShowFront()) {
                    cg.add(cards.get(i));
                }
            }
        }
        return cg;
    }

    // Add card that is animating to its place in stack.
    public void add(Card c) {
        super.add(c);
        c.bringToFront();
    }

    /**
     * Y just below the current top card, where the next card should land. It follows the same
     * layout as repaint() without moving anything, so the two must change together. An empty
     * column returns y.
     */
    public int newCardY() {
        int prevRank;
        int prevSuit;
        int locy;
        int tempHeight;
        int newSpreadBack;
        int newSpreadFront;
        double newMulti;

        height = Spider.getHeight();
        locy = y;
        tempHeight = h;
        if (size() == 0) {
            // No overlap if alone
        } else {
            // Counts the cards below the top card that continue a same-suit run, each face up and
            // one rank higher than the card above it. For a top 5♠ over 6♠ over 7♥, the count is 1
            // and the loop stops at the 7♥.
            int movableCards = 0;
            if (compressed) {
                prevSuit = get(size() - 1).getSuit();
                prevRank = get(size() - 1).getRank();
                for (int i = size() - 2; i >= 0; i--) {
                    int suit = get(i).getSuit();
                    int rank = get(i).getRank();
                    if (suit == prevSuit && rank == prevRank + 1
                            && get(i).getShowFront()) {
                        prevSuit = suit;
                        prevRank = rank;
                        movableCards++;
                    } else {
                        break;
                    }
                }
                // Cards with an index below size() - 1 - movableCards sit above the run and get
                // half spreadFront if face up; the run and the top card get the full gap.
                for (int i = 0; i < size(); i++) {
                    Card c = get(i);
                    if (i < size() - 1 - movableCards) {
                        if (c.getShowFront())
                            locy += (spreadFront / 2);
                        else
                            locy += spreadBack;
                    } else if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            } else {
                for (Card c : cards) {
                    if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            }

            // tempHeight is the card height plus the Y reached past the last card, the bottom edge
            // the next card would have. Example with y = 20, h = 100, height = 800 and 21 face-up
            // cards uncompressed: locy = 20 + 21 * 34 = 734, so tempHeight = 834, which is greater
            // than 800.
            tempHeight += locy;
            if (tempHeight > height) {
                locy = y;
                // Both spreads are scaled by height / tempHeight and the walk is repeated from y.
                // In the example the factor is about 0.959, newSpreadFront = (int) 32.6 = 32, and
                // locy becomes 20 + 21 * 32 = 692; the scaled result is not checked again.
                newMulti = ((float) height / tempHeight);
                newSpreadFront = (int) ((float) spreadFront * newMulti);
                newSpreadBack = (int) ((float) spreadBack * newMulti);
                if (compressed) {
                    for (int i = 0; i < size(); i++) {
                        Card c = get(i);
                        if (i < size() - 1 - movableCards) {
                            if (c.getShowFront())
                                locy += (newSpreadFront / 2);
                            else
                                locy += newSpreadBack;
                        } else if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                } else {
                    for (Card c : cards) {
                        if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                }
            }
        }
        return locy;
    }

    /**
     * Like newCardY(), but the top run is measured as if a card of rankNew and suitNew already sat
     * on top, so existing cards that would join its run keep the full gap.
     */
    public int newCardY(int rankNew, int suitNew) {
        int prevSuit;
        int prevRank;
        int locy;
        int tempHeight;
        int newSpreadBack;
        int newSpreadFront;
        double newMulti;

        height = Spider.getHeight();
        locy = y;
        tempHeight = h;
        if (size() == 0) {
            // No overlap if alone
        } else {
            // Counts existing top cards that share the suit and are one rank above the card after
            // them, face up, starting from the incoming card rather than the current top.
            int CompressCount = 0;
            if (compressed) {
                prevSuit = suitNew;
                prevRank = rankNew;
                for (int i = size() - 1; i >= 0; i--) {
                    int suit = get(i).getSuit();
                    int rank = get(i).getRank();
                    if (suit == prevSuit && rank == prevRank + 1
                            && get(i).getShowFront()) {
                        prevSuit = suit;
                        prevRank = rank;
                        CompressCount++;
                    } else {
                        break;
                    }
                }
                // The bound is size() - CompressCount, without the -1 of newCardY(), because the
                // incoming card is not in the list and so every counted card here is an existing
                // one.
                for (int i = 0; i < size(); i++) {
                    Card c = get(i);
                    if (i < size() - CompressCount) {
                        if (c.getShowFront())
                            locy += (spreadFront / 2);
                        else
                            locy += spreadBack;
                    } else if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            } else {
                for (Card c : cards) {
                    if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            }

            tempHeight += locy;
            if (tempHeight > height) {
                locy = y;
                newMulti = ((float) height / tempHeight);
                newSpreadFront = (int) ((float) spreadFront * newMulti);
                newSpreadBack = (int) ((float) spreadBack * newMulti);
                if (compressed) {
                    for (int i = 0; i < size(); i++) {
                        Card c = get(i);
                        if (i < size() - CompressCount) {
                            if (c.getShowFront())
                                locy += (newSpreadFront / 2);
                            else
                                locy += newSpreadBack;
                        } else if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                } else {
                    for (Card c : cards) {
                        if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                }
            }
        }
        return locy;
    }

    // Add card that is animating to its place in stack.
    private void addCards(ArrayList<Card> cs, boolean animate) {
        // add(Card) brings each card to the front in turn, so the group keeps its order when
        // drawn.
        for (Card c : cs) {
            add(c);
        }
        // Only a non-animated add snaps the cards into place; animated cards are moved by the
        // caller's animateToDest.
        if (!animate) {
            repaint();
        }
    }

    public void animateAdd(Card c, boolean undo) {
        int destY;

        // Computed before add(c) so the new card does not count toward its own landing position.
        destY = newCardY();

        add(c);

        c.animateToDest(x, destY);
    }

    /**
     * Accepts a group only if it is non-null and non-empty, each card has the same suit and one
     * rank less than the card before, it comes from another stack, and either this column is empty
     * or its top card is one rank above the group's first card. Any rejection returns false with
     * nothing changed. On success a Move from the source index to this index, with the group size,
     * goes on the undo stack before the cards are added.
     */
    public boolean add(CardGroup cg, boolean animate) {
        int prevSuit;
        int prevRank;
        int animToY;

        animToY = y;

        if (cg == null)
            return false;
        if (cg.size() == 0)
            return false;
        else {
            prevSuit = cg.getFirst().getSuit();
            prevRank = cg.getFirst().getRank();

            for (int i = 1; i < cg.size(); i++) {
                int Suit = cg.getCards().get(i).getSuit();
                int Rank = cg.getCards().get(i).getRank();
                if (Suit == prevSuit) {
                    if (Rank == prevRank - 1) {
                        prevSuit = Suit;
                        prevRank = Rank;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            }

            ArrayList<Card> cs = cg.getCards();
            Card first = cs.get(0);

            // Dropping a group back on its own column is rejected and records no Move.
            if (first.getStack() == this)
                return false;

            if (animate) {
                int newRank = cg.getFirst().getRank();
                int newSuit = cg.getFirst().getSuit();

                // Worked out before addCards for the same reason as in animateAdd: once added, the
                // cards would count toward the landing Y.
                animToY = newCardY(newRank, newSuit);
            }

            if (size() == 0) {
                // Built before addCards, so the source stack's index is read before the cards are
                // moved.
                Move m = new Move(first.getStack().getIndex(), this.getIndex(), cs.size());
                undos.push(m);

                addCards(cs, animate);

                if (animate) {
                    cg.animateToDest(getStackX(), animToY);
                }


                return true;
            } else {

                Card myLast = cards.get(size() - 1);
                // Only rank is compared here, so a valid group can land on a top card of any suit.
                if (myLast.getRank() == first.getRank() + 1) {

                    Move m = new Move(first.getStack().getIndex(), this.getIndex(), cs.size());
                    undos.push(m);

                    addCards(cs, animate);

                    if (animate) {
                        cg.animateToDest(getStackX(), animToY);

                    }

                    return true;
                } else {
                    return false;
                }

            }
        }
    }

    /**
     * Places every card at x and its Y and brings each to the front in order, so later cards draw
     * over earlier ones. It uses the same spreads and overflow rule as newCardY().
     */
    public void repaint() {
        int locy;
        int tempHeight;
        double newSpreadBack;
        double newSpreadFront;
        double newMulti;

        height = Spider.getHeight();
        locy = y;
        tempHeight = h;
        if (size() == 0) {
            // No overlap if alone
        } else {
            int movableCards = 0;
            if (compressed) {
                int prevSuit;
                int prevRank;
                prevSuit = get(size() - 1).getSuit();
                prevRank = get(size() - 1).getRank();
                for (int i = size() - 2; i >= 0; i--) {
                    int suit = get(i).getSuit();
                    int rank = get(i).getRank();
                    if (suit == prevSuit && rank == prevRank + 1
                            && get(i).getShowFront()) {
                        prevSuit = suit;
                        prevRank = rank;
                        movableCards++;
                    } else {
                        break;
                    }
                }
                for (int i = 0; i < size(); i++) {
                    Card c = get(i);
                    // In compressed mode only the current location is set; destXY is not updated,
                    // unlike the uncompressed branch.
                    c.setLocation(x, locy);
                    c.bringToFront();
                    if (i < size() - 1 - movableCards) {
                        if (c.getShowFront())
                            locy += (spreadFront / 2);
                        else
                            locy += spreadBack;
                    } else if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            } else {

                for (Card c : cards) {
                    c.setLocation(x, locy);
                    c.setDestXY(x, locy);
                    //bring card to front
                    c.bringToFront();
                    if (c.getShowFront()) {
                        locy += spreadFront;
                    } else {
                        locy += spreadBack;
                    }
                }
            }
            // In the overflow pass the spreads are scaled as doubles but locy stays an int, so
            // each += narrows the sum back to int; with a scaled front spread of 32.6, each
            // face-up card advances 32.
            tempHeight += locy;
            if (tempHeight > height) {
                locy = y;
                newMulti = ((float) height / tempHeight);
                newSpreadFront = newMulti * spreadFront;
                newSpreadBack = newMulti * spreadBack;
                if (compressed) {
                    for (int i = 0; i < size(); i++) {
                        Card c = get(i);
                        c.setLocation(x, locy);
                        c.bringToFront();
                        if (i < size() - 1 - movableCards) {
                            if (c.getShowFront())
                                locy += (newSpreadFront / 2.0);
                            else
                                locy += newSpreadBack;
                        } else if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                } else {

                    for (Card c : cards) {
                        c.setLocation(x, locy);
                        c.bringToFront();
                        if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                }
            }
        }

    }

    /**
     * Lays the column out as if a card of newRank and newSuit were about to go on top, using the
     * same run test as newCardY(int, int).
     */
    public void repaint(int newRank, int newSuit) {
        int locy;
        int tempHeight;
        double newSpreadBack;
        double newSpreadFront;
        double newMulti;

        height = Spider.getHeight();
        locy = y;
        tempHeight = h;
        if (size() == 0) {
            // No overlap if alone
        } else {
            int CompressCount = 0;
            if (compressed) {
                int prevSuit;
                int prevRank;
                prevSuit = newSuit;
                prevRank = newRank;
                for (int i = size() - 1; i >= 0; i--) {
                    int suit = get(i).getSuit();
                    int rank = get(i).getRank();
                    if (suit == prevSuit && rank == prevRank + 1
                            && get(i).getShowFront()) {
                        prevSuit = suit;
                        prevRank = rank;
                        CompressCount++;
                    } else {
                        break;
                    }
                }
                for (int i = 0; i < size(); i++) {
                    Card c = get(i);
                    c.setLocation(x, locy);
                    c.bringToFront();
                    if (i < size() - CompressCount) {
                        if (c.getShowFront())
                            locy += (spreadFront / 2);
                        else
                            locy += spreadBack;
                    } else if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
            } else {

                for (Card c : cards) {
                    c.setLocation(x, locy);
                    c.bringToFront();
                    if (c.getShowFront())
                        locy += spreadFront;
                    else
                        locy += spreadBack;
                }
                // In the uncompressed case one more front spread is added after the walk, so the
                // incoming card's gap counts toward the overflow test.
                locy += spreadFront;
            }
            tempHeight += locy;
            if (tempHeight > height) {
                locy = y;
                newMulti = ((float) height / tempHeight);
                newSpreadFront = newMulti * spreadFront;
                newSpreadBack = newMulti * spreadBack;
                if (compressed) {
                    for (int i = 0; i < size(); i++) {
                        Card c = get(i);
                        c.setLocation(x, locy);
                        c.bringToFront();
                        if (i < size() - CompressCount) {
                            if (c.getShowFront())
                                locy += (newSpreadFront / 2.0);
                            else
                                locy += newSpreadBack;
                        } else if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }
                } else {

                    for (Card c : cards) {
                        c.setLocation(x, locy);
                        c.bringToFront();
                        if (c.getShowFront())
                            locy += newSpreadFront;
                        else
                            locy += newSpreadBack;
                    }

                }

            }
        }

    }

    public void remove(Card c) {
        // Same as remove(c, 0): an exposed face-down card flips with no delay.
        remove(c, 0);
    }

    /**
     * After c is removed, a face-down card left on top is flipped face up after flipDelay. The
     * flip is pushed as a Move from this column to itself with count 1, the column is laid out
     * again and Score.revealCard() is called. An empty column or a face-up top card does none of
     * this.
     */
    public void remove(Card c, long flipDelay) {
        super.remove(c);
        if (size() > 0) {
            Card d = cards.get(size() - 1);
            if (!d.getShowFront()) {
                d.setShowFrontAnimate(true, flipDelay);
                Move m = new Move(getIndex(), getIndex(), 1);
                undos.push(m);
                repaint();
                Score.revealCard();
            }
        }
    }

    // Override base to update card's destXY
    public void setLocation(int newX, int newY) {
        // Moves the column's origin and lays every card out again from it.
        x = newX;
        y = newY;
        repaint();
    }

    /**
     * Once the column has cards, only the top card's rect counts for overlap; an empty column uses
     * the stack's own rect.
     */
    public boolean intersects(Rect xyWH) {
        if (size() == 0) {
            return Rect.intersects(getRect(), xyWH);
        } else {
            Card top = cards.get(size() - 1);
            return Rect.intersects(top.getRect(), xyWH);
        }
    }

    /**
     * Follows the same rule as intersects: the top card is tested, or the empty stack area when
     * there are no cards.
     */
    public boolean hit(float X, float Y) {
        if (size() == 0) {
            return super.hit(X, Y);
        } else {
            Card top = cards.get(size() - 1);
            return top.hit(X, Y);
        }
    }

    /**
     * Recomputes the card size for the current orientation and both spreads with the same formulas
     * as the field initializers, then lays the column out and invalidates so the new sizes take
     * effect.
     */
    public void refreshStackSize(ImageManager im) {
        w = im.getCardW(Spider.landscape);
        h = im.getCardH(Spider.landscape);
        spreadFront = h * 35 / 100 - 1;
        spreadBack = h * 125 / 1400;

        spot = im.getSpot(2);
        height = Spider.getHeight();

        repaint();
        invalidate();
    }

}
