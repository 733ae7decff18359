/*
 * Closes dialog 3 on an Audio217857 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio217857 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }


    UnableToGetTrackInfoRunnable(Audio217857 audio)
    {
        outer = audio;
    }
}
