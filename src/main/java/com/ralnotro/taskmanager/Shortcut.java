/*
 * Does one of two things depending on the launching intent. For a create-shortcut request it
 * returns a launcher shortcut that points back to this activity. Otherwise it asks for
 * confirmation and then kills all processes. The activity finishes on every path, whether the
 * dialog is confirmed, declined or cancelled.
 */
package com.ralnotro.taskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

public class Shortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction()))
		{
			// The shortcut targets this activity without the create action, so tapping it takes
			// the else branch and shows the dialog.
			Intent shortcutIntent = new Intent(this, Shortcut.class);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);					

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.text_clear));		            
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme));
			
			builder.setTitle(R.string.dialog_caption_confirmation);
			builder.setMessage(R.string.dialog_message_clearmemory);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// The first argument is the inverse of the ignoreActive preference and the
					// second is false; a toast reports the result before the activity closes.
					Manager.killAllProcesses(!Preferences.ignoreActive, false);
					Utils.showToast(R.string.text_cleared, false);
					
					finish();
				}
			});
			
			builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			// Dismissing with back or a touch outside also finishes, so the activity never stays
			// open behind a dismissed dialog.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			builder.show();			
		}
	}
}
