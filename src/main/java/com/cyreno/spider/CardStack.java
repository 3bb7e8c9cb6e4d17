/*
 * Holds an ordered pile of cards as a View with a top-left x,y. Adding a card takes it out of the
 * stack it was in and points it at this one. Card width and height are static, so every stack
 * shares the size last read from the ImageManager. In these versions repaint puts every card on
 * the stack origin, and newCardY returns y.
 */
package com.cyreno.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Stack;

public class CardStack extends View {
	protected int x;
	protected int y;
	private int index;
	protected Bitmap spot;
	private final Paint spotPaint = new Paint();
	protected Stack<Move> undos;
	/**
	 * Shared by all stacks: each constructor call and refreshStackSize overwrite them, so 43 by 64
	 * holds only until the first stack is built.
	 */
	static protected int w = 43;
	static protected int h = 64;
	protected ArrayList<Card> cards;
	protected ImageManager imageManager;

	public CardStack(Context context, int spotID, ImageManager im, int idx,
			Stack<Move> undos) {
		super(context);
		this.undos = undos;
		index = idx;
		imageManager = im;
		w = im.getCardW(Spider.landscape);
		h = im.getCardH(Spider.landscape);
		cards = new ArrayList<Card>();
		spot = imageManager.getSpot(spotID);
	}

	public final int getCardIndex(Card c) {
		return cards.indexOf(c);
	}

	public final Card getLastCard() {
		return cards.size() == 0 ? null : cards.get(cards.size() - 1);
	}

	public final Card getFirstCard() {
		return cards.size() == 0 ? null : cards.get(0);
	}

	public final int getIndex() {
		return index;
	}

	/**
	 * Detaches cards without moving them: each one loses its stack link and its dim flag.
	 */
	public void clear() {
		for (Card c : cards) {
			c.dimCard = false;
			c.setStack(null);
		}

		cards.clear();
	}

	public void refreshLocation() {
		setLocation(x, y);
		repaint();
	}

	/**
	 * Repositions the cards rather than redrawing this view.
	 */
	public void repaint() {
		for (Card c : cards)
			c.setLocation(x, y);
	}

	public void animateAdd(Card c, boolean undo) {
		// The target is read before the card joins, so it reflects the stack without that card.
		int destY = newCardY();
		add(c);
		c.animateToDest(x, destY);
	}

	public int newCardY() {
		return y;
	}

	public final int size() {
		return cards.size();
	}

	public final ArrayList<Card> getCards() {
		return cards;
	}

	public void remove(Card c) {
		cards.remove(c);
	}

	public final void unflipCard() {
		// Needs a non-empty stack, since getLastCard returns null otherwise.
		getLastCard().setShowFrontAnimate(false);
		repaint();
	}

	public void undoAdd(ArrayList<Card> cl) {
		for (Card c : cl)
			animateAdd(c, false);
	}

	/**
	 * Cards join one by one, but the group animates as a whole to a single point, so it keeps its
	 * fanned layout while moving.
	 */
	public final void undoAdd(CardGroup cg) {
		int destY = newCardY();
		ArrayList<Card> cl = cg.getCards();
		for (Card c : cl) {
			add(c);
		}

		cg.animateToDest(getStackX(), destY);
	}

	protected final void addToFront(Card c) {
		CardStack cs = c.getStack();

		cards.add(0, c);
		c.setStack(this);
		if (cs != null)
			cs.remove(c);
	}

	// Also removes the card from its previous stack
	public void add(Card c) {
		// If c is already here, the list briefly holds it twice and remove drops the first copy,
		// so the card moves to the end.
		CardStack cs = c.getStack();
		cards.add(c);
		c.setStack(this);
		if (cs != null)
			cs.remove(c);
	}

	public boolean add(CardGroup cg, boolean animate) {
		for (Card end : cg.getCards()) {
			if (animate)
				animateAdd(end, true);
			else
				add(end);
		}

		// Reports success in every case.
		return true;
	}

	public final Card get(int i) {
		return cards.get(i);
	}

	public CardGroup getCardGroup(Card c) {
		CardGroup cg = new CardGroup();
		cg.add(c);
		return cg;
	}

	public final int getW() {
		return w;
	}

	public final int getH() {
		return h;
	}

	public final int getStackX() {
		return x;
	}

	public final int getStackY() {
		return y;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean intersects(Rect r) {
		return Rect.intersects(getRect(), r);
	}

	public Rect getRect() {
		// Covers one card-sized area at the origin, however many cards the stack holds; hit also
		// counts points on the edges.
		return new Rect(x, y, x + w, y + h);
	}

	public boolean hit(float x, float y) {
		return (x >= this.x) && (x <= this.x + w) && (y >= this.y)
				&& (y <= this.y + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this instanceof com.cyreno.spider.Tableau)
			canvas.drawBitmap(spot, x, y, spotPaint);
	}

	public void refreshStackSize(ImageManager im) {
		// Updates the shared size for every stack, but repositions and invalidates only this one.
		w = im.getCardW(Spider.landscape);
		h = im.getCardH(Spider.landscape);
		repaint();
		invalidate();
	}

	public void invalidateCards() {
		for (Card c : cards)
			c.invalidate();
	}
}
