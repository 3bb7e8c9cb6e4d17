/*
 * Moves a run of cards as one unit: the group's x,y is the top-left of its first card, and
 * setLocation fans the other cards downward from there. Animation toward destX,destY takes one of
 * two paths by API level. On 11 and up an AnimatorSet drives setX and setY through property
 * animators. Below that, the group registers with Spider.animationManager, which calls
 * performAnimation once per frame for ten equal steps. A non-null animatorSet marks a running
 * animation, and animateToDest ignores calls while it is set.
 */
package com.cyreno.spider;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;

import java.util.ArrayList;

public class CardGroup implements Animated {
	public static final int MOVE_TIME = 250;
	/**
	 * The legacy path covers the distance in this many frames, so moving from x 0 to destX 100
	 * gives DISTX 10 per frame.
	 */
	private final int NbrAnimMoves = 10; // number of moves
	private float DISTX;
	private float DISTY;
	/**
	 * Float positions keep fractional progress between frames, because x and y are int and
	 * truncating each step would lose it.
	 */
	private float posx;
	private float posy;
	private int destY;
	private int destX;
	private int x;
	private int y;
	ArrayList<Card> cards;
	private static final int WASTE = 12;

	public CardGroup() {
		cards = new ArrayList<Card>();
	}

	public CardGroup(Card c) {
		cards = new ArrayList<Card>();
		add(c);
	}

	public ArrayList<Card> getCards() {
		return cards;
	}

	public int size() {
		return cards.size();
	}

	public Card getFirst() {
		return cards.size() == 0 ? null : cards.get(0);
	}

	public Card getLast() {
		int size = cards.size();
		return size == 0 ? null : cards.get(size - 1);
	}

	public void setDestination(float x, float y) {
		if (animatorSet == null || destX != (int) x || destY != (int) y) {
			destX = (int) x;
			destY = (int) y;
		}
	}

	/**
	 * Only the first card anchors the group, and the destination is set to that same spot so the
	 * group starts at rest.
	 */
	public void add(Card c) {
		cards.add(c);
		if (cards.size() == 1) {
			x = c.getCardX();
			y = c.getCardY();
			destX = x;
			destY = y;
		}
	}

	/**
	 * Re-anchors on the first card on every call, so the group must be non-empty after the loop or
	 * cards.get(0) throws.
	 */
	public void add(ArrayList<Card> cl) {
		for (Card c : cl)
			cards.add(c);
		x = cards.get(0).getCardX();
		y = cards.get(0).getCardY();
		destX = x;
		destY = y;
	}

	public CardStack getStack() {
		return cards.size() == 0 ? null : cards.get(0).getStack();
	}

	public void bringToFront() {
		for (Card c : cards) {
			c.bringToFront();
		}
	}

	/**
	 * With card height 100, three cards land at y, y+35 and y+70. A card in stack index WASTE, or
	 * with no stack, adds no offset for the card after it.
	 */
	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;

		int locx = x;
		int locy = y;

		for (Card c : cards) {
			c.setLocation(locx, locy);
			c.bringToFront();
			CardStack s = c.getStack();
			if (s != null && s.getIndex() != WASTE)
				locy += (c.getH() * 35 / 100);
		}
	}


	/**
	 * One legacy frame: posx and posy step toward the destination and are clamped, so float
	 * rounding never overshoots. With x 0, destX 95 and DISTX 9.5, the tenth step reaches 95
	 * exactly. Once both axes arrive, the group leaves the animation manager and its stack
	 * repaints, which snaps the cards into the stack's own layout.
	 */
	@Override
	public void performAnimation() {

		int locx = x;
		int locy = y;

		if (locx != destX) {
			if (locx > destX) {
				posx -= DISTX;
				locx = (int) posx;
				if (locx < destX)
					locx = destX;
			} else {
				posx += DISTX;
				locx = (int) posx;
				if (locx > destX)
					locx = destX;
			}
		}

		if (locy != destY) {
			if (locy > destY) {
				posy -= DISTY;
				locy = (int) posy;

				if (locy < destY)
					locy = destY;
			} else {
				posy += DISTY;
				locy = (int) posy;
				if (locy > destY)
					locy = destY;
			}
		}

		setLocation(locx, locy);

		// With no cards the frame ends here, before the arrival check.
		if (cards.size() == 0)
			return;
		

		for (Card c : cards)
			c.invalidate();
		
		if (locx == destX && locy == destY) {
			Spider.animationManager.remove(this);
			CardStack s = cards.get(0).getStack();
			if (s != null)
				s.repaint();
		}
		Spider.bringToolbarToFront();

	}

	/**
	 * Must run before the first legacy frame: it seeds posx and posy from the current position and
	 * stores step sizes as absolute values, and performAnimation picks the direction each frame.
	 */
	private void setupDistance() {
		if (x > destX)
			DISTX = (x - destX) / (float) NbrAnimMoves;
		else
			DISTX = (destX - x) / (float) NbrAnimMoves;

		if (y > destY)
			DISTY = (y - destY) / (float) NbrAnimMoves;
		else
			DISTY = (destY - y) / (float) NbrAnimMoves;


		posx = x;
		posy = y;
	}

	@Override
	public void stopAnimation() {
	    // On API 11 and up nothing happens here, and the animator's end listener places the cards
	    // instead.
	    final boolean newAnimationsSupported = Build.VERSION.SDK_INT >= 11;
	    if(!newAnimationsSupported) {
	        setLocation(destX, destY);
	    }
	}

	private AnimatorSet animatorSet;

	/**
	 * Does nothing while an animator is running or when the group is already at its destination.
	 */
	public void animateToDest() {
		if (animatorSet == null) {
			if (x != destX || y != destY) {
			    final boolean newAnimationsSupported = Build.VERSION.SDK_INT >= 11;
			    if(newAnimationsSupported) {
					for (int i = 0; i < cards.size(); i++) {
						// Stop the bitmap from being rendered while animating
						cards.get(i).animating = true;
					}

					// The property names "x" and "y" resolve by reflection to setX(int) and
					// setY(int) below, so those setters must keep their names. Both animators run
					// for MOVE_TIME together.
					ObjectAnimator moverX = ObjectAnimator.ofInt(this, "x", x, destX);
					moverX.setDuration(MOVE_TIME);
					ObjectAnimator moverY = ObjectAnimator.ofInt(this, "y", y, destY);
					moverY.setDuration(MOVE_TIME);
					animatorSet = new AnimatorSet();
					animatorSet.play(moverX).with(moverY);
					animatorSet.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Snaps to the exact destination, and the stack repaint below then
							// moves each card to its place in the stack.
							setLocation(destX, destY);
							if (cards.size() == 0)
								return;
							for (Card c : cards)
								c.invalidate();

							CardStack s = cards.get(0).getStack();
							if (s != null)
								s.repaint();
							Spider.bringToolbarToFront();
							for (int i = 0; i < cards.size(); i++) {
								// reenable rendering from cardstack
								cards.get(i).animating = false;
							}

							// Clearing the busy marker lets the next animateToDest start.
							animatorSet = null;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					animatorSet.start();
			    } else {
					setupDistance();
					Spider.animationManager.add(this);
			    }
			}
		}
	}

	
	// Required to allow for animation of X and Y

	public void setX(int x) {
		// Only stores x; the cards move when setY next runs, using whatever x was stored last.
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
		setLocation(x, this.y);
	}

	/**
	 * If an animator is already running, only the destination changes, and the end listener then
	 * snaps to this new point.
	 */
	public void animateToDest(int x, int y) {
		destX = x;
		destY = y;
		animateToDest();
	}

}
