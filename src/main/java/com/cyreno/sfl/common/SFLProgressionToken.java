/*
 * A progression token view that shows one to three randomly rotated and placed token icons, one
 * per rarity level, and carries an XP value for the player. A caller sets the rarity (directly or
 * through loadData) before initViews builds the icons, and the icons must exist before the first
 * layout. reveal floats the token and a "+N XP" label upward, fading them and then removing both
 * from the parent. collect credits the XP to the progression manager at most once. saveData and
 * loadData keep rarity, XP, the collected flag and the token's tableau and card position under a
 * caller-supplied key prefix.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * UI for the progression tokens that appear after clearing solitaire games
 */
@SuppressWarnings("unused")
public class SFLProgressionToken extends AbsoluteLayout
{
	private static final String TAG = "SFL.ProgressionToken";
	// Max rotation applied to token graphics (in both directions)
	private static final float ROTATION_RANGE_DEGREES = 15f;
	/**
	 * Shared by every token and loaded only on the first initViews call, so all icons reuse one
	 * drawable.
	 */
	private static Drawable tokenDrawable;
	private Context context;
	private Rarity rarity;
	private ImageView[] icons;
	private TextView collectText;
	private boolean collected;
	private int xp;
	private int lastWidth, lastHeight;
	private static final String RARITY_KEY = "rarity";
	private static final String XP_KEY = "xp";
	private static final String COLLECTED_KEY = "collected";

	// Index of the tableau pile this token is linked to (for returning it to pile when reloading)
	private int tableauIndex;
	// Index of the card this token is linked to within its tableau pile (for returning it to pile when reloading)
	private int cardIndex;
	private static final String TABLEAU_KEY = "tableau";
	private static final String CARD_KEY = "card";

	// Different rarity levels for the drops
	public enum Rarity
	{
		COMMON,
		UNCOMMON,
		RARE
	}

	// Instantiate as a view in Java
	public SFLProgressionToken(@NonNull Context context)
	{
		super(context);
		// A null rarity means initViews cannot run yet, because a switch on a null enum throws a
		// NullPointerException.
		rarity = null;

		this.context = context;
	}

	// Instantiate a view from XML
	public SFLProgressionToken(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		rarity = null;
		this.context = context;
	}

	// Construct views once rarity is determined
	public void initViews()
	{
		if (tokenDrawable == null)
		{
			// The landscape variant is requested regardless of the current orientation.
			tokenDrawable = SFLFancyPants.getDrawable("img_global_token_", false); // Assuming landscape
		}

		int numIcons = 0;
		// The icon count follows rarity: COMMON gives 1, UNCOMMON gives 2, and RARE or any other
		// value gives 3.
		switch (rarity)
		{
			case COMMON:
				numIcons = 1;
				break;
			case UNCOMMON:
				numIcons = 2;
				break;
			case RARE:
			default:
				numIcons = 3;
				break;
		}
		icons = new ImageView[numIcons];
		for(int i = 0; i < numIcons; i++)
		{
			icons[i] = new ImageView(context);
			icons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			icons[i].setImageDrawable(tokenDrawable);
			// Math.random() is in [0,1), so the angle falls in [-15, 15) degrees; for example,
			// 0.25 gives 0.25*30-15 = -7.5.
			icons[i].setRotation((float)Math.random() * ROTATION_RANGE_DEGREES * 2 - ROTATION_RANGE_DEGREES);
			addView(icons[i]);
		}

		// The label is not added here; reveal attaches it to this token's parent.
		collectText = new TextView(context);
		collectText.setTextColor(Color.BLUE);

		// This fills in the label with whatever XP was set before the views existed.
		updatedCollectText();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(changed)
		{
			int width = r-l;
			int height = b-t;

			// Icons are repositioned only when the size really changes, so redundant layout passes
			// don't shuffle them again.
			if(width != lastWidth || height != lastHeight)
			{
				lastWidth = width;
				lastHeight = height;

				// Positioning is currently random
				int iconSize = width/2;
				for(int i = 0; i < icons.length; i++)
				{
					int x = (int)(Math.random() * (width - iconSize));
					int y = (int)(Math.random() * (height - iconSize));
					icons[i].layout(x, y, x+iconSize, y+iconSize);
				}
			}
		}
	}

	public Rarity getRarity()
	{
		return rarity;
	}

	public int getXP()
	{
		return xp;
	}

	public boolean isCollected()
	{
		return collected;
	}

