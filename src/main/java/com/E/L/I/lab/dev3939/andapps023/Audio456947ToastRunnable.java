/*
 * Removes the owner's dialog 3 and shows a long toast saying track information could not be
 * obtained.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio456947ToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio456947 owner;

    Audio456947ToastRunnable(Audio456947 audio)
    {
        owner = audio;
    }
}
