package com.cyreno.spider;

/**
 * Notified by a card when its animation ends.
 */
public interface AnimationListener {

	/**
	 * Callback method that's called when a Card object has finished an animation.
	 * @param card The card that has finished animating
	 */
	void animationFinished(Card card);
}
