/*
 * Supplies the per-screen fixture. screens() picks the screens, @Before starts StationServer and
 * fixes the media length, start() launches the screen and keeps its controller and activity, and
 * @After finishes it before stopping the station. Every view helper reads activity, so start()
 * must come first, and every action ends in idle() so AppHost's pending work is done before the
 * next assertion.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests every screen that has joined the app runs: one line per screen in screens();
 * -Dscreen=AudioNNN runs one screen. A screen's facts come from its resources (AudioNNN_activity_title,
 * AudioNNN_track_*); it is started as the launcher starts it, with AppHost playing the host and
 * StationServer serving the remote tracks. The media player takes every track as one minute long.
 */
@Config(shadows = AppHost.class)
public abstract class ScreenTest {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String screen : new String[] {
				"Audio104193",
				"Audio58570",
				"Audio217857",
				"Audio456947",
				"Audio59237",
				"Audio59318",
				"Audio616127",
				"Audio616169",
		}) {
			// When the property is unset it defaults to the name itself, so every screen passes;
			// with -Dscreen=Audio59237 only that one is kept, and a name not in the array leaves
			// the list empty.
			if (screen.equals(System.getProperty("screen", screen))) {
				screens.add(new Object[] {screen});
			}
		}
		return screens;
	}

	@Parameter
	public String screen;
	final Application app = RuntimeEnvironment.getApplication();
	final Resources res = app.getResources();
	ActivityController<? extends Activity> controller;
	Activity activity;

	@Before
	public void startStation() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// The port is fixed by the playlists; another build on this machine may hold it for a while.
		for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(100)) {
			// Retries every 100 ms; once 120 s have passed the latest BindException fails the
			// test, and any other failure propagates at once.
			try {
				StationServer.start(StationServer.PORT);
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	/** The screen goes too: LocalBroadcastManager's instance outlives the test and would still feed it. */
	@After
	public void stopStation() {
		if (controller != null) {
			finish();
		}
		StationServer.stop();
	}

	/** The screen's resource of that type, e.g. ("string", "_activity_title"). */
	int id(String type, String suffix) {
		// getIdentifier gives 0 for a missing name, so a screen without the resource fails later
		// with Resources.NotFoundException.
		return res.getIdentifier(screen + suffix, type, app.getPackageName());
	}

	String[] tracks(String kind) {
		return res.getStringArray(id("array", "_track_" + kind));
	}

	boolean has(String trackType) {
		return Arrays.asList(tracks("types")).contains(trackType);
	}

	/** The titles the playlist shows in order: a podcast stands for the feed's episodes. */
	List<String> expectedRows() {
		// Titles line up with types by index; each podcast entry expands into file[1] of every
		// StationServer.FILES entry longer than five fields, e.g. types {asset, podcast} with two
		// such files gives titles[0] then both episode titles.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < tracks("types").length; i++) {
			if (tracks("types")[i].equals("podcast")) {
				for (String[] file : StationServer.FILES) {
					if (file.length > 5) {
						rows.add(file[1]);
					}
				}
			} else {
				rows.add(tracks("titles")[i]);
			}
		}
		return rows;
	}

	/** Starts the screen through its launcher entry in the manifest and lets it settle. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	Activity start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(intent, 0)) {
			// A class name ending in "." plus the screen name is taken; NEW_TASK is added, as a
			// start from outside an activity needs it.
			if (entry.activityInfo.name.endsWith("." + screen)) {
				intent.setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// setup() runs create, start, post-create and resume and makes the window visible
				// before idle() lets pending work settle.
				controller = Robolectric.buildActivity((Class) Class.forName(entry.activityInfo.name), intent).setup();
				idle();
				return activity = controller.get();
			}
		}
		throw new AssertionError(screen + " has no launcher entry");
	}

	void finish() {
		controller.pause().stop().destroy();
		idle();
	}

	static void idle() {
		// Fails the test with "still busy" when AppHost.idle() reports false.
		assertTrue("still busy", AppHost.idle());
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The list, laid out in full. */
	RecyclerView list() {
		// Exact 1000 x 5000 px specs make the RecyclerView create a child for every row that fits
		// in 5000 px; getChildAt(row) then matches adapter position row while the list stays at
		// its top.
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 5000);
		return list;
	}

	/** The rows' texts without the current track's marker. */
	List<String> rows() {
		List<String> rows = new ArrayList<>();
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Removes only a leading "▶ " or "❚❚ " marker, once per row.
			rows.add(((TextView) list.getChildAt(i)).getText().toString().replaceFirst("^(▶|❚❚) ", ""));
		}
		return rows;
	}

	AudioItem item(int row) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(row);
	}

	/** The first row of that kind, or -1. */
	int row(AudioItem.TrackType type) {
		// Counts adapter items, not laid-out children, so rows below the laid-out height are still
		// found; list() is laid out again on every pass.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			if (item(i).type == type) {
				return i;
			}
		}
		return -1;
	}

	void tap(int row) {
		list().getChildAt(row).performClick();
		idle();
	}

	/** Chooses the row's context menu item of that group; false when the menu has none. */
	boolean contextMenu(int row, int group) {
		// The menu is built fresh from the row's view, and the first item whose group id matches
		// is dispatched to the activity; null means the menu has no item of that group.
		MenuItem item = contextMenuItem(row, group);
		if (item != null) {
			activity.onContextItemSelected(item);
			idle();
		}
		return item != null;
	}

	MenuItem contextMenuItem(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The track info dialog of the row. Robolectric prepares a managed dialog only when it creates it. */
	Dialog trackInfo(int row) {
		// Removing managed dialog 2 first makes the next show create it again, so it is prepared
		// for this row rather than showing the previous row's content.
		activity.removeDialog(2);
		assertTrue(contextMenu(row, 6));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of the view, or null when it is hidden. */
	static String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	void assertToast(int stringId) {
		// Only the most recent toast counts; earlier ones are not checked.
		assertEquals(app.getString(stringId), ShadowToast.getTextOfLatestToast());
	}

	static AudioService service() {
		return AppHost.service(AudioService.class);
	}
}
