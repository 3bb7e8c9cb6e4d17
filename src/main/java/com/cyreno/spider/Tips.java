/*
 * An activity that shows the tips layout with its reset button hidden; tipsDone closes it.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Tips extends Activity
{
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.tips );
		((Button)findViewById( R.id.tipsReset )).setVisibility( View.INVISIBLE );
	}

	public void tipsDone( View v ) {
		finish();
	}
}
