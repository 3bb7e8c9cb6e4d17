/*
 * A full-screen popup that counts a "+NXP" figure up from zero while an SFLXPEarnedPopup fills the
 * XP bar over the same 2 s. After 3 s it hides itself and runs the caller's completion action.
 */
package com.cyreno.sfl.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Shows the +NXP text rolling up.
 */
public class SFLXPTallyUpScreen extends SFLPopupView
{
	private TextView xpText;

	public SFLXPTallyUpScreen(@NonNull Context context)
	{
		super(context);

		setupViews();
	}

	protected void setupViews()
	{
		xpText = new TextView(context);
		// The text is fixed at 180 raw pixels, so it does not scale with screen density.
		xpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 180);
		xpText.setGravity(Gravity.CENTER);
		xpText.setTextColor(0xFFFFFFFF);
		xpText.setText("");
		addView(xpText);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged)
	{
		setAbsParams(xpText, 0, 0, rootWidth, rootHeight);
	}

	/**
	 * @param actionWhenDone: invoked after the screen has hidden itself
	 */
	public void show(@NonNull final Runnable actionWhenDone, final long startXp, final long endXp)
	{
		SFLPopupViewManager.instance().addPopupView(this);

		// The count covers only the XP gained. For startXp 100 and endXp 250 it rolls from +0XP to
		// +150XP, and the difference is truncated to int.
		ValueAnimator anim = ValueAnimator.ofInt(0, (int)(endXp - startXp));
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(@NonNull ValueAnimator animation) {
				xpText.setText(String.format("+%dXP", (int) animation.getAnimatedValue()));
			}
		});
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(2000);
		anim.start();

		// Show the XP bar filling up alongside the count
		SFLXPEarnedPopup xpBarPopup = new SFLXPEarnedPopup(context);
		// The bar popup hides itself on its own 3 s timer, which matches this screen's delay.
		xpBarPopup.show(startXp, endXp);

		// Hang around for a little bit before hiding
		Shared.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Hiding happens before the callback so the caller's next screen doesn't appear
				// under this one.
				hide();
				actionWhenDone.run();
			}
		}, 3000);
	}

	public void hide()
	{
		SFLPopupViewManager.instance().removePopupView(this);
	}
}
