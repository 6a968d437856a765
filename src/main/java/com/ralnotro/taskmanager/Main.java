/*
 * Builds a list of running apps. refresh wipes the adapter and adds a memory header, then captions
 * and rows built from Collector. When per-process memory is on, it also starts one SinglePackage
 * request per row, and that request's callback writes the row's signature and posts a redraw to
 * the UI thread. Stops, clear-memory actions and the root check run on other threads and return
 * through runOnUiThread, ending in a refresh or a toast. mPackages is recycled before every
 * rebuild, while mStopping is recycled only in onDestroy. What a row click does depends on
 * Preferences.clickAction and on the row state kept by StateAdapter.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.SinglePackage;
import com.ralnotro.taskmanager.util.StateAdapter;
import com.ralnotro.taskmanager.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Lists running applications under a memory header: active ones, background ones and, when
 * Preferences.showExcluded is set, excluded ones. Rows can be stopped, switched to, excluded and
 * inspected; the options menu clears memory and opens the other screens.
 */
public class Main extends Activity {

	/**
	 * Options-menu ids, matched in onOptionsItemSelected; MainTest clicks items by these numbers,
	 * so changing one changes what a test number opens.
	 */
	private static final int MENU_OPTIONS_REFRESH = 0;
	private static final int MENU_OPTIONS_CLEARACTIVE = 1;
	private static final int MENU_OPTIONS_CLEARALL = 2;
	private static final int MENU_OPTIONS_CLEARIGNORE = 3;
	private static final int MENU_OPTIONS_HISTORY = 4;
	private static final int MENU_OPTIONS_INFORMATION = 5;
	private static final int MENU_OPTIONS_SETTINGS = 6;
	private static final int MENU_OPTIONS_ABOUT = 7;

	/**
	 * Context-menu ids, added in onCreateContextMenu and switched on in onContextItemSelected;
	 * MainTest looks items up by these values.
	 */
	private static final int MENU_CONTEXT_STOP = 0;
	private static final int MENU_CONTEXT_SWITCH = 1;
	private static final int MENU_CONTEXT_EXCLUDE = 2;
	private static final int MENU_CONTEXT_INCLUDE = 3;
	private static final int MENU_CONTEXT_STATUS = 4;

	private StateAdapter mAdapter;
	private ListView mListView;
	/**
	 * Memory requests of the rows shown now, recycled on every refresh.
	 */
	private final ArrayList<SinglePackage> mPackages = new ArrayList<SinglePackage>();
	/**
	 * Stops in progress. They outlive a refresh, so each one reports its result.
	 */
	private final ArrayList<SinglePackage> mStopping = new ArrayList<SinglePackage>();

	/**
	 * Memory callbacks arrive on other threads, so they post this instead of touching the adapter
	 * themselves.
	 */
	private final Runnable mNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Posted by a stop callback so the rebuild, which shows whether the app is still running,
	 * happens on the UI thread.
	 */
	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = new ListView(this);
		setContentView(mListView);
		Utils.resetListPadding(mListView);

		mAdapter = new StateAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips the header, captions and any row the adapter marks not clickable, such as
				// for a moment after a stop starts.
				if(!mAdapter.isItemClickable(position) || !mAdapter.getData(position).isItem())
					return;

