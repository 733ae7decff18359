/*
 * Closes dialog 3 on the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Audio58570 activity;

    TrackInfoErrorRunnable(Audio58570 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
