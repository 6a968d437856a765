/*
 * Shows the kill history as a list by reading rows from HistoryData through a CursorAdapter. Each
 * row shows cursor column 2 as its first line, and below it a label for the kill method with the
 * timestamp from column 1. The options menu can re-query the history or clear it and close the
 * screen. The cursor opened in onCreate is replaced on refresh and closed in onDestroy.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Utils;

import java.text.DateFormat;
import java.util.Locale;

public class History extends Activity {

	private static final int MENU_OPTIONS_REFRESH = 0;
	private static final int MENU_OPTIONS_CLEAR = 1;
	
	/**
	 * Created once when the class loads and shared by all rows, using medium date and time style
	 * in the default locale.
	 */
	private static final DateFormat FORMATTER = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
	private CursorAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = new ListView(this);			
		TextView emptyView = History.makeEmptyTextView(this);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
		
		setContentView(linearLayout);	
		Utils.resetListPadding(mListView);
		
		mLayoutInflater = LayoutInflater.from(this);
		// bindView reads columns by fixed index from this cursor: 1 as a time in milliseconds, 2
		// as the text for the first line and 3 as a kill method code.
		mAdapter = new CursorAdapter(this, HistoryData.getHistory()) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// newView only builds the row and tags it; the adapter calls bindView to fill both
				// new and recycled rows.
				ViewGroup root = (ViewGroup) mLayoutInflater.inflate(R.layout.list, parent, false);
	            				
	            // Remove icon
				root.findViewById(android.R.id.icon).setVisibility(View.GONE);
	            
	            // Cache views
	            ViewHolder holder = new ViewHolder(
	            		(TextView) root.findViewById(android.R.id.text1), 
	            		(TextView) root.findViewById(android.R.id.text2));            

	            // Storing the holder as the tag lets bindView skip findViewById on every bind.
	            root.setTag(holder);
	            
	            return root;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder holder = (ViewHolder) view.getTag();
	            holder.text1.setText(cursor.getString(2));
	            
	            String type;
	            // Maps the method code to a label. For example, METHOD_FORCE_STOP gives "FORCED -
	            // " followed by the formatted date, and any unknown code shows UNKNOWN.
	            switch(cursor.getInt(3))
	            {
	            case HistoryData.METHOD_KILL_BACKGROUND: type = "DEFAULT"; break;
	            case HistoryData.METHOD_CONSOLE_SIGTERM: type = "SIGTERM"; break;
	            case HistoryData.METHOD_FORCE_STOP: type = "FORCED"; break;
	            default: type = "UNKNOWN";
	            }
	            
	            holder.text2.setText(type + " - " + FORMATTER.format(cursor.getLong(1)));
			}        	
        };
        
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(makeEmptyTextView(this));
	}
	
	/**
	 * Builds a centred placeholder that fills its parent. Jelly Bean and later get 22sp light
	 * sans-serif, and older versions get 20sp in the default font. It is static and needs only a
	 * Context.
	 */
	public static TextView makeEmptyTextView(Context context) {
		TextView view = new TextView(context);
		view.setId(android.R.id.empty);		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);		
			view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));		
		}
		else
		{
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);			
		}
		
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setText(R.string.text_emptyhistory);
		
		return view;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Items are added in id order, so the ids also work as positions for getItem: refresh is
		 // at index 0 and clear at index 1.
		 menu.add(Menu.NONE, MENU_OPTIONS_REFRESH, 0, getString(R.string.menu_refresh)).setIcon(Utils.SystemResources.ic_menu_refresh);
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			 menu.getItem(MENU_OPTIONS_REFRESH).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 
		 menu.add(Menu.NONE, MENU_OPTIONS_CLEAR, 0, getString(R.string.menu_clearhistory)).setIcon(android.R.drawable.ic_menu_delete);
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			 menu.getItem(MENU_OPTIONS_CLEAR).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		      
		 return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId())
		{
		case MENU_OPTIONS_REFRESH:
			// changeCursor closes the previous cursor, so only the newest one stays open.
			mAdapter.changeCursor(HistoryData.getHistory());		
			break;
		case MENU_OPTIONS_CLEAR:
			// The history is cleared and the screen closes rather than showing a stale cursor.
			HistoryData.clearHistory();
			finish();
			break;
		// Falls through into default after finish, so the superclass still handles the item and
		// its result is returned.
		case android.R.id.home:
			finish();
		default: 
			ret = super.onOptionsItemSelected(item);
			break;
		}
	            
	    return ret;
		
	}
	
	@Override
	protected void onDestroy() {
		// Closes whichever cursor the adapter holds at the end, including one that refresh swapped
		// in.
		mAdapter.getCursor().close();
		super.onDestroy();
	}
	
	/**
	 * Holds the two text views of a row, looked up once in newView.
	 */
	private static class ViewHolder {
        public final TextView text1;
        public final TextView text2;
        
        public ViewHolder(TextView text1, TextView text2) {
        	this.text1 = text1;
            this.text2 = text2;
        }
    }
}