	public int getTableauIndex()
	{
		return tableauIndex;
	}
	public int getCardIndex()
	{
		return cardIndex;
	}
	public void setRarity(int i)
	{
		// The index is an ordinal: 0 is COMMON, 1 is UNCOMMON, 2 is RARE. Any other value throws
		// ArrayIndexOutOfBoundsException.
		rarity = Rarity.values()[i];
	}

	public void setXP(int xp)
	{
		this.xp = xp;
		updatedCollectText();
	}

	private void updatedCollectText()
	{
		if(collectText != null) collectText.setText(String.format("+%d XP", xp));
	}

	public void saveData(String keyPrefix)
	{
		// The rarity is stored as its ordinal, so a null rarity makes this throw. The keys are the
		// prefix plus a fixed suffix, such as prefix+"xp".
		SFLStorageManager.instance().putInt(keyPrefix + RARITY_KEY, rarity.ordinal())
				.putInt(keyPrefix + XP_KEY, xp)
				.putBoolean(keyPrefix + COLLECTED_KEY, collected)
				.putInt(keyPrefix + TABLEAU_KEY, tableauIndex)
				.putInt(keyPrefix + CARD_KEY, cardIndex);
	}

	public void loadData(String keyPrefix)
	{
		// A missing rarity entry becomes COMMON. Each other field falls back to its current
		// in-memory value.
		rarity = Rarity.values()[SFLStorageManager.instance().getInt(keyPrefix + RARITY_KEY, 0)];
		xp = SFLStorageManager.instance().getInt(keyPrefix + XP_KEY, xp);
		collected = SFLStorageManager.instance().getBoolean(keyPrefix + COLLECTED_KEY, collected);
		tableauIndex = SFLStorageManager.instance().getInt(keyPrefix + TABLEAU_KEY, tableauIndex);
		cardIndex = SFLStorageManager.instance().getInt(keyPrefix + CARD_KEY, cardIndex);
	}

	public void setCardLocation(int tableauIndex, int cardIndex)
	{
		this.tableauIndex = tableauIndex;
		this.cardIndex = cardIndex;
	}

	public void reveal()
	{
		// The parent is captured up front so the end-of-animation listeners can still remove the
		// views after this token has been detached.
		final ViewGroup parent = (ViewGroup)getParent();
		bringToFront();

		// The token rises twice its last laid-out height. For a height of 80 it moves up 160 px
		// over 2 s while fading out in 1 s.
		int yDelta = 2 * lastHeight;
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 0.0f).setDuration(1000);
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(this, "translationY", -yDelta).setDuration(2000);
		yAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(@NonNull ValueAnimator animation) {
				// bringToFront runs on every frame so the token and its label stay above siblings
				// added during the animation.
				bringToFront();
				collectText.bringToFront();
			}
		});
		AnimatorSet animSet = new AnimatorSet();

		animSet.playTogether(alphaAnim, yAnim);
		animSet.start();
		animSet.addListener(new Shared.AnimatorListenerAdaptor()
		{
			public void onAnimationEnd(Animator animation)
			{
				if(getParent() != null)
				{
					parent.removeView(SFLProgressionToken.this);
				}
			}
		});

		// The label size is a quarter of the token's height (20 px for a height of 80), and the
		// label starts at the token's top-left corner in the parent.
		collectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lastHeight * 0.25f);
		collectText.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, getLeft(), getTop()));
		parent.addView(collectText);
		// The label fades in and then out across the same 2 s rise.
		alphaAnim = ObjectAnimator.ofFloat(collectText, "alpha", 0.0f, 1.0f, 0.0f);
		yAnim = ObjectAnimator.ofFloat(collectText, "translationY", -yDelta);
		AnimatorSet animSet1 = new AnimatorSet();
		animSet1.playTogether(alphaAnim, yAnim);
		animSet1.setDuration(2000);
		animSet1.start();
		animSet1.addListener(new Shared.AnimatorListenerAdaptor()
		{
			public void onAnimationEnd(Animator animation)
			{
				if(collectText.getParent() != null)
				{
					parent.removeView(collectText);
				}
			}
		});
	}

	// Add XP to the player and mark the token as collected
	public void collect()
	{
		// The flag makes repeat calls harmless, so XP is added only once per token.
		if(!collected)
		{
			collected = true;

			SFLProgressionManager.instance().addExperience(xp);
		}
	}

	// Dump some info about the token to a string for debugging
	public String toString()
	{
		return String.format("SFLProgressionToken: rarity=%s, xp=%d, collected=%b, tableauIndex=%d, cardIndex=%d",
				rarity == null ? "" : rarity.toString(),xp,collected,tableauIndex,cardIndex);
	}
}
