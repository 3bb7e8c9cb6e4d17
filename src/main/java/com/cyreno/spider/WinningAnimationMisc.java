package com.cyreno.spider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;

import java.util.HashSet;
import java.util.Set;

public class WinningAnimationMisc extends WinningAnimation {
	protected static final int CLEAN_UP_TASK_DELAY = 300;
	// Time it takes to complete the animation (ms)
	private static final int ANIM_TIME = 8000;

	// base card move speed per update, in largerScreenDimension
	private static final float FLAG_CARD_MOVE_SPEED = 0.023f;
	private static final float BLACK_HOLE_CARD_MOVE_SPEED = 0.023f;
	private static final float FLAG_SPEED = 20;
	private static final float FLAG_Y_RANGE = 0.4f;
	// 2*pi / (FLAG_WAVELENGTH) = number of waves for a set of foundation piles
	private static final float FLAG_WAVELENGTH = (float) Math.PI * 2f / 0.8f;

	private static final float BLACK_HOLE_ROTATION_SPEED = 3.0f;
	// time intervals at which cards leave in the black hole/flag. in fraction ANIM_TIME
	private static final float BLACK_HOLE_LEAVE_INTERVAL = 0.005f;
	private static final float RANK_LEAVE_INTERVAL = 0.003f;

	private static final float SPIDER_LEG_RETRACT_MAX_PATH_LENGTH = 1.0f;
	private static final float SPIDER_LEG_RETRACT_MIN_PATH_LENGTH = 0.65f;
	private static final float SPIDER_LEG_RETRACT_DIFF_PATH_LENGTH = (SPIDER_LEG_RETRACT_MAX_PATH_LENGTH - SPIDER_LEG_RETRACT_MIN_PATH_LENGTH);
	private static final float SPIDER_LEG_RETRACT_SPEED = 0.05f;
	private static final float SPIDER_LEG_RETRACT_STAGGER = 0.01f;
	private static final float SPIDER_LEG_GROWTH_TIME = 0.10f;
	private static final float SPIDER_BODY_FORM_TIME = 0.10f;
	private static final float SPIDER_LEG_WALKING_TIME = 1f - SPIDER_BODY_FORM_TIME - SPIDER_LEG_GROWTH_TIME;
	private static final float SPIDER_PHASE_1_CARD_FORM_SPEED = 0.023f;

	private static final float SPLIT_TRAILS_CARD_FORM_SPEED = 0.023f;

	// Possible animations
	private enum AnimationType {
		/**
		 * Order matters. Every constant after BEGIN_SDK_11_AND_ABOVE_ONLY relies on the
		 * ValueAnimator listener, which is only built on Honeycomb and above. The divider itself
		 * is a marker, not an animation.
		 */
		OUTSIDE_CYLINDER, INSIDE_CYLINDER, BOUNCE_SEPARATE, BOUNCE_TRAILS, BOUNCE_SPLIT_TRAILS, FLAG, BEGIN_SDK_11_AND_ABOVE_ONLY, BOUNCING_BALLS, GEARS, SPIDER
	};

	// Chosen animation type
	AnimationType animType;

	// for bounce animation
	private long startTime, lastFrameTime;
	private BounceSeparateCard[] bsCards;
	private BounceTrailAnimation bounceTrailAnimation;

	// for Flag
	private Set<Card> flagLeavingCards;

	// for Black Hole
	private BlackHoleCard[] blackHoleCards;
	private static float BALL_RADIUS = 0.95f;
	private static float FORM_BALL_TIME = 0.075f; // in proportion to ANIM_TIME
	private static float BALL_GRAVITY = 110f;
	private static float BALL_BOUNCE_ENERGY_LOSS = 0.8f;
	private static float FALL_THROUGH_FLOOR_AFTER = 0.9f; // in proportion to ANIM_TIME
	private float ballRadius, lastFrameT;
	private BouncingBall[] bouncingBalls;

	private static float GEAR_FORM_TIME = 0.2f; // in proportion to ANIM_TIME
	private static float GEAR_ROTATION_SPEED = 2.5f; // in terms of rotations
	private static float GEAR_FORM_CARD_SPEED = 3f;
	private static float GEAR_LEAVE_TIME = 0.91f; // in proportion to ANIM_TIME
	private static float GEAR_LEAVE_SPEED = 6f; // in terms of screen sizes
	private float gearRadius;
	private Gear[] gears;

	private final float X_RAND_VEL_SPAN;
	private final float Y_RAND_VEL_SPAN;
	private final float GRAVITY = 200000 * (dispHeight / 1080f);

	private SpiderLeg[] spiderLegs;
	
	private static final float[] SPIDER_PHASE_1_X_OFFSETS = { -2.5f, 1.5f, -2.0f, 1.0f, -1.5f, 0.5f, -1.0f, 0.0f, };
	private static final float[] SPIDER_LEGS_ACE_X_OFFSETS = { 1.0f, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 0.0f, 0.0f, };
	private static final float[] SPIDER_LEGS_ACE_Y_OFFSETS = { 0.0f, 0.0f, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f, 0.0f, };
	private static final float[] SPIDER_LEGS_PEAK_X_OFFSET = { -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f, -0.5f, 0.5f, };
	private static final float[] SPIDER_LEGS_PEAK_Y_OFFSET = { -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, };
	private static final float[] SPIDER_LEGS_CURVE_WIDTH = { 3f, 3f, 2.5f, 2.5f, 1.5f, 1.5f, .75f, .75f, };
	private static final float[] SPIDER_LEGS_CURVE_HEIGHT = { 2.25f, 2.25f, 2f, 2f, 1.75f, 1.75f, 1.25f, 1.25f, };
	
	private static final float[] SPIDER_LEG_RETRACT_STAGGER_ORDER = { 6.0f, 7.0f, 4.0f, 5.0f, 2.0f, 3.0f, 0.0f, 1.0f, };

	private static final float[] SPLIT_TRAILS_X_OFFSETS = { -2.5f, 1.5f, -2.0f, 1.0f, -1.5f, 0.5f, -1.0f, 0.0f, };

	private final float SCREEN_SIZE_FACTOR;

	// for Update
	private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = null;

	@Override
	protected int getStartDelay() {
		return 500;
	}

