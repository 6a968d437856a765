/*
 * Builds a help screen in code as a scrolling vertical column. Each pair of HELP_STRINGS entries
 * becomes a bold medium heading with a bullet, followed by an indented small body text. Side
 * padding follows the list padding from Utils and falls back to 8dp, and the action bar's up
 * button closes the screen.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.Utils;

public class Information extends Activity {
	
	/**
	 * Entries come in pairs, heading then body. The loop reads i and i+1, so the array length must
	 * stay even.
	 */
	private static final int[] HELP_STRINGS = new int[] {		
		R.string.help_info_1, R.string.help_info_1a,
		R.string.help_info_2, R.string.help_info_2a,
		R.string.help_info_3, R.string.help_info_3a,
		R.string.help_info_4, R.string.help_info_4a,
		R.string.help_info_5, R.string.help_info_5a,
		R.string.help_info_6, R.string.help_info_6a,
		R.string.help_info_7, R.string.help_info_7a,
	};

	private static final String BULLET = "\u25A0 ";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Converts dp to pixels; at density 2.0, for example, 8dp becomes 16 px.
		float density = getResources().getDisplayMetrics().density;
		
		LinearLayout rootContainer = new LinearLayout(this);
		int padding = Utils.getListPadding();
		// A value of zero or less means no list padding is known, so 8dp is used on both sides.
		if(padding <= 0)
			padding = (int) (8 * density);
		
		rootContainer.setPadding(padding, (int) (8 * density), padding, (int) (4 * density));
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		ScrollView scrollView = new ScrollView(this);		
		scrollView.addView(rootContainer);
		
		addContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Steps by two, one heading and one body per pass; seven pairs give fourteen text views.
		for(int i=0; i<HELP_STRINGS.length; i+=2)
		{
			TextView text = new TextView(this);
			text.setText(BULLET + getString(HELP_STRINGS[i]));
			text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			text.setTypeface(null, Typeface.BOLD);
			
			rootContainer.addView(text);
			
			text = new TextView(this);
			text.setText(getString(HELP_STRINGS[i+1]));
			text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setTextAppearance(this, android.R.style.TextAppearance_Small);
			text.setPadding((int) (16 * density), 0, (int) (12 * density), (int) (8 * density));
			
			rootContainer.addView(text);
		}		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
        case android.R.id.home:            	
            finish();
            break;
		}
        
        // The superclass still receives the item after finish, and its result is returned.
        return super.onOptionsItemSelected(item);
	}
}
