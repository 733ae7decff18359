/*
 * Collects the launcher activities to show, then shows them one by one inside a single test,
 * catching each screen's failure so one broken screen never hides the rest. Unknown names and
 * failed screens add to one count that must be zero when all are done, and the station is stopped
 * in a finally block whatever happens. show() prints to standard output as it goes, so a failure's
 * stack trace follows the lines of its own screen.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command's runner (see the start script): with StationServer on port 8023, it starts each
 * screen named in -Dscreens (comma-separated; all MAIN/LAUNCHER activities of the manifest when
 * empty) as the launcher does, lets AppHost play the host until quiet, prints the screen's title,
 * list rows and now-playing text, writes target/SCREEN.png, and then backs out of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Splits on commas or whitespace; an unset property gives [""], and removing that empty
		// entry leaves an empty list, which means every screen. A leading separator, as in
		// ",Audio1", also leaves one empty entry, which is removed.
		List<String> named = new ArrayList<>(Arrays.asList(System.getProperty("screens", "").split("[,\\s]+")));
		named.remove("");
		boolean all = named.isEmpty();
		List<ComponentName> screens = new ArrayList<>();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			ComponentName screen = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			// remove() takes a matched name out of named, so whatever is left afterwards is
			// unknown; a name given twice leaves its second copy behind, and that copy is reported
			// as unknown.
			if (all || named.remove(screen.getShortClassName().substring(1))) {
				screens.add(screen);
			}
		}
		for (String unknown : named) {
			System.out.println(unknown + ": no such screen (no MAIN/LAUNCHER activity of that name in the manifest)");
		}
		// Unknown names count as failures.
		int failed = named.size();
		// Robolectric's media player decodes nothing: it takes every track as one minute long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// No retry here: a port that is already held fails the run at once.
		StationServer.start(StationServer.PORT);
		try {
			for (ComponentName screen : screens) {
				failed += show(screen) ? 0 : 1;
			}
		} finally {
			StationServer.stop();
		}
		assertEquals("screens that failed", 0, failed);
	}

	/** Starts the screen from its launcher intent, prints what it shows and draws it; false if it failed. */
	@SuppressWarnings("unchecked")
	private static boolean show(ComponentName screen) {
		String name = screen.getShortClassName().substring(1);
		System.out.println("== " + name);
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen.getClassName());
			Intent launch = Intent.makeMainActivity(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
			// A false result is only reported; the screen is still printed and drawn in whatever
			// state it reached.
			if (!AppHost.idle()) {
				System.out.println("(still busy after 10 s)");
			}
			Activity activity = controller.get();
			View decor = activity.getWindow().getDecorView();
			// Measuring and laying out the decor at its current size makes the list create its
			// children before they are read; with the xhdpi qualifiers, 360 x 640 dp corresponds
			// to 720 x 1280 px.
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
			CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
					? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
			System.out.println("title: " + title);
			RecyclerView list = activity.findViewById(R.id.recycler);
			// rows counts adapter items, which can exceed the laid-out children; the difference is
			// printed as the rows below.
			int rows = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
			System.out.println("rows: " + rows);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				System.out.println("  " + texts(list.getChildAt(i)));
			}
			if (list != null && list.getChildCount() < rows) {
				System.out.println("  (" + (rows - list.getChildCount()) + " more below)");
			}
			TextView playing = activity.findViewById(R.id.track_title);
			System.out.println("now playing: " + (playing == null ? "" : playing.getText()));
			Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// NATIVE graphics mode renders real pixels into the bitmap.
			decor.draw(new Canvas(picture));
			// A relative path: the target folder must exist in the working directory, otherwise
			// FileOutputStream throws and the screen counts as failed.
			File png = new File("target", name + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + png);
			controller.pause().stop().destroy();
			AppHost.idle();
			return true;
		} catch (Throwable e) {
			System.out.println("failed:");
			e.printStackTrace(System.out);
			return false;
		}
	}

	/** The texts of the visible TextViews in the view, joined with " | ". */
	private static String texts(View view) {
		// Hidden views and all their children give "", and empty texts are skipped, so a row with
		// visible TextViews "▶ Rain" and "1:00" prints "▶ Rain | 1:00" with no stray separators.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				all.append(all.length() == 0 ? "" : " | ").append(text);
			}
		}
		return all.toString();
	}
}
