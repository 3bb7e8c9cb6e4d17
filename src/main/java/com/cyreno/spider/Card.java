package com.cyreno.spider;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;

public class Card extends View implements Animated {

    public static final int ACE   = 1;
    public static final int KING  = 13;
    public static final int DIAMONDS = 2;
    public static final int CLUBS  = 3;
    public static final int HEARTS = 4;
    public static final int SPADES = 1;

    public static final int BLACK = 2;
    public static final int RED   = 1;

    // card dimensions are shared by all cards
    private static int w = 43;
    private static int h = 64;
    private static int FLIP_DURATION = 230;
    private static final int WAIT_TIME = 75;

    public boolean curvingToLocation;
    public MWViewPropertyAnimator curve;
    public static FoundationCurveType curveType = FoundationCurveType.CUBIC_BEZ;

    private int suit;
    private int rank;
    private int dupeNum;
    private int x, y;
    private Bitmap front;

    private Bitmap back;
    private boolean showFront;
    private CardStack stack;

    private float posx, posy;
    private float DISTX, DISTY;
    private int destX, destY;
    public boolean animating;

    private final Paint cardPaint = new Paint();

    private boolean flipping;
    private boolean flipIsBeingDelayed;
    private float flippingTime;
    private long flippingTimeStart;
    private Rect flippingDestRect;

    public boolean autoHint = false;
    public boolean dimCard = false;
    public boolean hint = false;
    /**
     * Scales each colour channel by 0xC0/0xFF, about 75%, and adds nothing; a channel of 200
     * becomes about 150.
     */
    private static ColorFilter colorFilter = new LightingColorFilter(Color.rgb(0xC0, 0xC0, 0xC0), 0);

    private MWViewPropertyAnimatorManager mwanimationmanager = MWViewPropertyAnimatorManager.getSharedInstance();
    private final long SHAKE_DURATION = 200L;
    public MWViewPropertyAnimator shake;
    public boolean shaking;

    private AnimatorSet animatorSet;
    private AnimationListener animation_listener;

    public int hintNbrAnimMoves = 10;
    public static int NbrAnimMoves = 10;


////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private AnimationListener	animateFinish;
    private Card self;

	public Card(Context context, int suit, int rank, int dupeNum, int cardW, int cardH) {
		super(context); 
		// w and h are static, so building any card resizes every card.
		w 	  = cardW;
		h 	  = cardH;
		this.suit = suit;
		this.rank = rank;
		this.dupeNum = dupeNum;
		x = 0;
		y = 0;
		self = this;
	}
	
	public void setDimensions (int nw, int nh) {
		w = nw;
		h = nh;
	}
	public void notifyWhenAnimateFinish (AnimationListener listener) {
		animateFinish = listener;
	}

	 /**
     * Returns its position in the stack. If there is no stack, return -1.
     */
    public int getStackIndex()
    {
    	if (stack == null)
    		return -1;
    	
    	// A card with no stack returns -1.
    	return stack.getCardIndex(this);
    }
	 
	/**
     * Returns a bounding rectangle for the card.
     *
     * @return The bounding rectangle.
     */
    public Rect getRect()
    {
        return new Rect(x, y, x + w, y + h);
    }

	public void setStack(CardStack stack)
	{
		this.stack = stack;
	}

	public CardStack getStack()
	{
		return stack;
	}

	public void setShowFront(boolean shouldShowFront) {
		showFront = shouldShowFront;
	}
	
	public void setShowFrontAnimate(boolean shouldShowFront) {
		setShowFrontAnimate(shouldShowFront, 0);
	}

