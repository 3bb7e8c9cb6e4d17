/*
 * Base for the animations played after a win. generateRandomAnimation picks a subclass by weighted
 * chance and posts its start after getStartDelay. start blocks player input and swaps
 * Card.NbrAnimMoves, which restoreUI later puts back. Ending goes through stopAnimation and
 * EndTask into restoreUI, which sets killAnimations so that each animator carrying updateNotifier
 * cancels itself on its next frame, then shows the congrats screen and returns the cards to their
 * stacks.
 */
package com.cyreno.spider;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;

/**
 * Base class that represents the animation when a player wins.
 * Instances are usually created via the static method generateRandomAnimation.
 */
public class WinningAnimation {

    /**
     * Relative weights for choosing a subclass in generateRandomAnimation; the misc weight is
     * lower before API 11.
     */
    private static float MISC_FREQUENCY     = (Build.VERSION.SDK_INT >= 11) ? 8f : 5f;
    private static float SVG_FREQUENCY      = 12f;
    private static float SVG_PATH_FREQUENCY = 3f;
    private static float PATH_FREQUENCY     = 15f;

	protected Card[] cards;
	protected Foundation[] foundations;

	protected int dispWidth;      // screen width
	protected int dispHeight;     // screen height
	protected int smallerScreenDimension;
	protected int largerScreenDimension;

	protected int cardWidth;      // card width
	protected int cardHeight;     // card height

	protected boolean kill;
	protected boolean teleportToFoundation = false;
	protected boolean killAnimations;
	protected boolean cleanupScheduled;
	protected int saveNbrAnimMoves;     // Save Card.NbrAnimMoves while winning animation is running

	protected Handler handler; // for delayed actions

	protected ValueAnimator.AnimatorUpdateListener updateNotifier = null;

