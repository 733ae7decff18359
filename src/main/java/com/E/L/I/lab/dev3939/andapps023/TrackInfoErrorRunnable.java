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
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
