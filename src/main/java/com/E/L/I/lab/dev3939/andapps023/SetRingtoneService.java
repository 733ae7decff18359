/*
 * Handles each intent on the IntentService worker thread. It reads the track, the asset folder and
 * the sound type from extras, and opens the track from the app's assets or its URL. It then
 * creates a MediaStore audio row flagged for that type, streams the bytes into it and makes it the
 * default. Whatever the outcome, exactly one local broadcast named PREFIX plus the result follows.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track's audio
 * to external storage, registers the copy in MediaStore and sets it, then reports RINGTONE_SET or
 * ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The extra keys and the broadcast actions share this prefix, so a receiver filters on PREFIX
	 * + "RINGTONE_SET" or PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.";
	private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step up to and including setActualDefaultRingtoneUri succeeds.
		String result = "ERROR";
		// Any type other than notification or alarm, including an unknown value, goes to the
		// ringtones directory.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy keeps the last path segment of the source as its file name; e.g. a uri ending
		// in /chime.wav gives chime.wav.
		String name = Uri.parse(item.uri).getLastPathSegment();
		try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
				: new URL(item.uri).openStream()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one of these flags is true; for any other value
			// all three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 MediaStore makes the file in the shared directory itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			// The row is inserted before any bytes are written. From Android 10 the output stream
			// is opened from the returned Uri; before that, the row already points at the path the
			// copy then fills.
			Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(soundUri)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1; the output closes before the sound
				// is made the default.
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// I/O failures and runtime failures inside the try both end in the ERROR broadcast
			// below.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
