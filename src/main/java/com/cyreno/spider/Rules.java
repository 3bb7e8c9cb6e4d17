/*
 * Builds the rules screen in code: a padded vertical layout with the rules text scrolling above a
 * Done button that closes the screen.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The rules screen that Preferences starts: the rules of Spider as this game plays them, and a
 * Done button.
 */
public class Rules extends Activity
{
	/**
	 * The text is held in code, unlike the Done label, which comes from string resources.
	 */
	private static final String RULES =
		"Spider is played with two decks (104 cards) of one, two, three or four suits.\n\n"
		+ "The deal: 54 cards go to the ten columns of the tableau, six to each of the first four "
		+ "and five to the others, and only the top card of each column is face up. The other 50 "
		+ "cards wait in the stock.\n\n"
		+ "The goal: build runs from King down to Ace in one suit. A complete run moves to a "
		+ "foundation; the game is won when all eight runs are there.\n\n"
		+ "Moving cards: a card can go onto a card one rank higher of any suit, and an empty column "
		+ "takes any card. Several cards move together only when they form a run in one suit, each "
		+ "card one rank lower than the one under it. When a face-down card is uncovered it turns "
		+ "face up.\n\n"
		+ "The stock: tapping it deals one card onto each column. Unless the unrestricted deal "
		+ "setting is on, every column must hold a card before a deal.\n\n"
		+ "Undo takes back moves. Unless the unrestricted undo setting is on, deals from the stock "
		+ "and completed runs cannot be undone.\n\n"
		+ "Scoring (when turned on): 10 points for each card turned face up and 130 for each "
		+ "completed run; undoing a move costs points. A won game adds a bonus for a short time "
		+ "and one for few moves.";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// 12dp in pixels, so a density of 1.5 gives 18 pixels on each side.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout( this );
		root.setOrientation( LinearLayout.VERTICAL );
		root.setPadding( pad, pad, pad, pad );

		TextView text = new TextView( this );
		text.setText( RULES );
		// The plain setTextSize call takes scaled pixels, so the text follows the user's font-size
		// setting.
		text.setTextSize( 16 );
		// A ScrollView takes a single child, so the text view is its only content.
		ScrollView scroll = new ScrollView( this );
		scroll.addView( text );
		// A height of 0 with weight 1 gives the scroll view all the height the button leaves. Done
		// stays on screen however long the text is.
		root.addView( scroll, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f ) );

		Button done = new Button( this );
		done.setText( R.string.done );
		done.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Ends this activity, which shows the screen below it in the back stack again.
				finish();
			}
		} );
		root.addView( done );

		setContentView( root );
	}
}
