package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio456947ToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio456947 owner;

    Audio456947ToastRunnable(Audio456947 audio)
    {
        owner = audio;
    }
}