    // Animate the flip.
    public void setShowFrontAnimate(boolean shouldShowFront, long animationDelay) {
        // Setting the same side again does nothing. With new animations off, only the flag changes
        // and the next draw shows the new side at once.
        if (showFront != shouldShowFront)
        {
            // set or unset the flag displaying front
            showFront = shouldShowFront;

            // check which animation to use based on the new animations and sounds settings
            if (MWView.isNewAnimationsAndSoundsOn())
            {
                // start the animation after the given delay
                if (animationDelay > 0)
                {
                    // we set this to denote that there is a delay before the flipping begins
                    flipIsBeingDelayed = true;

                    // create the handler and postDelayed for the delay of the flip
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // set the flag back to false
                            flipIsBeingDelayed = false;

                            // set that the card is flipping.. then start the animation
                            flipping = true;
                            flippingTimeStart = SystemClock.uptimeMillis();
                            flippingTime = 0f;
                            calcFlipValues();
                            performFlipFrame();
                        }
                    }, animationDelay);
                }
                else
                {
                    // since there is no delay for this card, set the flag before starting the basic flip animation
                    flipIsBeingDelayed = false;

                    // set that the card is flipping.. then start the animation
                    flipping = true;
                    flippingTimeStart = SystemClock.uptimeMillis();
                    flippingTime = 0f;
                    calcFlipValues();
                    performFlipFrame();
                }
            }

        }
    }
	
	public boolean getShowFront() {
		return showFront;
	}
	
	public void setBack(Bitmap back) {
		this.back = back;
	}

	public void setFront(Bitmap front) {
        this.front = front;
    }
	
	public Bitmap getFront() {
		return front;
	}

	public int getColor() {
		return (suit==DIAMONDS || suit==HEARTS) ? RED : BLACK;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Bitmap bitmap = (showFront) ? front : back;

        // setShowFrontAnimate already flipped showFront before the delay ran out, so while
        // waiting, draw the side that was showing before.
        if(flipIsBeingDelayed)
            bitmap = (showFront) ? back : front;

        boolean shouldDimCard = false;

        if(dimCard && MWView.dealing == false && Spider.mwview != null)
        {
            shouldDimCard = true;
            if(Spider.mwview.isWinningAnimationRunning())
                shouldDimCard = false;
        }

        // Dimming needs the front to be up with no flip running or pending.
        shouldDimCard &= (Spider.mwview != null && Spider.mwview.showDimming && showFront && flipping == false && flipIsBeingDelayed == false);
        // Exact class match, so a subclass of Stock or Foundation can still be dimmed.
        if (stack != null && (stack.getClass().equals(Stock.class) || stack.getClass().equals(Foundation.class) ))
        {
            shouldDimCard = false;
        }

        if(shouldDimCard)
        {
            cardPaint.setColorFilter(colorFilter);
        }
        else
        {
            cardPaint.setColorFilter(null);
        }

		if (!flipping) {
			// just draw the bitmap if we aren't currently flipping it
            if(bitmap != null)
			    canvas.drawBitmap(bitmap,0,0, cardPaint);
		} else {
			// draw the card scaled and automatically changed to the opposite side in the middle of the flip
            if(flippingTime < 0.5f)
                bitmap = (showFront) ?  back : front;

            if(bitmap != null)
			    canvas.drawBitmap(bitmap, null, flippingDestRect, cardPaint);
        }
	}


    @Override
    public void bringToFront()
    {
        // let the card bring itself to the front
        super.bringToFront();

        // make sure to always have the solution controls above the card
        Spider.bringSolutionControlsToFront();
    }
	
	public int getW() {
		return w;
	}

    public int getH() {
        return h;
    }

	public int getCardX(){
		return x;
	}
	
	public int getCardY(){
		return y;
	}
	
	public int getSuit() {
        return suit;
    }

	public int getRank() {
        return rank;
    }

	public int getDupeNum() {
        return dupeNum;
    }

	public void setSuit(int nSuit) {
        this.suit = nSuit;
    }
	public void setRank(int nRank) {
        this.rank = nRank;
    }
	public void setDupeNum(int nDupeNum) {
        this.dupeNum = nDupeNum;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;

        // track the cards location when it moves
        setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
        invalidate();
    }

    /**
     *
     * Detects collision based on bounding rectangle.  X, Y are simply the point of collision.
     *
     * @param x Position in relatonship to parent view.
     * @param y Position in relatonship to parent view.
     *
     * @return Whether or not card was hit.
     */
    public boolean hit(float x, float y) {
        // Coordinates are in the parent's space; both edges count as hits, so a span of w+1 pixels
        // is accepted.
        return ((x >= this.x && x <= this.x + w) && (y >= this.y && y <= this.y + h));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Animation code for drag
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // performAnimation, stopAnimation
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void performAnimation()
    {
        int locx = x;
        int locy = y;

        if (locx != destX) {
            if (locx > destX) {
                // posx keeps the fractional position so the truncation to int doesn't build up.
                // With x=0, destX=25 and 10 moves, DISTX is 2.5 and the card ends on 25 after the
                // tenth step. The clamp stops any overshoot.
                posx -= DISTX;
                locx  = (int) posx;
                if (locx < destX) locx = destX;
            }
            else {
                posx += DISTX;
                locx  = (int) posx;
                if (locx > destX) locx = destX;
            }
        }

        if (locy != destY) {
            if (locy > destY) {
                posy -= DISTY;
                locy  = (int) posy;
                if (locy < destY) locy = destY;
            }
            else {
                posy += DISTY;
                locy  = (int) posy;
                if (locy > destY) locy = destY;
            }
        }

        setLocation(locx, locy);

        // check if the animation has finished
        if(locx == destX && locy == destY)
        {
            // The card leaves the animation manager only when both axes have arrived.
            Spider.animationManager.remove( this );
            animating = false;

            // The hint listener fires before animateFinish here, while stopAnimation fires them in
            // the opposite order.
            if(hint)
            {
                hintFinished();
            }

            // has a listener been set for when animation finishes
            if (animateFinish != null)
                animateFinish.animationFinished (self);
        }
    }

    @Override
    public void stopAnimation()
    {
        // set the final position and let the animation know we are done
        setLocation(destX, destY);
        // Jumps straight to the destination and reports completion the same way a finished
        // animation does.
        animating = false;

        // has a listener been set for when animation finishes
        if(animateFinish != null)
            animateFinish.animationFinished(self);

        if (hint && (animation_listener != null))
        {
            hintFinished();
        }
    }

    public void setDestXY(int x, int y) {
        destX = x;
        destY = y;
    }

    private void setupDistance() {
        // Figure the Distance that we need to move for each position and the final destination.
        //
        int animMoves = NbrAnimMoves;

        // The result is always hintNbrAnimMoves. It must be positive; zero makes the float
        // division yield Infinity or NaN.
        if(NbrAnimMoves != hintNbrAnimMoves)
            animMoves = hintNbrAnimMoves;

        // DISTX and DISTY are always non-negative; performAnimation picks the direction by
        // comparing with the destination.
        if (x > destX) {
            DISTX = (float) (x - destX) / (float) animMoves;
        }
        else {
            DISTX = (float) (destX - x) / (float) animMoves;
        }
        if (y > destY) {
            DISTY  = (float) (y - destY) / (float) animMoves;
        }
        else {
            DISTY = (float) (destY - y) / (float) animMoves;
        }
        posx = x;
        posy = y;
    }

    private void animateToDest() {
        animating = true;

        setupDistance();
        Spider.animationManager.add( this );
    }

    private static final int MOVE_TIME = 250;
    private static final int HINT_MOVE_TIME = 575;
    public static final int FADE_TIME = 200;

    public void animateToDest(int destx, int desty)
    {
        animateToDest(destx, desty, MOVE_TIME);
    }

    public void animateToDest(int destx, int desty, int moveTime)
    {
        // if the card is already where is is suppose to be, just return.
        if(x == destx && y == desty)
        {
            return;
        }

        // we must handle API levels less than Android HONEYCOMB (or API Level 11) for older animations
        boolean okToUseNewAnimations = (Build.VERSION.SDK_INT >= 11);

        if(animating)
        {
            if(okToUseNewAnimations)
            {
                // cancel the current animation so we can start the new one
                if (animatorSet != null)
                    animatorSet.cancel();
            }
            else
            {
                // kill the current animation
                Spider.animationManager.remove(this);

                // put the card back where it belongs before we start a new animation
                setLocation(destX, destY);
            }
        }

        // set the new destination for the animation
        destX = destx;
        destY = desty;

        // do the animation stuff
        animating = true;

        if(okToUseNewAnimations)
        {
            // The "x" and "y" properties go to this class's int setX/setY. setX only records the
            // value and the view moves when setY calls setLocation, so every frame places both
            // coordinates through setY.
            ObjectAnimator alphaAnimatorX = ObjectAnimator.ofInt(this, "x", new int[]{x, destx});
            ObjectAnimator alphaAnimatorY = ObjectAnimator.ofInt(this, "y", new int[]{y, desty});

            // an alpha animation that keeps the card opaque; used as a short pause after a hint move
            ObjectAnimator alphaFader = ObjectAnimator.ofFloat(this, "alpha", new float[] { 1.0f });

            if(hint == true)
            {
                // Hint moves ignore moveTime.
                alphaAnimatorX.setDuration(HINT_MOVE_TIME);
                alphaAnimatorY.setDuration(HINT_MOVE_TIME);
            }
            else
            {
                alphaAnimatorX.setDuration(moveTime);
                alphaAnimatorY.setDuration(moveTime);
            }

            alphaFader.setDuration(WAIT_TIME);

            animatorSet = new AnimatorSet();

            if(hint)
                animatorSet.play(alphaAnimatorX ).with (alphaAnimatorY).before(alphaFader);
            else
                animatorSet.play(alphaAnimatorX ).with (alphaAnimatorY);

            animatorSet.addListener (new Animator.AnimatorListener () {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setLocation(destX, destY);

                    if(hint)
                    {
                        // now perform the fade animation to make the card disappear
                        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(self, "alpha", new float[] { 0f });
                        fadeAnimator.setDuration(FADE_TIME);
                        fadeAnimator.start();

                        // The hint listener fires now, not after the 200 ms fade ends.
                        hintFinished();
                    }
                    // has a listener been set for when animation finishes
                    if (animateFinish != null)
                        animateFinish.animationFinished (self);

                    // animating is cleared only after the hint and finish listeners run, so they
                    // still see it true.
                    animating = false;
                    animatorSet = null;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
            });

            animatorSet.start();
        }

        else
        {
            animateToDest();
        }
    }

    public void setX(int nx)
    {
        this.x = nx;
    }

    public void setY(int ny)
    {
        this.y = ny;

        // use the new set location to invalidate the view
        setLocation(x, y);
    }

    public void refreshCardSize(ImageManager imageManager)
    {
        w = imageManager.getCardW(Spider.landscape);
        h = imageManager.getCardH(Spider.landscape);

        // get the resource name for this card's face
        String cardFrontId = getCardName();

        // update the image manager cache of card images
        ImageManager.cardFront[(suit-1)*13 + rank-1] = ImageManager.bitmapFromName(cardFrontId, Spider.landscape);

        // get the bitmap that this front value is mapped to and set it
        setFront(ImageManager.cardFront[(suit-1)*13 + rank-1]);

        // get the back of the card to make sure it is right for the orientation
        setBack(imageManager.getCardBack(Spider.landscape));

        // make sure the front and back image is right for the current layout
        invalidate();
    }

    private String getCardName()
    {
        String cardFrontId = "";

        // less confusing way of looking at this
        int w = Spider.cardFacePortrait;

        if(MWView.isClassic)
        {
            switch(suit)
            {
                case Card.SPADES:
                {
                    if(w >= 104)
                        cardFrontId = "xs" + rank;
                    else
                        cardFrontId = "mc" + rank + "s";

                    break;
                }
                case Card.HEARTS:
                {
                    if(w >= 104)
                        cardFrontId = "xh" + rank;
                    else
                        cardFrontId = "mc" + rank + "h";

                    break;
                }
                case Card.CLUBS:
                {
                    if(w >= 104)
                        cardFrontId = "xc" + rank;
                    else
                        cardFrontId = "mc" + rank + "c";

                    break;
                }
                case Card.DIAMONDS:
                {
                    if(w >= 104)
                        cardFrontId = "xd" + rank;
                    else
                        cardFrontId = "mc" + rank + "d";

                    break;
                }
                default:
                    break;
            }
        }
        else if (MWView.isModern)
        {
            switch(suit)
            {
                case Card.SPADES:
                {
                    if(w >= 43)
                        cardFrontId = "mfs" + rank;
                    else
                        cardFrontId = "mfss" + rank;

                    break;
                }
                case Card.HEARTS:
                {
                    if(w >= 43)
                        cardFrontId = "mfh" + rank;
                    else
                        cardFrontId = "mfsh" + rank;

                    break;
                }
                case Card.CLUBS:
                {
                    if(w >= 43)
                        cardFrontId = "mfc" + rank;
                    else
                        cardFrontId = "mfsc" + rank;

                    break;
                }
                case Card.DIAMONDS:
                {
                    if(w >= 43)
                        cardFrontId = "mfd" + rank;
                    else
                        cardFrontId = "mfsd" + rank;

                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            switch(suit)
            {
                case Card.SPADES:
                {
                    if(w >= 104)
                        cardFrontId = "lss" + rank;
                    else if(w >= 43)
                        cardFrontId = "m" + rank + "s";
                    else
                        cardFrontId = "l" + rank + "s";

                    break;
                }
                case Card.HEARTS:
                {
                    if(w >= 104)
                        cardFrontId = "lsh" + rank;
                    else if(w >= 43)
                        cardFrontId = "m" + rank + "h";
                    else
                        cardFrontId = "l" + rank + "h";

                    break;
                }
                case Card.CLUBS:
                {
                    if(w >= 104)
                        cardFrontId = "lsc" + rank;
                    else if(w >= 43)
                        cardFrontId = "m" + rank + "c";
                    else
                        cardFrontId = "l" + rank + "c";

                    break;
                }
                case Card.DIAMONDS:
                {
                    if(w >= 104)
                        cardFrontId = "lsd" + rank;
                    else if(w >= 43)
                        cardFrontId = "m" + rank + "d";
                    else
                        cardFrontId = "l" + rank + "d";

                    break;
                }
                default:
                    break;
            }
        }

        // An unknown suit returns the empty string.
        return cardFrontId;
    }

    public void setAnimationListener(AnimationListener listener) {
        animation_listener = listener;
    }

    private void hintFinished() {
        if (animation_listener != null)
            animation_listener.animationFinished (this);
        // Cleared after the call so each listener set through setAnimationListener fires at most
        // once.
        animation_listener = null;
    }

    // Animation Code for card flipping
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // calcFlipValues, performFlipFrame
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void calcFlipValues() {
        // how big is the rect
        float widthScale = Math.abs(flippingTime - 0.5f) * 2;
        // grow to max if set greater than 1
        widthScale = Math.min(widthScale, 1);

        // set up the dest rect, scaled horizontally around the card's center
        float centerX = w * 0.5f;
        // This local destX hides the field of the same name; the move destination is left as it
        // is.
        float destX = centerX * widthScale;
        flippingDestRect = new Rect(
            Math.round(centerX - destX),
            0,
            Math.round(centerX + destX),
            h);
    }

    private void performFlipFrame() {
        if (flipping) {
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The redraw is queued and happens after this runnable, so once flipping turns
                    // false the last draw is the plain full-size bitmap.
                    invalidate();

                    long currTime = SystemClock.uptimeMillis();
                    // are we done triggering frames yet
                    if (currTime - flippingTimeStart >= FLIP_DURATION)
                        flipping = false;

                    flippingTime = (float) (currTime - flippingTimeStart) / (float) FLIP_DURATION;

                    calcFlipValues();

                    if (flipping)
                        performFlipFrame();
                }
            }, 15);
        }
    }

    public void shake()
    {
        // A card that is moving, already shaking, or under the manager's killswitch does not
        // shake.
        if(!animating && !shaking && !mwanimationmanager.isAnimating(this) && !mwanimationmanager.getKillswitch() )
        {
            animating = true;
            shaking = true;

            // Amplitude is ceil(w * scale): a 40-pixel card shakes 4 pixels and a 100-pixel card
            // shakes 8.
            double shakeScale = w < 43 ? 0.1 : 0.08;

            // make the shake animation for the view
            shake = MWViewPropertyAnimatorManager.makeSinShake(this, (int)Math.ceil(w * shakeScale), 2, SHAKE_DURATION, "shakeEnd").withEndAction(new Runnable()
            {
                final Card card = self;

                @Override
                public void run()
                {
                    animating = false;
                    shaking = false;
                    // Translation is reset to zero so only the layout position places the card.
                    if(!MWViewPropertyAnimatorManager.useFallback)
                    {
                        card.setTranslationX(0f);
                        card.setTranslationY(0f);
                    }

                    Spider.bringToolbarToFront();
                }
            });

            // start the card shake
            shake.start();
        }
    }

    public void cancelShake()
    {
        // make sure to cancel the card shake animation right away.
        if( shake != null &&
            shaking == true &&
            mwanimationmanager.getKillswitch() == false )
        {
            shake.end(true);
        }
    }

    public void curveToLocation(final MWView mwview, final int destX, final int destY, long duration)
    {
        final MWViewPropertyAnimatorManager animManager = MWViewPropertyAnimatorManager.getSharedInstance();
        curve = animManager.makeAnimation(this);

        // divide the points along the card location and destination
        final int midX = ((x + destX) / 2);
        final int x2 = ((x + midX) / 2);
        final int x3 = ((midX + destX) / 2);
        final int midY = ((y + destY) / 2);
        final int y2 = ((y + midY) / 2);
        final int y3 = ((midY + destY) / 2);

        switch(curveType)
        {
            case RANDOM_QUAD_BEZ:
            {
                // set the duration and use the quad curve through a random control point
                curve.setDuration(duration).alongQuadCurve(
                        new Point(x, y),
                        new Point(RandomUtil.randIntInRange(0, mwview.mw), RandomUtil.randIntInRange(0, mwview.mh)),
                        new Point(destX, destY));

                break;
            }
            case CUBIC_BEZ:
            {
                // set the duration and use the cubic curve
                curve.setDuration(duration).alongCubicCurve(
                        new Point(x, y),
                        new Point(x2, -destY),
                        new Point(x3, y),
                        new Point(destX, destY));

                break;
            }
            default:
            {
                curve.setDuration(duration).alongQuadCurve(
                        new Point(x, y),
                        new Point(midX, midY * 2),
                        new Point(destX, destY));

                break;
            }
        }

        final Card card = self;
        curve.withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                // make sure to stop the animation
                animating = false;
                curvingToLocation = false;

                // set the final location for the card
                card.setX(destX);
                card.setY(destY);

                if(!MWViewPropertyAnimatorManager.useFallback)
                {
                    card.setTranslationX(0f);
                    card.setTranslationY(0f);
                }

                card.bringToFront();

                // bring all view elements to the front
                Spider.bringToolbarToFront();

                // let the mwview know that the animation has finished
                mwview.animationFinished(card);
            }
        });

        // The flags are set before start and cleared in the end action above.
        curvingToLocation = true;
        this.animating = true;

        // let the mwviewpropertyanimationmanager take care of starting the animation
        curve.start();
    }
}
