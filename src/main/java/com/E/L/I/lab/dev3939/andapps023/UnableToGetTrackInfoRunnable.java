package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio217857 outer1;

    @Override
    public final void run()
    {
        outer1.removeDialog(3);

        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer1, R.string.unable_to_get_track_info, 1).show();

    }


    UnableToGetTrackInfoRunnable(Audio217857 audio)
    {
        outer1 = audio;
    }
}
