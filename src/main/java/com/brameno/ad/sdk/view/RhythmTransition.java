/*
 * Maps integer transition codes to view animations for entering and leaving. Transition defines
 * seven codes. For each code, getEntryAnimation and getExitAnimation build a new
 * TranslateAnimation, with offsets measured as fractions of the view's own size, or an
 * AlphaAnimation. They return null for system, none and unknown codes, so callers must handle
 * null. No duration is set here.
 */
package com.brameno.ad.sdk.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * RhythmTransition for different animation type
 * 
 */
public final class RhythmTransition {

	public static final class Transition {
		public static final int system = 1;
		public static final int none = 2;
		public static final int slideUp = 3;
		public static final int slideDown = 4;
		public static final int slideLeft = 5;
		public static final int slideRight = 6;
		public static final int fade = 7;

		/**
		 * values() returns a clone so callers cannot alter this shared array.
		 */
		private static final int[] VALUES = { system, none, slideUp,
				slideDown, slideLeft, slideRight, fade };

		/**
		 * values
		 * 
		 * @return all transition types
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		/**
		 * getEntryAnimation
		 * 
		 * @param transitionType
		 * @return
		 */
		public static Animation getEntryAnimation(int transitionType) {
			Animation entryAnimation = null;
			// Both system and none yield null here, so telling them apart is left to the caller.
			switch (transitionType) {
			case system:
				break;
			case none:
				break;
			case slideUp:
				// TranslateAnimation takes fromX, toX, fromY, toY, each with its type; here Y
				// starts at 1.0, one full height below, and ends in place.
				entryAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideDown:
				// Starts one full height above the final position (Y -1.0) and moves down to it.
				entryAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideLeft:
				// Starts one full width to the right (X 1.0) and moves left into place.
				entryAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideRight:
				// Starts one full width to the left (X -1.0) and moves right into place.
				entryAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case fade:
				// Fades from fully transparent to fully opaque.
				entryAnimation = new AlphaAnimation(0.0f, 1.0f);
				break;
			default:
				break;
			}
			return entryAnimation;
		}

		/**
		 * getExitAnimation
		 * 
		 * @param transitionType
		 * @return
		 */
		public static Animation getExitAnimation(int transitionType) {
			Animation exitAnimation = null;
			switch (transitionType) {
			case system:
				break;
			case none:
				break;
			case slideUp:
				// Exits continue the entry's direction: slideUp leaves by moving one full height
				// upward (Y 0 to -1.0).
				exitAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
				break;
			case slideDown:
				// Moves from its position down by one full height.
				exitAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				break;
			case slideLeft:
				// Moves from its position one full width to the left.
				exitAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideRight:
				// Moves from its position one full width to the right.
				exitAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case fade:
				// Fades from fully opaque to fully transparent.
				exitAnimation = new AlphaAnimation(1.0f, 0.0f);
				break;
			default:
				break;
			}
			return exitAnimation;
		}

	}

}