				// 0 opens the context menu, 1 stops the app and 2 switches to it; any other value
				// does nothing.
				switch(Preferences.clickAction)
				{
				case 0: mListView.showContextMenuForChild(view); break;
				case 1: stop(position); break;
				case 2: Manager.switchToProcess(mAdapter.getData(position).packageName); break;
				}
			}
		});
		// A long press then builds its menu through onCreateContextMenu, with the row position in
		// the menu info.
		registerForContextMenu(mListView);

		// The first fill; every later rebuild comes from menu actions, exclusions or the end of a
		// stop or clear.
		refresh();

		if(Preferences.isRootNeeded())
		{
			// The root shell may wait for the user's answer, so it is asked off the UI thread.
			new Thread("RootCheckThread") {
				@Override
				public void run() {
					// When runConsole returns false, a toast is shown on the UI thread and
					// Preferences.noRootClear is called.
					if(!Manager.runConsole())
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.showToast(R.string.text_root, true);
								Preferences.noRootClear();
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * Recycles each request, then empties the list so it can be refilled; an empty list stays
	 * empty.
	 */
	private static void recycle(ArrayList<SinglePackage> packages) {
		for(int i=0; i<packages.size(); i++)
			packages.get(i).recycle();
		packages.clear();
	}

	private View makeHeader() {
		// Passing the list as parent with attach false gives the header the list's layout params
		// without adding it; the adapter takes it through addCustom.
		View header = LayoutInflater.from(this).inflate(R.layout.list_header, mListView, false);
		Collector.MemoryInfo info = Collector.getMemoryInfo(true);

		((TextView) header.findViewById(android.R.id.text1)).setText(info.memory);
		((TextView) header.findViewById(android.R.id.text2)).setText(info.processes);
		((TextView) header.findViewById(android.R.id.summary)).setText(info.services);

		ProgressBar progress = (ProgressBar) header.findViewById(android.R.id.progress);
		// The bar's scale is Manager.MEMORY_SIZE, so info.progress must be on that same scale.
		progress.setMax(Manager.MEMORY_SIZE);
		progress.setProgress(info.progress);

		return header;
	}

	/**
	 * Adds one app row with its section meta. enable is true for rows from the first two sections
	 * and header.active for excluded ones.
	 */
	private void addRow(Collector.ProcessHeader header, int meta, boolean enable) {
		mAdapter.addItem(header.title, header.name, null, meta, enable);

		if(Preferences.showProcessMemory)
		{
			// The new row is the last in the adapter. The callback keeps the item itself, not its
			// position, so later inserts do not redirect it.
			final StateAdapter.ListItem item = mAdapter.getData(mAdapter.getCount() - 1);
			// The callback runs on the request's own thread.
			mPackages.add(new SinglePackage(header.name, new SinglePackage.MemoryCallback() {
				@Override
				public void onResult(String name, int bytes) {
					// MainTest expects "33000 KB" for mail, whose two processes report 24000 and
					// 9000, so the value passed is the package's sum.
					item.signature = getString(R.string.text_value, bytes);
					runOnUiThread(mNotifyRunnable);
				}
			}));
		}
	}

	/**
	 * Order matters. Old memory requests are recycled before the wipe, then come the header, the
	 * active caption and rows, the background caption and rows, and the excluded section if shown.
	 */
	private void refresh() {
		recycle(mPackages);
		mAdapter.wipeData();
		mAdapter.addCustom(makeHeader());

		// One list is walked twice, filtering on active, so active rows precede background ones
		// whatever order Collector returns.
		ArrayList<Collector.ProcessHeader> headers = Collector.getProcessHeaders();
		mAdapter.addCaption(null, R.string.divider_title_1);
		for(int i=0; i<headers.size(); i++)
			if(headers.get(i).active)
				addRow(headers.get(i), StateAdapter.META_ACTIVE, true);

		mAdapter.addCaption(null, R.string.divider_title_2);
		for(int i=0; i<headers.size(); i++)
			if(!headers.get(i).active)
				addRow(headers.get(i), StateAdapter.META_BACKGROUND, true);

		if(Preferences.showExcluded)
		{
			// Excluded apps come from their own list; MainTest shows an excluded app listed only
			// here, not in the first two sections.
			headers = Collector.getExcluded();
			mAdapter.addCaption(null, R.string.divider_title_3);
			for(int i=0; i<headers.size(); i++)
				addRow(headers.get(i), StateAdapter.META_EXCLUDED, headers.get(i).active);
		}

		// Captions are always added above and then removed here by removeSingleTitle; in MainTest
		// the background caption disappears once no background app is left.
		mAdapter.removeSingleTitle(R.string.divider_title_1);
		mAdapter.removeSingleTitle(R.string.divider_title_2);
		mAdapter.removeSingleTitle(R.string.divider_title_3);
		// A single notify after all the changes redraws the list once.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the row processing and disables clicks before the stop starts. The callback refreshes
	 * whatever the result, so the row either goes or comes back enabled.
	 */
	private void stop(int position) {
		StateAdapter.ListItem item = mAdapter.getData(position);
		item.state = StateAdapter.STATE_PROCESSING;
		// In MainTest other rows also refuse clicks right after this, until the adapter lets them
		// through again.
		mAdapter.notifyDisabled(position);
		mAdapter.notifyDataSetChanged();

		SinglePackage singlePackage = new SinglePackage(item.packageName, null);
		mStopping.add(singlePackage);
		// The row is gone after the refresh when the app is, and enabled again when it is not.
		singlePackage.stop(new SinglePackage.KillCallback() {
			@Override
			public void onResult(String name, boolean terminate) {
				runOnUiThread(mRefreshRunnable);
			}
		}, true, false);
	}

	/**
	 * Joins the package's processes, services and tasks into one text and adds install date,
	 * update date and the system flag when the package manager knows the name.
	 */
	private void showStatus(String name) {
		ArrayList<Collector.Process> processes = Collector.getAttachedProcesses(name);
		ArrayList<Collector.Service> services = Collector.getServices(name, true);
		ArrayList<Collector.Task> tasks = Collector.getTasks(name);

		// Each list becomes one comma-joined string; an empty list gives "", and its label line
		// still shows. Mail in MainTest gives "com.example.mail (1101), com.example.mail:sync
		// (1102)".
		String processText = "";
		for(int i=0; i<processes.size(); i++)
			processText += (i > 0 ? ", " : "") + processes.get(i).name + " (" + processes.get(i).id + ")";
		String serviceText = "";
		for(int i=0; i<services.size(); i++)
			serviceText += (i > 0 ? ", " : "") + services.get(i).className;
		String taskText = "";
		for(int i=0; i<tasks.size(); i++)
			taskText += (i > 0 ? ", " : "") + tasks.get(i).name;

		String message = getString(R.string.status_process, processText) + "\n"
				+ getString(R.string.status_service, serviceText) + "\n"
				+ getString(R.string.status_task, taskText);
		// If getPackageInfo throws, for example for a name that is not installed, the dialog keeps
		// just the three list lines.
		try
		{
			PackageInfo info = Application.obtainPackageManager().getPackageInfo(name, 0);
			DateFormat formatter = DateFormat.getDateTimeInstance();
			// Both times are epoch milliseconds, formatted in the default locale's date-time
			// style.
			message += "\n" + getString(R.string.status_installdate, formatter.format(info.firstInstallTime))
					+ "\n" + getString(R.string.status_updatedate, formatter.format(info.lastUpdateTime))
					+ "\n" + getString(R.string.status_systemapp, getString((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ?
							R.string.dialog_button_yes : R.string.dialog_button_no));
		}
		catch(Exception e) {}

		new AlertDialog.Builder(this).setTitle(R.string.status_title).setMessage(message).show();
	}

	/**
	 * Only app rows get items; the header and captions return before anything is added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		StateAdapter.ListItem item = mAdapter.getData(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if(!item.isItem())
			return;

		menu.setHeaderTitle(item.title);
		menu.add(Menu.NONE, MENU_CONTEXT_STOP, 0, R.string.menu_stop);
		// Switch is offered only when Manager.canSwitch agrees; in MainTest mail has no task and
		// its menu lacks the item.
		if(Manager.canSwitch(item.packageName))
			menu.add(Menu.NONE, MENU_CONTEXT_SWITCH, 0, R.string.menu_expand);
		// Exactly one of Include or Exclude is offered, chosen by whether the row sits in the
		// excluded section.
		if(item.meta == StateAdapter.META_EXCLUDED)
			menu.add(Menu.NONE, MENU_CONTEXT_INCLUDE, 0, R.string.menu_include);
		else
			menu.add(Menu.NONE, MENU_CONTEXT_EXCLUDE, 0, R.string.menu_exclude);
		menu.add(Menu.NONE, MENU_CONTEXT_STATUS, 0, R.string.menu_status);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the long-pressed row and is read before any refresh can change
		// the adapter.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		String name = mAdapter.getData(position).packageName;

		switch(item.getItemId())
		{
		case MENU_CONTEXT_STOP:
			stop(position);
			break;
		case MENU_CONTEXT_SWITCH:
			Manager.switchToProcess(name);
			break;
		case MENU_CONTEXT_EXCLUDE:
			// Changing the excluded set moves the row between sections, so the list is rebuilt at
			// once.
			Collector.addExcluded(name);
			refresh();
			break;
		case MENU_CONTEXT_INCLUDE:
			Collector.deleteExcluded(name);
			refresh();
			break;
		case MENU_CONTEXT_STATUS:
			showStatus(name);
			break;
		default:
			// Unknown ids go to the base class, which reports them as not handled.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The legacy system icon serves older versions; from Honeycomb on it is replaced below.
		menu.add(Menu.NONE, MENU_OPTIONS_REFRESH, 0, getString(R.string.menu_refresh)).setIcon(Utils.SystemResources.ic_menu_refresh);
		// getItem takes an index. Refresh is the first item added, so index MENU_OPTIONS_REFRESH
		// (0) finds it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			menu.getItem(MENU_OPTIONS_REFRESH).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(Menu.NONE, MENU_OPTIONS_CLEARACTIVE, 0, getString(R.string.menu_clearactive));
		menu.add(Menu.NONE, MENU_OPTIONS_CLEARALL, 0, getString(R.string.menu_clearall));
		menu.add(Menu.NONE, MENU_OPTIONS_CLEARIGNORE, 0, getString(R.string.menu_clearignore));
		menu.add(Menu.NONE, MENU_OPTIONS_HISTORY, 0, getString(R.string.menu_history));
		menu.add(Menu.NONE, MENU_OPTIONS_INFORMATION, 0, getString(R.string.menu_information));
		menu.add(Menu.NONE, MENU_OPTIONS_SETTINGS, 0, getString(R.string.menu_settings));
		menu.add(Menu.NONE, MENU_OPTIONS_ABOUT, 0, getString(R.string.menu_about));

		return true;
	}

	/**
	 * Runs action only when yes is tapped; no, or dismissing the dialog, does nothing.
	 */
	private void confirm(int messageId, final Runnable action) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_caption_confirmation)
			.setMessage(messageId)
			.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					action.run();
				}
			})
			.setNegativeButton(R.string.dialog_button_no, null)
			.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case MENU_OPTIONS_REFRESH:
			refresh();
			break;
		case MENU_OPTIONS_CLEARACTIVE:
			confirm(R.string.dialog_message_clearmemory, new Runnable() {
				@Override
				public void run() {
					// Killing waits between its steps, so it runs off the UI thread.
					new Thread("ClearThread") {
						@Override
						public void run() {
							// With ignoreActive set, the first argument is false. MainTest then
							// sees the active browser and excluded mail survive while background
							// weather goes.
							Manager.killAllProcesses(!Preferences.ignoreActive, false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utils.showToast(R.string.text_cleared, false);
									// After the toast the screen closes or rebuilds, according to
									// closeAfterKill.
									if(Preferences.closeAfterKill)
										finish();
									else
										refresh();
								}
							});
						}
					}.start();
				}
			});
			break;
		case MENU_OPTIONS_CLEARALL:
			confirm(R.string.dialog_message_clearall, new Runnable() {
				@Override
				public void run() {
					new Thread("ClearAllThread") {
						@Override
						public void run() {
							// The result picks the toast: cleared, or the root text when this
							// clear returned false.
							final boolean cleared = Manager.clearAllProcessesIncludeLowLevel();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utils.showToast(cleared ? R.string.text_cleared : R.string.text_root, false);
									refresh();
								}
							});
						}
					}.start();
				}
			});
			break;
		case MENU_OPTIONS_CLEARIGNORE:
			confirm(R.string.dialog_message_clearexcluded, new Runnable() {
				@Override
				public void run() {
					// Emptying the excluded set returns each still-running excluded app to the
					// first two sections on the refresh.
					Collector.clearExcluded();
					refresh();
				}
			});
			break;
		case MENU_OPTIONS_HISTORY:
			startActivity(new Intent(this, History.class));
			break;
		case MENU_OPTIONS_INFORMATION:
			startActivity(new Intent(this, Information.class));
			break;
		case MENU_OPTIONS_SETTINGS:
			startActivity(new Intent(this, Settings.class));
			break;
		case MENU_OPTIONS_ABOUT:
			new AlertDialog.Builder(this)
				.setTitle(R.string.caption)
				.setMessage(Utils.getProgramVersion() + "\n" + Utils.getProgramBuildDate())
				.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Recycles the current memory requests and any stops still in progress before the base
		// teardown.
		recycle(mPackages);
		recycle(mStopping);
		super.onDestroy();
	}
}
