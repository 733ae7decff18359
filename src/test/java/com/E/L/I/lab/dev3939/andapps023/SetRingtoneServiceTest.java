/*
 * Calls SetRingtoneService.onHandleIntent directly, first for an asset that exists and then for
 * one that does not. It checks the broadcasts received and their order, that the notification
 * default points at the media uri, that the bytes written to that uri match the asset, and that
 * the ringtone default is left unset.
 */
package com.E.L.I.lab.dev3939.andapps023;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the service's action and extra names; the receiver strips it, so received
	 * holds the short actions.
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps023.SetRingtoneService.";

	@Test
	public void anAssetBecomesTheDefaultSoundOfTheGivenTypeAndAMissingOneIsAnError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter);
		// Robolectric's media provider gives the first sound this uri; a registered stream takes the
		// copy, because closing a real descriptor needs --add-opens java.base/java.io on Java 17.
		Uri sound = Uri.parse("content://media/external/audio/media/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(context.getContentResolver()).registerOutputStream(sound, copy);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		// rain.wav is in the asset folder and none.wav is not, so one RINGTONE_SET and then one
		// ERROR are expected, in that order.
		for (String uri : new String[] {"rain.wav", "none.wav"}) {
			service.onHandleIntent(new Intent(context, SetRingtoneService.class)
					.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Rain", null, AudioItem.TrackType.ASSET))
					.putExtra(P + "AUDIO_FOLDER", "Audio456947/playlist_449172_57219_456947")
					.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		}
		// Broadcasts sent with LocalBroadcastManager.sendBroadcast are delivered on the main
		// looper; idling it here runs the receiver before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), received);
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		try (InputStream asset = context.getAssets().open("Audio456947/playlist_449172_57219_456947/rain.wav")) {
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
		// Only the requested type changes: the ringtone default stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