	public WinningAnimation(Card[] c, Foundation[] f) {
		super();

        // Property animators exist only from API 11, so updateNotifier stays null on older
        // systems.
        if(Build.VERSION.SDK_INT >= 11) {
            updateNotifier = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Once killAnimations is set, each animator cancels itself on its next update
                    // and calls scheduleCleanup unless cleanupScheduled is already true.
                    if(killAnimations) {
                        animation.cancel();

                        if(!cleanupScheduled) {
                            scheduleCleanup();
                        }
                    }
                }
            };
        }

		cards       = c;
		foundations = f;
		
		handler    = new Handler();

		dispWidth  = Spider.width;     // screen width
		dispHeight = Spider.height;    // screen height
		smallerScreenDimension = Math.min(dispWidth, dispHeight);
		largerScreenDimension  = Math.max(dispWidth, dispHeight);

		// Card size comes from the first card, so the array must not be empty.
		cardWidth  = cards[0].getW();      // card width
		cardHeight = cards[0].getH();     // card height
	}

	/**
	 * Start delay in milliseconds before this WinningAnimation starts.
	 * @return delay in milliseconds before the animation starts.
	 */
	protected int getStartDelay() {
		return 0;
	}

	static WinningAnimation generateRandomAnimation(Card[] c, Foundation[] f) {

		WinningAnimation anim;

		// With all types supported, the weights sum to 8+15+12+3 = 38 and the thresholds are 8, 20
		// and 23, so a draw of 21.5 picks the SVG path animation and a draw of 30 the path
		// animation. When an SVG type is unsupported, its weight is left out of the total but its
		// band still shifts the thresholds, and a draw in that band falls through to the next
		// branch.
		float totalFrequency = MISC_FREQUENCY + PATH_FREQUENCY;
        totalFrequency += (WinningAnimationSVG.MIN_SDK_LEVEL <= Build.VERSION.SDK_INT)
                       ? SVG_FREQUENCY : 0f;
        totalFrequency += (WinningAnimationSVGPath.MIN_SDK_LEVEL <= Build.VERSION.SDK_INT)
                       ? SVG_PATH_FREQUENCY : 0f;

        float miscFreq     = MISC_FREQUENCY;
		float svgFreq      = miscFreq + SVG_FREQUENCY;
        float svgPathFreq  = svgFreq + SVG_PATH_FREQUENCY;

		float randomNum = RandomUtil.randFloatInRange(0, totalFrequency);

		// Debug flags set the draw exactly to the top of a band, which the <= tests still select.
		if(Spider.Debug.debugWinningAnimations) {
			if(Spider.Debug.debugSVGAnimations) {
				randomNum = svgFreq; // Kludge to force SVG animations only
			} else if(Spider.Debug.debugSVGPathAnimations) {
				randomNum = svgPathFreq; // Kludge to force SVG path animations only
			}

		}

		if(randomNum <= miscFreq) {
			anim = new WinningAnimationMisc(c, f);
		} else if(randomNum <= svgFreq && Build.VERSION.SDK_INT >= WinningAnimationSVG.MIN_SDK_LEVEL) {
			anim = new WinningAnimationSVG(c, f);
        } else if(randomNum <= svgPathFreq && Build.VERSION.SDK_INT >= WinningAnimationSVGPath.MIN_SDK_LEVEL) {
            anim = new WinningAnimationSVGPath(c, f);
		} else {
			anim = new WinningAnimationPath(c, f);
		}

		// The start is posted on a separate Handler, so restoreUI's clearing of this object's
		// handler does not cancel it.
		try {
			// Start the animation after its start delay
			final WinningAnimation startAnim = anim;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAnim.start();
				}
			}, anim.getStartDelay());
		} catch (Throwable t) {}

		return anim;
	}

	/**
	 * Saves Card.NbrAnimMoves before replacing it, so a subclass that changes it again after
	 * calling this still gets the original back from restoreUI.
	 */
	public void start() {
		Spider.blocked = true;   // set this so controls are ignored during the animation
		saveNbrAnimMoves = Card.NbrAnimMoves;
		Card.NbrAnimMoves = 10;
		killAnimations = false;
		cleanupScheduled = false;
	}

	public void stopAnimation() {
		// Acts once per run, because kill stays true until restoreUI clears it.
		if(Spider.blocked && !kill) {
			kill = true;
			EndTask.run();
		}
	}

	protected void moveToFoundation() {
		try {
			for (Foundation f : foundations) {
				ArrayList<Card> cards = f.getCards();

				try {
					ArrayList<Card> foundationCards = cards;
					// Walks each foundation from its last card to its first and sends every card
					// that belongs to a stack back to that stack's position: instantly when
					// teleporting, otherwise animated.
					for (int i = foundationCards.size() - 1; i >= 0; i--) {
						Card c = foundationCards.get(i);
						if (c.getStack() != null) {
							CardStack s = c.getStack();

							if (teleportToFoundation) {
								c.setLocation(s.getStackX(), s.getStackY());
								c.setVisibility(View.VISIBLE);
							} else {
								c.animateToDest(s.getStackX(), s.getStackY());
							}
							c.notifyWhenAnimateFinish(null);
							c.bringToFront();
						}
					}
				} catch (Throwable t) {
				}

			}

			// The dim overlay is raised after the cards so it stays above them.
			if (null != Spider.congratsDim) {
				Spider.congratsDim.bringToFront();
			}

		} catch (Throwable t) {
		}
	}

	protected void animateCardTo(Card c, int destX, int destY, int duration, int startingDelay, TimeInterpolator interpolator) {
		if(c != null) {
			ObjectAnimator cardXAnim = ObjectAnimator.ofInt(c, "x", c.getCardX(), destX);
			ObjectAnimator cardYAnim = ObjectAnimator.ofInt(c, "y", c.getCardY(), destY);

			animate(duration, startingDelay, interpolator, cardXAnim, cardYAnim);
		}
	}

	/**
	 * With several animators, each one gets the duration and the cleanup listener, and each one
	 * after the first is set to play with the first after startingDelay; a single animator takes
	 * the delay as its own start delay.
	 */
	protected void animate(int duration, int startingDelay, TimeInterpolator interpolator, ObjectAnimator... animators)  {
		if(animators.length > 1) {
			AnimatorSet set = new AnimatorSet();
			for(int x = 0; x < animators.length; x++) {
				animators[x].setDuration(duration);
				addCleanupListener(animators[x]);
				if(x > 0) {
					set.play(animators[x]).with(animators[0]).after(startingDelay);
				}
			}
			if(interpolator != null) {
				set.setInterpolator(interpolator);
			}
			set.start();
		} else {
			animators[0].setDuration(duration);
			animators[0].setStartDelay(startingDelay);
			if(interpolator != null) {
				animators[0].setInterpolator(interpolator);
			}
			addCleanupListener(animators[0]);
			animators[0].start();
		}
	}

	protected void addCleanupListener(ValueAnimator... animators) {
		for(ValueAnimator anim : animators) {
			anim.addUpdateListener(updateNotifier);
		}
	}

	protected void scheduleCleanup() {
		// Subclasses can override to clean up after the animations are killed.
	}
	
	protected Runnable EndTask = new Runnable()
	{
		@Override
		public void run()
		{
			restoreUI();
		}
	};

	public boolean killingWinAnimation() { return kill; }

	protected synchronized void restoreUI() {
		// Runs only while input is blocked and clears that flag itself, so a second call does
		// nothing; it locks the same object as the subclass's synchronized animation steps.
		if (Spider.blocked) {
			if (teleportToFoundation) {
				if (cards != null) {
					// When teleporting, all 104 cards are hidden first, and moveToFoundation makes
					// each returned card visible again; the array must hold at least 104 entries.
					for (int i = 0; i < 104; i++) {
						if (cards[i] != null) {
							cards[i].setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			try {
				// Drops every pending post on this object's handler, such as queued animation
				// steps.
				handler.removeCallbacksAndMessages(null);
			} catch (Throwable t) {
			}
			// killAnimations is set before scheduleCleanup so that animators still running cancel
			// on their next frame.
			killAnimations = true;
			scheduleCleanup();
			Card.NbrAnimMoves = saveNbrAnimMoves;
			Spider.showCongratsScreen();
			kill = false;
			Spider.blocked = false;

			if(teleportToFoundation) {
				Runnable moveToFoundationTask = new Runnable() {
					@Override
					public void run() {
						moveToFoundation();
					}
				};

				// Teleported cards return after 1200 ms while the congrats view is showing,
				// otherwise after 500 ms.
				handler.postDelayed(moveToFoundationTask, (null != Spider.mwview) && Spider.mwview.shouldShowCongrats()
						? 1200 : 500);
			} else {
				// Move back to foundation
				WinningAnimation.this.moveToFoundation();
			}

		}
	}

}