	// constructor
	public WinningAnimationMisc(Card[] cards, Foundation[] foundations) {
		super(cards, foundations);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
						// dont allow the ValueAnimator updates to continue if the
						// OS has killed the App....
						if (killAnimations || !Spider.blocked) {
							// Stops the animator if the app was killed or the game is no longer
							// blocked for the win animation.
							animation.cancel();
						} else {
							if (animType == AnimationType.BOUNCING_BALLS) {
								doBouncingBallsUpdate((Float) animation.getAnimatedValue());
							} else if (animType == AnimationType.GEARS) {
								doGearsUpdate((Float) animation.getAnimatedValue());
							} else if (animType == AnimationType.SPIDER) {
								doSpiderLegsUpdate((Float) animation.getAnimatedValue());
							}
							// This is recorded after the update, so each update's dt is the step
							// since the previous frame. It starts at 0 from the field default.
							lastFrameT = (Float) animation.getAnimatedValue();
						}
					} catch (Throwable t) {
						// abort the animation on any error
						EndTask.run();
					}
				}
			};
		}

		startTime = -1;
		SCREEN_SIZE_FACTOR = smallerScreenDimension / 1080f;
		X_RAND_VEL_SPAN = 15000 * SCREEN_SIZE_FACTOR;
		Y_RAND_VEL_SPAN = 20000 * SCREEN_SIZE_FACTOR;
	}

	// start method - begin the animation by scheduling the appropriate task
	@Override
	public void start() {
		super.start();

		// if we are on a pre-honeycomb device, choose from only pre-honeycomb animations
		// otherwise, choose from all animations
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			animType = AnimationType.values()[RandomUtil.randIntInRange(0, AnimationType.BEGIN_SDK_11_AND_ABOVE_ONLY.ordinal())];
		} else {
			// The divider's slot is skipped by shifting every index at or past its ordinal up by
			// one.
			int index = RandomUtil.randIntInRange(0, AnimationType.values().length - 1);
			if (index >= AnimationType.BEGIN_SDK_11_AND_ABOVE_ONLY.ordinal()) {
				index++;
			}
			animType = AnimationType.values()[index];
		}

		if (animType == AnimationType.BOUNCE_TRAILS) {
			// start a bounce trail animation
			if (Spider.appInstance != null) {
				bounceTrailAnimation = new BounceTrailAnimation(false);
				teleportToFoundation = true;
			}
		} else if (animType == AnimationType.BOUNCE_SPLIT_TRAILS) {
			if (Spider.appInstance != null) {
				startSplitTrail();
			}
		} else if (animType == AnimationType.BOUNCING_BALLS) {
			startBouncingBalls();
			teleportToFoundation = true;
		} else if (animType == AnimationType.BOUNCE_SEPARATE) {
			// start a bounce separate animation
			startBounceSeparate();
		} else if (animType == AnimationType.GEARS) {
			startGears();
			teleportToFoundation = true;
		} else if (animType == AnimationType.FLAG) {
			// start a flag animation
			startFlag();
		} else if (animType == AnimationType.INSIDE_CYLINDER
				|| animType == AnimationType.OUTSIDE_CYLINDER) {
			// start an inside/outside cylinder animation
			for (int i = 0; i < foundations.length; i++) {
				for (Card c : foundations[i].cards) {
					// Only foundations 0..3 form the cylinder, as rows 1..4.
					if (i > 3) {
						c.setVisibility(View.INVISIBLE);
					} else {
						Animation anim = new CylinderAnimation(c, i + 1);
						// Runs 50 ms past the EndTask posted below, so the animation is still
						// applying when the end task fires.
						anim.setDuration(ANIM_TIME + 50);
						c.startAnimation(anim);
					}
				}
			}
			teleportToFoundation = true;
			handler.postDelayed(EndTask, ANIM_TIME);
		} else if (animType == AnimationType.SPIDER) {
			startSpiderLegs();
		} else {
			// should never get here - but if we do simply end the animation
			EndTask.run();
		}
	}

	// All animations that work off of an interpolation value use this as the basis 
	// of their motion.
	private void startUpdateAnimation() {
		// setup and start animator
		android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIM_TIME);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animatorUpdateListener);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				EndTask.run();
			}
		});
		animator.start();
	}

	// try to schedule the given task, to happen immediately (will wait for next update)
	// if we have not yet exceeded the animation time
	private void scheduleTaskUpdate(Runnable task) {
		scheduleTaskUpdate(task, ANIM_TIME);
	}

	// try to schedule the given task, to happen immediately (will wait for next update)
	// if we have not yet exceeded the animation time = animTime
	private void scheduleTaskUpdate(Runnable task, long animTime) {
		// 15 is just a little faster than 60 fps
		scheduleTaskUpdate(task, 15, animTime);
	}

	// try to schedule the given task, to happen immediately (will wait for next update)
	// if we have not yet exceeded the animation time = animTime
	private void scheduleTaskUpdate(Runnable task, int delay, long animTime) {
		if (!killAnimations) {
			// The clock starts lazily on the first scheduled frame, so setup work before that does
			// not count toward animTime.
			if (startTime < 0) {
				startTime = SystemClock.uptimeMillis();
			}
			// Once animTime has elapsed the chain ends through EndTask instead of reposting. If
			// killAnimations is set, the chain simply stops.
			if ((SystemClock.uptimeMillis() - startTime) < animTime) {
				handler.postDelayed(task, delay);
			} else {
				EndTask.run();
			}
		}
	}

	// moves the point p towards x, y by a distance of dist
	// returns true when x, y is reached
	private boolean moveTowards(PointF point, float destX, float destY, float dist) {
		float len = PointF.length(destX - point.x, destY - point.y);
		boolean reached;
		// When the point is already at the destination (len 0), any non-negative dist takes this
		// branch, so the division below never sees zero.
		if (dist >= len) {
			point.set(destX, destY);
			reached = true;
		} else {
			point.offset((destX - point.x) * dist / len, (destY - point.y) * dist / len);
			reached = false;
		}
		return reached;
	}

	// init balls
	private void startBouncingBalls() {
		ballRadius = cardHeight * BALL_RADIUS;
		bouncingBalls = new BouncingBall[8];
		for (int i = 0; i < 8; i++) {
			bouncingBalls[i] = new BouncingBall();
			bouncingBalls[i].foundation = foundations[7 - i];
			bouncingBalls[i].x = bouncingBalls[i].foundation.x;
			bouncingBalls[i].y = bouncingBalls[i].foundation.y;
			for (Card c : foundations[i].cards) {
				c.bringToFront();
			}
		}
		startUpdateAnimation();
	}

	// form/jump balls animation
	private void formBouncingBall(BouncingBall ball, float t) {
		// null check
		if (ball == null || ball.foundation == null || ball.foundation.cards == null) {
			return;
		}
		// for each card in the bouncing ball
		for (Card card : ball.foundation.cards) {
			// the current angle
			float currAngle;

			// if ball is not moving use form routine, otherwise use jumping
			if (!ball.moving) {
				// Rank/13 is each card's slot on the circle. As t goes 0→1 the cards fan out until
				// ranks 1..13 sit 1/13 of a turn apart.
				currAngle = card.getRank() / 13f * t;
			} else {
				currAngle = card.getRank() / 13f + ball.rotationVel * t;
			}

			// The -π/2 puts angle 0 at the top, and adding ballRadius below puts the top of the
			// circle at the card's own location.
			double rads = 2 * currAngle * Math.PI - Math.PI / 2;
			float xPos = (float) (ballRadius * Math.cos(rads));
			float yPos = (float) (ballRadius * Math.sin(rads)) + ballRadius;

			card.setTranslationX(xPos);
			card.setTranslationY(yPos);
			card.setRotation(360f * currAngle);
		}
	}

	// update bouncing balls
	private void doBouncingBallsUpdate(float t) {
		// how many balls should be formed
		int ballIndex = (int) (t / FORM_BALL_TIME);

		// create the balls
		for (int i = 0; (i < ballIndex) && (i < 8); i++) {
			if (!bouncingBalls[i].moving) {
				formBouncingBall(bouncingBalls[i], 1f);
				bouncingBalls[i].moving = true;
				bouncingBalls[i].xVel = RandomUtil.randFloatInRange(dispWidth * 2, dispWidth * 4);
				if (dispWidth > dispHeight) {
					// Only landscape gets an initial upward kick; in portrait yVel starts at 0 and
					// the ball just drops.
					bouncingBalls[i].yVel = -dispHeight * (5 + 13f * ((float) bouncingBalls[i].foundation.y / dispHeight));
				}
				bouncingBalls[i].rotationVel = RandomUtil.randFloatInRange(0.25f, 2.5f);
			}
		}

		// form the current ball
		if (ballIndex < 8) {
			formBouncingBall(bouncingBalls[ballIndex], (t % FORM_BALL_TIME) / FORM_BALL_TIME);
		}

		// elapsed time between frame
		final float dt = t - lastFrameT;

		// for moving balls, apply gravity, check collisions, and increment position
		for (BouncingBall ball : bouncingBalls) {
			if (ball.moving) {
				final float gravAccel = BALL_GRAVITY * smallerScreenDimension * dt;
				ball.yVel += gravAccel;
				if (t < FALL_THROUGH_FLOOR_AFTER) {
					// The ball's position is the top of the circle, so its lowest card edge is two
					// radii plus a card height below it.
					if ((ball.y + ballRadius * 2 + cardHeight > dispHeight) && (ball.yVel > 0)) {
						ball.yVel = -ball.yVel * BALL_BOUNCE_ENERGY_LOSS;
					}
				} else {
					ball.yVel += gravAccel;
				}
				if (((ball.x - ballRadius < 0) && (ball.xVel < 0)) || (((ball.x + ballRadius + cardWidth) > dispWidth) && (ball.xVel > 0))) {
					ball.xVel = -ball.xVel;
				}
				ball.x += ball.xVel * dt;
				ball.y += ball.yVel * dt;

				// Once below the screen the cards are no longer moved.
				if (ball.y - cardHeight > dispHeight) {
					// offscreen
				} else if ((ball.foundation != null) && (ball.foundation.cards != null)) {
					for (Card c : ball.foundation.cards) {
						c.setLocation((int)ball.x, (int)ball.y);
					}
				}

				// Spin continues from the formed pose; t / 1f - FORM_BALL_TIME is simply t -
				// 0.075.
				formBouncingBall(ball, t / 1f - FORM_BALL_TIME);
			}
		}
	}

	private void startGears() {
		// The gears sit on a ring around a 4r × 4r square centred on the screen. The offsets walk
		// clockwise from the top-left.
		gearRadius = smallerScreenDimension / 6;
		float gearX = dispWidth / 2 - gearRadius * 2;
		float gearY = dispHeight / 2 - gearRadius * 2;
		int[] xOffsets = new int[] { 0, 2, 4, 4, 4, 2, 0, 0 };
		int[] yOffsets = new int[] { 0, 0, 0, 2, 4, 4, 4, 2 };
		gears = new Gear[8];
		for (int i = 0; i < 8; i++) {
			gears[i] = new Gear();
			gears[i].foundation = foundations[7 - i];
			gears[i].x = xOffsets[i] * gearRadius + gearX;
			gears[i].y = yOffsets[i] * gearRadius + gearY;
			// Neighbours on the ring turn in opposite directions so adjacent gears appear to mesh.
			gears[i].reverseRotate = (i % 2) != 0;
			for (Card c : gears[i].foundation.cards) {
				c.bringToFront();
			}
		}
		startUpdateAnimation();
	}

	private void doGearsUpdate(float t) {
		final float dt = t - lastFrameT;
		int cardIndex = 0;

		final boolean forming;
		final float phase;
		if (t < GEAR_FORM_TIME) {
			forming = true;
			phase = t / GEAR_FORM_TIME;
		} else {
			forming = false;
			// After forming, phase is not normalised: it is time past GEAR_FORM_TIME, in ANIM_TIME
			// fractions.
			phase = t - GEAR_FORM_TIME;
		}

		for (int i = 0; i < 8; i++) {
			Gear gear = gears[i];
			if ((gear == null) || (gear.foundation == null) || (gear.foundation.cards == null)) {
				// A broken gear also stops all later gears from updating this frame.
				break;
			} else if (!forming && (GEAR_FORM_TIME + phase) > GEAR_LEAVE_TIME) {
				// Each pair leaves outward through the side of the ring it sits on: top, right,
				// bottom, left.
				if ((i == 0) || (i == 1)) {
					gear.y -= dispHeight * GEAR_LEAVE_SPEED * dt;
				} else if ((i == 2) || (i == 3)) {
					gear.x += dispWidth * GEAR_LEAVE_SPEED * dt;
				} else if ((i == 4) || (i == 5)) {
					gear.y += dispHeight * GEAR_LEAVE_SPEED * dt;
				} else if ((i == 6) || (i == 7)) {
					gear.x -= dispWidth * GEAR_LEAVE_SPEED * dt;
				}
			}
			for (Card card : gear.foundation.cards) {
				float currAngle = card.getRank() / 13f;
				if (!forming) {
					currAngle += (gear.reverseRotate ? -1.0f : 1.0f) * GEAR_ROTATION_SPEED * phase;
				}
				final float cardT;
				if (forming) {
					// cardIndex runs 0..103 across all gears, so each card starts 1/104 later.
					// Example: card 0 moves from phase 0 and arrives at phase 1/3.9 ≈ 0.26.
					cardT = Math.max(Math.min((phase * 1.3f - (float) cardIndex / 104f) * GEAR_FORM_CARD_SPEED, 1f), 0f);
				} else {
					cardT = 1f;
				}
				card.setLocation((int) (gear.foundation.x + (gear.x - cardWidth / 2 - gear.foundation.x) * cardT),
						(int) (gear.foundation.y + (gear.y - gearRadius - gear.foundation.y) * cardT));
				card.setPivotX(cardWidth / 2);
				// The card's top edge sits one gear radius above the centre, so this pivot is the
				// gear centre and the cards turn like spokes.
				card.setPivotY(gearRadius);
				card.setRotation(360f * currAngle * cardT);
				cardIndex++;
			}
		}
	}

	// start a bounce separate animation
	private void startBounceSeparate() {
		// make a new array of cards
		bsCards = new BounceSeparateCard[cards.length];
		for (int i = 0; i < bsCards.length; i++) {
			bsCards[i] = new BounceSeparateCard();
			bsCards[i].card = cards[i];
			bsCards[i].x = cards[i].getCardX();
			bsCards[i].y = cards[i].getCardY();

			// Aces keep more of their velocity on bouncing than Kings.
			// The bounce keeps between 75% and 97% of the velocity
			bsCards[i].energyLoss = 0.75f + (1f - cards[i].getRank() / 13f) * 0.22f;

			// make random velocity
			bsCards[i].xVel = (float) (Math.random() * X_RAND_VEL_SPAN - X_RAND_VEL_SPAN / 2);

			if (dispWidth < dispHeight) {
				// Portrait: vertical speed in [-2/3, 1/3) of the span. Landscape: always upward,
				// between half and the full span.
				bsCards[i].yVel = (float) (Math.random() * Y_RAND_VEL_SPAN - Y_RAND_VEL_SPAN * 2 / 3);
			} else {
				bsCards[i].yVel = -(float) (Math.random() * Y_RAND_VEL_SPAN / 2) - Y_RAND_VEL_SPAN / 2;
			}
		}
		scheduleTaskUpdate(BounceSeparateUpdateTask);
		// This must follow scheduleTaskUpdate, because startTime is only set on the first call
		// there.
		lastFrameTime = startTime;
	}

	// Bounce Separate Update Task
	private Runnable BounceSeparateUpdateTask = new Runnable() {
		public void run() {
			// find time elapsed between frames
			long currTime = SystemClock.uptimeMillis();
			// Velocities and GRAVITY are in pixels per whole ANIM_TIME, so delta is the frame step
			// as a fraction of ANIM_TIME.
			float delta = (currTime - lastFrameTime) / (float) ANIM_TIME;
			lastFrameTime = currTime;

			// for each card
			for (BounceSeparateCard card : bsCards) {
				// increment x and y, apply gravity to y velocity
				card.x += card.xVel * delta;
				card.y += card.yVel * delta;
				card.yVel += GRAVITY * delta;

				// bounce off the sides
				if (((card.x < 0) && (card.xVel < 0)) || (((card.x + cardWidth) > dispWidth) && (card.xVel >= 0))) {
					card.xVel = -card.xVel;
				}

				// bounce off the bottom
				if (((card.y + cardHeight) > dispHeight) && (card.yVel >= 0)) {
					// y is not clamped to the floor, so a card may sit slightly below it for a
					// frame.
					card.yVel = -card.yVel * card.energyLoss;
				}

				// set the cards position
				card.card.setLocation((int) card.x, (int) card.y);
			}

			// post the task again
			scheduleTaskUpdate(BounceSeparateUpdateTask);
		}
	};

	// start flag animation
	private void startFlag() {
		// make flag leaving cards list (cards that will leave the pile)
		flagLeavingCards = new HashSet<Card>();

		// schedule initial move task
		scheduleTaskUpdate(FlagUpdateTask);

		// move the foundations that are not part of the flag off screen
		hideUnusedFlagFoundations();
	}

	// hide unused foundations
	private void hideUnusedFlagFoundations() {
		// Foundations 0..3 leave the screen; 4..7 become the four flag rows.
		for (int i = 0; i < 4; i++) {
			// for each card in each of the foundations, animate the pile off screen
			for (Card c : foundations[i].cards) {
				int destX;
				if (dispWidth > dispHeight) {
					// landscape
					destX = (Spider.mwview == null || Spider.mwview.rightHand) ? dispWidth + c.getW() * 2 : -c.getW() * 2;
				} else {
					// portrait
					destX = (Spider.mwview == null || Spider.mwview.rightHand) ? -c.getW() * 2 : dispWidth + c.getW() * 2;
				}
				c.animateToDest(destX, c.getCardY());
			}
		}
	}

	// update Flag
	private Runnable FlagUpdateTask = new Runnable() {

		@Override
		public void run() {

			final float t = (SystemClock.uptimeMillis() - startTime) / (float) ANIM_TIME;

			for (int i = 0; i < 4; i++) {
				for (int j = foundations[7 - i].size() - 1; j >= 0; j--) {
					Card card = foundations[7 - i].get(j);
					// once it is time for the card to leave the pile, add it to the leaving cards
					if (flagLeavingCards.size() < 52) {
						// Example: foundation 4's King (i = 3, rank 13) leaves at t = 0, and
						// foundation 7's Ace leaves at (12 + 39) × 0.003 = 0.153, about 1.2 s in.
						// Cards that have not left stay where they are.
						if (t < ((13 - card.getRank() + (3 - i) * 13) * RANK_LEAVE_INTERVAL)) {
							continue;
						} else if (!flagLeavingCards.contains(card)) {
							flagLeavingCards.add(card);
							card.bringToFront();
						}
					}

					// flag position of the card
					float x = (((13 - card.getRank()) * (dispWidth - cardWidth) / 12f));
					float y = (dispHeight / 2f + cardHeight * (i - 2));
					double xOffset = (13 - card.getRank()) / 13f * FLAG_WAVELENGTH;
					y += Math.sin(t * FLAG_SPEED + xOffset) * cardHeight * FLAG_Y_RANGE;

					// move towards
					PointF point = new PointF(card.getCardX(), card.getCardY());
					// The target moves with the wave each frame, and cards chase it at a fixed
					// step, so early frames show cards catching up.
					moveTowards(point, x, y, largerScreenDimension * FLAG_CARD_MOVE_SPEED);
					card.setLocation((int)point.x, (int)point.y);
				}
			}

			// post next frame task
			scheduleTaskUpdate(FlagUpdateTask);
		}
	};

	// schedule blackhole task
	private void startBlackHole() {
		blackHoleCards = new BlackHoleCard[104];
		int index = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = foundations[i].size() - 1; j >= 0; j--) {
				BlackHoleCard c = new BlackHoleCard();
				c.card = foundations[i].get(j);
				c.leaveTime = (13 - c.card.getRank() + (3 - i) * 13) * BLACK_HOLE_LEAVE_INTERVAL;
				c.startRadius = (float)smallerScreenDimension * (float)(0.3f + Math.random() * 0.5f);
				c.radius = c.startRadius;
				c.angle = dispWidth < dispHeight ? 0.0f : -(float)Math.PI/2f;
				blackHoleCards[index++] = c;
			}
		}
		scheduleTaskUpdate(BlackHoleUpdateTask);
		lastFrameTime = startTime;
	}

	// Black Hole Update Task
	private Runnable BlackHoleUpdateTask = new Runnable() {
		public void run() {

			// find time elapsed between frames (in seconds) and the total progress of the animation
			final long currTime = SystemClock.uptimeMillis();
			final float dt = (currTime - lastFrameTime) / 1000f;
			lastFrameTime = currTime;
			final float t = (currTime - startTime) / (float)ANIM_TIME;
			final float centerX = dispWidth/2f;
			final float centerY = dispHeight/2f;

			// for each card
			for (BlackHoleCard c : blackHoleCards) {
				// if it hasn't left yet, move on to the next card
				if (t < c.leaveTime) {
					continue;
				}

				// get the destination coordinates
				float currX = (float) (centerX + Math.cos(c.angle) * c.radius - cardWidth/2f);
				float currY = (float) (centerY + Math.sin(c.angle) * c.radius - cardHeight/2f);

				// shrink the radius
				c.radius = c.startRadius - c.startRadius * t;

				// move the card or start rotating, if it has already started rotating
				if (!c.rotationStarted) {
					PointF point = new PointF(c.card.getCardX(), c.card.getCardY());
					if (moveTowards(point, currX, currY, largerScreenDimension * BLACK_HOLE_CARD_MOVE_SPEED)) {
						c.rotationStarted = true;
					}
					currX = point.x;
					currY = point.y;
				} else {
					c.angle += BLACK_HOLE_ROTATION_SPEED * dt;
				}

				// set new location
				c.card.setLocation((int) currX, (int) currY);
			}
			
			// schedule the next update
			scheduleTaskUpdate(BlackHoleUpdateTask);
		}
	};

	
	private Runnable SpiderPhase1Task = new Runnable() {
		public void run() {
			// for each card in each pile, animate to the correct position in two columns on the screen
			try {
				boolean setupComplete = true;
				for (int i = 0; i < 8; i++) {
					for (int j = foundations[i].size() - 1; j >= 0; j--) {
						Card card = foundations[i].get(j);

						// Even piles form the left column (-2.5..-1.0 card widths from the centre)
						// and odd piles the right (1.5..0.0). i/2 gives four rows.
						float x = (dispWidth/2f + SPIDER_PHASE_1_X_OFFSETS[i] * card.getW());
						float y = card.getH()/2f + (i/2)*card.getH();
						if (dispWidth < dispHeight) {
							// Portrait drops the grid by two card heights.
							y += card.getH() * 2;
						}

						// get new card position and move it.
						// when x, y destination is reached return true
						PointF point = new PointF(card.getCardX(), card.getCardY());
						// The &= is deliberately not short-circuiting: every card still gets its
						// step this frame even after one card has reported that it has not
						// arrived. Changing it to && would freeze all later cards.
						setupComplete &= (moveTowards(point, x, y, largerScreenDimension * SPIDER_PHASE_1_CARD_FORM_SPEED));
						card.setLocation((int)point.x, (int)point.y);
					}
				}

				if (setupComplete) {
					initSpiderLegs();
					teleportToFoundation = true;
				} else {
					scheduleTaskUpdate(SpiderPhase1Task);
				}
			} catch (Throwable t) {
				// abort the animation on any error
				EndTask.run();
			}
		}
	};

	private class SpiderLeg {
		private float x;
		private float y;
		private float xAce;
		private float yAce;
		private Path path;
	}
	
	private void initSpiderLegs() {
		spiderLegs = new SpiderLeg[8];
		for (int i = 0; i < 8; i++) {
			spiderLegs[i] = new SpiderLeg();

			// get(0) is the ace, which becomes the body. get(1) stays at the pile origin, and
			// get(2)..get(12) are the leg cards, so each pile needs at least 13 cards.
			Card tempCard = foundations[i].get(0);
			spiderLegs[i].x = tempCard.getCardX();
			spiderLegs[i].y = tempCard.getCardY();

			spiderLegs[i].xAce = spiderLegs[i].x + (SPIDER_LEGS_ACE_X_OFFSETS[i] * cardWidth);
			spiderLegs[i].yAce = spiderLegs[i].y + (SPIDER_LEGS_ACE_Y_OFFSETS[i] * cardHeight);
			
			spiderLegs[i].path = new Path();

			// Position the starting point of the path at the left/right side of the bottom card
			float pathStartX = spiderLegs[i].x + ((i % 2 == 0 ? 0.25f : 0.75f) * cardWidth);
			float pathStartY = spiderLegs[i].y + cardHeight - cardWidth;
			spiderLegs[i].path.moveTo(pathStartX, pathStartY);

			// Create quadratic curve for each leg ("quad to" means use control, endpoint, which
			// creates the curve using two line segments and a midpoint. Use the relative version,
			// "rquad to", because the points are relative to the starting point just above.

			// The control point for the quadratic ("Bezier") curve is a vertex common to the two
			// line segments
			float rx1 = SPIDER_LEGS_PEAK_X_OFFSET[i] * cardWidth;
			float ry1 = SPIDER_LEGS_PEAK_Y_OFFSET[i] * cardHeight;

			// Positive = right, negative = left
			float rx2 = SPIDER_LEGS_CURVE_WIDTH[i] * cardWidth * (i % 2 == 0 ? -1 : 1);
			// Positive = down (away from the body of the spider), negative = up
			float ry2 = SPIDER_LEGS_CURVE_HEIGHT[i] * cardHeight;
			spiderLegs[i].path.rQuadTo(rx1, ry1, rx2, ry2);
		}
		startUpdateAnimation();
	}

	// called from the animator update listener: forms the body, grows the legs, then walks
	private void doSpiderLegsUpdate(float t) {
		float legGrowthPercentage = 0;
		float legRetractPercentage = 1;
		float distanceFromStartingYPosition = 0;
		boolean forming = false;
		boolean walking = false;

		float phase;
		if (t < SPIDER_BODY_FORM_TIME) {
			forming = true;
			phase = t / SPIDER_BODY_FORM_TIME;
		} else if (t < SPIDER_BODY_FORM_TIME + SPIDER_LEG_GROWTH_TIME) {
			// This phase stays in ANIM_TIME units and is normalised only by the division below.
			phase = t - SPIDER_BODY_FORM_TIME;
			legGrowthPercentage = phase / SPIDER_LEG_GROWTH_TIME;
		} else {
			phase = t - SPIDER_BODY_FORM_TIME - SPIDER_LEG_GROWTH_TIME;
			// Walking covers dispHeight over the remaining 0.8 of the animation, reaching it
			// exactly at t = 1.
			distanceFromStartingYPosition = dispHeight * (phase / SPIDER_LEG_WALKING_TIME);
			
			legGrowthPercentage = 1;
			walking = true;
		}

		for (int i = 0; i < 8; i++) {
			if (forming) {
				// move the ace of each pile from the pile towards its body position
				float xDist = (spiderLegs[i].xAce - spiderLegs[i].x) * phase;
				float yDist = (spiderLegs[i].yAce - spiderLegs[i].y) * phase;
				foundations[i].get(0).setLocation(Math.round(spiderLegs[i].x + xDist), Math.round(spiderLegs[i].y + yDist));
			} else {
				if (walking) {
					// Legs 6 and 7 move first and legs 0 and 1 last, up to 0.07 later.
					float staggerForCurrentLeg = SPIDER_LEG_RETRACT_STAGGER_ORDER[i] * SPIDER_LEG_RETRACT_STAGGER;
					// Ensure that we don't wrap back around to 0 if the stagger for the current leg hasn't yet expired
					float staggeredTime = Math.max(phase - staggerForCurrentLeg, 0);
					// Each cycle is 0.1 of ANIM_TIME (800 ms): the first half shrinks the leg from
					// 1.0 to 0.65 of its path, and the second half grows it back.
					boolean retracting = (staggeredTime % (SPIDER_LEG_RETRACT_SPEED * 2)) - SPIDER_LEG_RETRACT_SPEED <= 0;
					float retractingIntervalPercentage = ((staggeredTime % SPIDER_LEG_RETRACT_SPEED) / SPIDER_LEG_RETRACT_SPEED);
					// Example: staggeredTime 0.03 is still retracting, at 0.6 × 0.35 = 0.21,
					// leaving 0.79 of the path.
					float retractingDist = (retractingIntervalPercentage * SPIDER_LEG_RETRACT_DIFF_PATH_LENGTH);
					if (retracting) {
						// Retracting. Calculate % length of the path starting at the endpoint and
						// decreasing to a percentage at the beginning.
						legRetractPercentage = SPIDER_LEG_RETRACT_MAX_PATH_LENGTH - retractingDist;
					} else {
						// Extending back to the endpoint
						legRetractPercentage = SPIDER_LEG_RETRACT_MIN_PATH_LENGTH + retractingDist;
					}
				}
				foundations[i].get(0).setLocation(Math.round(spiderLegs[i].xAce), Math.round(spiderLegs[i].yAce + distanceFromStartingYPosition));
				foundations[i].get(1).setLocation(Math.round(spiderLegs[i].x), Math.round(spiderLegs[i].y + distanceFromStartingYPosition));

				PathMeasure pm = new PathMeasure(spiderLegs[i].path, false);
				for (int j = 1; j < 12; j++) {
					// Eleven cards sit at j/11 along the path. Growth and retraction scale every
					// distance, so the cards bunch toward the body rather than dropping off.
					float distFromStart = 1f * j / 11f;
					float[] point = new float[2];
					float[] tangent = new float[2];
					pm.getPosTan(pm.getLength() * distFromStart * legGrowthPercentage * legRetractPercentage, point, tangent);
					// getPosTan returns the x,y coordinates of the center of the card, but need
					// to move it to the upper left corner
					int cardX = Math.round(point[0] - cardWidth / 2);
					int cardY = Math.round(point[1] - cardHeight / 2 + distanceFromStartingYPosition);
					foundations[i].get(j + 1).setLocation(cardX, cardY);

					// atan of the slope ignores direction. The ±90 per side turns the card across
					// the leg on both sides.
					double radianAngle = Math.atan(tangent[1] / tangent[0]);
					float degreesAngle = (float) Math.toDegrees(radianAngle);
					if (i % 2 == 0) {
						degreesAngle = degreesAngle + 90;
					} else {
						degreesAngle = degreesAngle - 90;
					}
					foundations[i].get(j + 1).setRotation(degreesAngle);
				}
			}
		}
	}

	// start spider legs - move piles into two columns, then set up the legs
	public void startSpiderLegs() {
		scheduleTaskUpdate(SpiderPhase1Task);
	}

	// start split trail - move piles into two columns
	public void startSplitTrail() {
		scheduleTaskUpdate(SplitTrailTask);
	}

	// split trail task
	private Runnable SplitTrailTask = new Runnable() {

		// for each card in each pile, animate to the correct position in two columns on the screen
		public void run() {
			boolean setupComplete = true;
			for (int i = 0; i < 8; i++) {
				for (int j = foundations[i].size() - 1; j >= 0; j--) {
					Card card = foundations[i].get(j);

					float x = (dispWidth/2f + SPLIT_TRAILS_X_OFFSETS[i] * card.getW());
					float y = card.getH()/2f + (i/2)*card.getH();
					if (dispWidth < dispHeight) {
						y += card.getH() * 2;
					}

					// get new card position and move it.
					// when x, y destination is reached return true
					PointF point = new PointF(card.getCardX(), card.getCardY());
					// The &= does not short-circuit, so every card keeps moving even once
					// setupComplete is already false.
					setupComplete &= (moveTowards(point, x, y, largerScreenDimension * SPLIT_TRAILS_CARD_FORM_SPEED));
					card.setLocation((int)point.x, (int)point.y);
				}
			}

			if (setupComplete) {
				if (Spider.appInstance != null) {
					bounceTrailAnimation = new BounceTrailAnimation(true);
					teleportToFoundation = true;
				}
			} else {
				scheduleTaskUpdate(SplitTrailTask);
			}
		}
	};

	// cardCleanUpTask - make sure we clean up the cards after the Task is finished
	@Override
	protected void scheduleCleanup() {
		cleanupScheduled = true;
		// cleanupScheduled stays true until the task has actually run.
		handler.postDelayed(cardCleanupTask, CLEAN_UP_TASK_DELAY);
	}

	protected Runnable cardCleanupTask = new Runnable() {
		@Override
		public void run() {
			if (bounceTrailAnimation != null) {
				bounceTrailAnimation.cleanup();
			}

			if ((cards != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
				for (Card c : cards) {
					if (c != null) {
						c.setPivotX(c.getW() / 2);
						c.setPivotY(c.getH() / 2);
						c.setRotation(0f);
						c.setScaleX(1f);
						c.setScaleY(1f);
						c.setRotationX(0f);
						c.setRotationY(0f);
						c.setTranslationX(0f);
						c.setTranslationY(0f);
					}
				}
			}

			cleanupScheduled = false;
		}
	};

	// BouncingBall
	private class BouncingBall {
		boolean moving = false;
		float x, y, xVel, yVel, rotationVel;
		Foundation foundation;
	}

	private class Gear {
		private float x, y;
		private boolean reverseRotate;
		private Foundation foundation;
	}

	// Bounce trails
	private class BounceTrailAnimation {
		private final float SCREEN_SIZE_FACTOR = smallerScreenDimension / 1080f;
		private final float SEND_INTERVAL = .0769230769f;
		// Y velocity is based on gravity
		private final float GRAVITY = 4000f * SCREEN_SIZE_FACTOR; // pixels/s^2
		private final float BOUNCE_ENERGY_VERT = 0.65f;
		private final float BOUNCE_ENERGY_HORIZ = 0.8f;
		private float bounceEnergy;

		private boolean splitTrails;

		private final long TRAIL_ANIM_TIME = 11000;

		private Bitmap drawBitmap;
		private Canvas drawCanvas;

		private CardInfo[] cardInfos;
		private View overlayView;

		// Bounce Trails Update Task
		private Runnable BounceTrailsUpdateTask = new Runnable() {
			public void run() {
				update();
				draw(drawCanvas);
				overlayView.invalidate();
				scheduleTaskUpdate(BounceTrailsUpdateTask, 10, TRAIL_ANIM_TIME);
			}
		};

		public BounceTrailAnimation(boolean splitTrails) {
			try {
				// Returns before anything is scheduled, so update and draw never see null arrays.
				if ((Spider.appInstance == null) || (Spider.mwview == null)) {
					// should never get here
					return;
				}
				this.splitTrails = splitTrails;
				cardInfos = new CardInfo[104];
				for (int i = 0; i < 104; i++) {
					// Card i is pile i % 8 at depth i / 8 from the top, so cards leave round-robin
					// across the piles, top layer first. Every pile must hold 13 cards.
					Foundation foundation = foundations[i % 8];
					cardInfos[i] = new CardInfo(foundation.get(foundation.size() - 1 - i / 8), i % 8);
				}
				bounceEnergy = dispWidth <= dispHeight ? BOUNCE_ENERGY_VERT : BOUNCE_ENERGY_HORIZ;
				// This bitmap is drawn over and never cleared, so each frame's card stamps remain
				// and form the trails.
				drawBitmap = Bitmap.createBitmap(Spider.width, Spider.height, Bitmap.Config.ARGB_8888);
				drawCanvas = new Canvas();
				drawCanvas.setBitmap(drawBitmap);
				overlayView = new View(Spider.appInstance);
				overlayView.setBackgroundDrawable(new BitmapDrawable(drawBitmap));
				SFLApp.getMainViewGroup().addView(overlayView, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
				scheduleTaskUpdate(BounceTrailsUpdateTask, TRAIL_ANIM_TIME);
				// startTime is shared. For split trails it was set when the split phase began, so
				// TRAIL_ANIM_TIME also counts that setup time.
				lastFrameTime = startTime;
			} catch (Throwable t) {
				// if any exception occurs simply abort the animation
				EndTask.run();
				Log.i("WinAnimMisc", "Exception in BounceTrailAnimation.init()");
			}
		}

		public void update() {
			// check if it's time to send another card down
			final long currTime = SystemClock.uptimeMillis();
			boolean sendAnotherCard = false;
			if (((lastFrameTime - startTime) / 1000f) % SEND_INTERVAL > ((currTime - startTime) / 1000f) % SEND_INTERVAL) {
				sendAnotherCard = true;
			}
			final float dt = (currTime - lastFrameTime) / 1000f;
			lastFrameTime = currTime;

			// For each card
			for (int i = 0; i < cardInfos.length; i++) {
				// determine whether or not we should start moving the card
				if (!cardInfos[i].hasLeft && sendAnotherCard) {
					// At most one card is released per update.
					sendAnotherCard = false;
					cardInfos[i].hasLeft = true;
				}
				// if card should be moving
				if (cardInfos[i].hasLeft) {
					// apply gravity, increment position
					cardInfos[i].yVel += GRAVITY * dt;
					cardInfos[i].x += cardInfos[i].xVel * dt;
					cardInfos[i].y += cardInfos[i].yVel * dt;

					// if at bottom, and card is moving down, reverse y velocity
					if ((cardInfos[i].y + cardHeight > dispHeight) && (cardInfos[i].yVel > 0)) {
						cardInfos[i].yVel = -cardInfos[i].yVel * bounceEnergy;
						// Clamped to the floor so a card cannot sink further between bounces.
						cardInfos[i].y = dispHeight - cardHeight;
					}
				}
			}
		}

		public void draw(Canvas canvas) {
			for (CardInfo cardInfo : cardInfos) {
				// if card has left yet
				if (cardInfo.hasLeft) {
					// if card is still visible
					if ((cardInfo.x > -cardWidth) && (cardInfo.x < dispWidth)) {
						canvas.drawBitmap(cardInfo.bitmap, Math.round(cardInfo.x), Math.round(cardInfo.y), null);
					}
				}
			}
		}

		// CardInfo class
		private class CardInfo {
			Bitmap bitmap;
			boolean hasLeft;
			float x, y, xVel, yVel;

			public CardInfo(Card c, int foundationIndex) {
				bitmap = c.getFront();
				hasLeft = false;
				x = c.getCardX();
				y = c.getCardY();
				// in left hand mode the trails move to the opposite side
				final int rightHandMod = (Spider.mwview.rightHand ? 1 : -1);
				// set x and y velocity accordingly
				if (dispWidth < dispHeight) {
					if (splitTrails) {
						xVel = 150 * SCREEN_SIZE_FACTOR;
						yVel = (float) (Math.random() * -1000 - 500) * SCREEN_SIZE_FACTOR;
					} else {
						xVel = rightHandMod * 300 * SCREEN_SIZE_FACTOR;
						yVel = (float) (Math.random() * 2000 - 1000) * SCREEN_SIZE_FACTOR;
					}
				} else {
					if (splitTrails) {
						xVel = 400 * SCREEN_SIZE_FACTOR;
						yVel = (float) (Math.random() * -1000 - 300) * SCREEN_SIZE_FACTOR;
					} else {
						// in left hand mode the trail moves to the opposite side
						xVel = rightHandMod * -1 * 800 * SCREEN_SIZE_FACTOR;
						yVel = (float) (Math.random() * -1000 - 500) * SCREEN_SIZE_FACTOR;
					}
				}
				// reverse x velocity for even piles for split trails
				if (splitTrails && foundationIndex % 2 == 0) {
					xVel = -xVel;
				}
			}
		}

		public void cleanup() {
			try {
				SFLApp.getMainViewGroup().removeView(overlayView);
				if (drawBitmap != null) {
					// The overlay is removed from the view group before its bitmap is recycled.
					drawBitmap.recycle();
					drawBitmap = null;
				}
			} catch (Throwable t) {
				// if the OS killed the App things may be not in memory. we will just get an Exception.
				Log.e("WinAnimMisc", "Exception", t);
			}
		}
	}

	// custom Card animation class for the perspective cylinder animation
	private class CylinderAnimation extends Animation {
		private Card card;
		private int row;
		private Camera camera;
		private boolean outside;

		public CylinderAnimation(Card card, int row) {
			if (card != null) {
				this.card = card;
				this.row = row;
				camera = new Camera();
				// The matrix places the card relative to the origin, so the card is parked at 0,0
				// first.
				card.setLocation(0, 0);
				outside = (animType == AnimationType.OUTSIDE_CYLINDER);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// dont allow the Animation updates to continue if the OS has killed the App....
			if (killAnimations) {
				// stop the Animation and make sure the cards are reset to their original position
				card.clearAnimation();
				// Resetting the matrix returns the card to its laid-out position.
				t.getMatrix().reset();
			} else {
				camera.save();
				t.setTransformationType(Transformation.TYPE_MATRIX);

				// 27.692308 is 360/13 and 332.30768 is 12 × 360/13. Over the animation each card
				// turns 12/13 of a revolution, starting one rank slot ahead. The largest value is
				// under 720 (rank 1 at the end is about 692), so the single wrap below brings it
				// into 0..360.
				float angle = 360f * ((13 - card.getRank()) / 13f) + 332.30768f * interpolatedTime + 27.692308f;
				final float ANGLE_OFFSET = outside ? 14 : 0;
				final float cameraZ = outside && (dispWidth < dispHeight) ? -100 : (outside ? 0 : -425);

				camera.translate(0, 0, cameraZ);
				camera.rotateY(outside ? -angle : angle);
				camera.translate((-65f * .5f), 0, outside ? -134f : 134f);

				// The wrap only feeds the hide test. The camera has already rotated by the
				// unwrapped angle, which is equivalent.
				if (angle > 360) angle -= 360;

				boolean hideCard = false;
				// Cards on the far half of the cylinder are hidden. The outside variant widens
				// that band by 14 degrees on each side.
				if (angle > 90 - ANGLE_OFFSET && angle < 270 + ANGLE_OFFSET) {
					hideCard = true;
				}

				Matrix matrix = t.getMatrix();
				camera.getMatrix(matrix);

				// The camera math is done for a card 65 pixels wide (half-width 32.5, radius 134),
				// then scaled back to the real card size.
				final float cardScale = 65f / cardWidth;
				matrix.preScale(cardScale, cardScale);
				// Row 1..4 maps to an offset of -2..+1 card heights, so the four rows are centred
				// on the screen vertically.
				matrix.preTranslate(0, cardHeight * (row - 1) - (cardHeight * 2));
				matrix.postScale(1 / cardScale, 1 / cardScale);

				if (hideCard == false) {
					matrix.postTranslate((dispWidth / 2f), dispHeight / 2f);
				} else {
					// Hidden cards are moved far off screen rather than made invisible, since only
					// the matrix is under this animation's control.
					matrix.postTranslate(-99999, -99999);
				}

				camera.restore();
			}
		}
	}

	// Internal class that represents the starting position and velocity of each card
	private class BounceSeparateCard {
		Card card;
		float x, y, xVel, yVel, energyLoss;
	}

	private class BlackHoleCard {
		Card card;
		float startRadius, radius, leaveTime, angle;
		boolean rotationStarted;
	}
}
