/*
 * Builds the settings screen in code from four categories. Each holds checkboxes that the
 * preference framework stores, or index choices that addChoice stores itself. Both paths end in
 * onPreferenceChange, which sets the Preferences field and then applies extra effects for the
 * notification, the sleep option and the two widget keys; other keys need only the field.
 */
package com.ralnotro.taskmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

/**
 * Sets the options that Preferences reads. Every key is also the name of its Preferences field,
 * so a change is stored and set on that field at once, since Preferences.load reads only once.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen is built without XML and set on the activity before categories are attached
		// to it.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		PreferenceCategory category = addCategory(screen, R.string.settings_category_general);
		addCheckBox(category, Preferences.KEY_CLOSE_AFTER_KILL, R.string.settings_preference_closeafterkill, R.string.settings_preference_closeafterkill_description, false);
		addCheckBox(category, Preferences.KEY_SHOW_FREE_MEMORY, R.string.settings_preference_showfreememory, R.string.settings_preference_showfreememory_description, false);
		addCheckBox(category, Preferences.KEY_FREE_BEFORE_SLEEP, R.string.settings_preference_freebeforesleep, R.string.settings_preference_freebeforesleep_description, false);
		addCheckBox(category, Preferences.KEY_IGNORE_ACTIVE, R.string.settings_preference_ignoreactive, R.string.settings_preference_ignoreactive_description, false);

		category = addCategory(screen, R.string.settings_category_processess);
		addCheckBox(category, Preferences.KEY_SHOW_PROCESS_MEMORY, R.string.settings_preference_showprocessmemory, R.string.settings_preference_showprocessmemory_description, false);
		// The label order matches Main's clickAction cases: 0 shows the context menu, 1 stops and
		// 2 switches.
		addChoice(category, Preferences.KEY_CLICK_ACTION, R.string.settings_preference_clickaction, R.string.settings_preference_clickaction_description,
				new CharSequence[] {getString(R.string.settings_preference_clickaction_text_0), getString(R.string.menu_stop), getString(R.string.menu_expand)});
		// showExcluded is the one checkbox that starts checked.
		addCheckBox(category, Preferences.KEY_SHOW_EXCLUDED, R.string.settings_preference_showexcluded, R.string.settings_preference_showexcluded_description, true);
		addCheckBox(category, Preferences.KEY_LOAD_ICONS, R.string.settings_preference_loadicons, R.string.settings_preference_loadicons_description, false);

		category = addCategory(screen, R.string.settings_category_superuser);
		addCheckBox(category, Preferences.KEY_USE_ROOT, R.string.settings_preference_useroot, R.string.settings_preference_useroot_description, false);
		addCheckBox(category, Preferences.KEY_STOP_SERVICES, R.string.settings_preference_stopservices, R.string.settings_preference_stopservices_description, false);
		addCheckBox(category, Preferences.KEY_FORCE_STOP, R.string.settings_preference_forcestop, R.string.settings_preference_forcestop_description, false);
		addCheckBox(category, Preferences.KEY_STOP_CLEAR, R.string.settings_preference_stopclear, R.string.settings_preference_stopclear_description, false);

		category = addCategory(screen, R.string.settings_category_appearance);
		addCheckBox(category, Preferences.KEY_SHOW_NOTIFICATION, R.string.settings_preference_shownotification, R.string.settings_preference_shownotification_description, false);
		// Eleven labels, "0" to "10", so the stored index equals the number shown.
		CharSequence[] levels = new CharSequence[11];
		for(int i=0; i<levels.length; i++)
			levels[i] = Integer.toString(i);
		addChoice(category, Preferences.KEY_APPWIDGET_TRANSPARENCY, R.string.settings_preference_appwidgettransparency, R.string.settings_preference_appwidgettransparency_description, levels);
		addChoice(category, Preferences.KEY_APPWIDGET_STYLE, R.string.settings_preference_appwidgetstyle, R.string.settings_preference_appwidgetstyle_description,
				new CharSequence[] {getString(R.string.settings_preference_appwidgetstyle_text_0), getString(R.string.settings_preference_appwidgetstyle_text_1)});
	}

	/**
	 * The category joins the screen before any preference goes into it, since a category gets its
	 * preference manager only when attached.
	 */
	private PreferenceCategory addCategory(PreferenceScreen screen, int titleId) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(titleId);
		screen.addPreference(category);
		return category;
	}

	/**
	 * The default is the one Preferences.load gives the key.
	 */
	private void addCheckBox(PreferenceCategory category, String key, int titleId, int summaryId, boolean defaultValue) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(titleId);
		preference.setSummary(summaryId);
		preference.setDefaultValue(defaultValue);
		// The listener runs before the framework stores the new value; returning false there keeps
		// the old one.
		preference.setOnPreferenceChangeListener(this);
		category.addPreference(preference);
	}

	/**
	 * Preferences.load reads these keys with getInt, so the chosen index is stored with putInt
	 * rather than as the string a ListPreference would write.
	 */
	private void addChoice(PreferenceCategory category, final String key, final int titleId, int summaryId, final CharSequence[] labels) {
		final Preference preference = new Preference(this);
		preference.setKey(key);
		preference.setTitle(titleId);
		preference.setSummary(summaryId);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference clicked) {
				// A key never stored reads as 0, so the first label is preselected.
				int current = getPreferenceManager().getSharedPreferences().getInt(key, 0);
				new AlertDialog.Builder(Settings.this)
					.setTitle(titleId)
					.setSingleChoiceItems(labels, current, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored as an int first, then passed on as an Integer that reflection
							// unboxes into the int field.
							getPreferenceManager().getSharedPreferences().edit().putInt(key, which).commit();
							onPreferenceChange(preference, which);
							// Choosing an item closes the dialog at once; there is no confirm
							// button.
							dialog.dismiss();
						}
					})
					.show();
				return true;
			}
		});
		category.addPreference(preference);
	}

	/**
	 * Writes newValue into the public static Preferences field named by the key. A missing field
	 * or a value of the wrong type throws, and it returns false.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		try
		{
			Preferences.class.getField(key).set(null, newValue);
		}
		catch(Exception e)
		{
			return false;
		}

		// Only these keys need more than the field. The notification is made or removed to match
		// the new value.
		if(Preferences.KEY_SHOW_NOTIFICATION.equals(key))
		{
			if(Preferences.showNotification)
				Utils.notificationMake(this);
			else
				Utils.notificationDestroy(this);
		}
		else if(Preferences.KEY_FREE_BEFORE_SLEEP.equals(key))
		{
			// The background service is started only when Background.isNeedService agrees.
			if(Background.isNeedService(this))
				startService(new Intent(this, Background.class));
		}
		else if(Preferences.KEY_APPWIDGET_STYLE.equals(key) || Preferences.KEY_APPWIDGET_TRANSPARENCY.equals(key))
		{
			// Either widget key is passed on to Background.notifyChange.
			Background.notifyChange(this);
		}
		return true;
	}
}
