/*
 * Closes dialog 3 of the Audio616127 instance and shows a long toast saying track info could not
 * be fetched, using that instance as the Context.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio616127ToastRunnable implements Runnable {
    final Audio616127 audio616127;

    Audio616127ToastRunnable(Audio616127 audio616127) {
        this.audio616127 = audio616127;
    }

    @Override
    public final void run() {
        audio616127.removeDialog(3);
        Toast.makeText(audio616127, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
