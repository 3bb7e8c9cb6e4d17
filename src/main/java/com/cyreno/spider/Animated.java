package com.cyreno.spider;

/**
 * Objects stepped by AnimationManager on every tick until removed or stopped.
 */
public interface Animated {
	/**
	 * Implement this method to show the next animation step. This method is called repeatedly on a timer
	 * by the AnimationManager.
	 */
	public abstract void performAnimation();

	/**
	 * Implement this method to perform clean up of any resources used during animation. This method is called
	 * when all animations need to be stopped.
	 */
	public abstract void stopAnimation();
}
