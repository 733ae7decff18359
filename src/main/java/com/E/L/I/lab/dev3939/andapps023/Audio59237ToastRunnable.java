/*
 * Failure path of a track-info request on an Audio59237 screen: shows unable_to_get_track_info as
 * a long toast on that screen.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio59237ToastRunnable
implements Runnable
{
    final Audio59237 owner;

    Audio59237ToastRunnable(Audio59237 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
