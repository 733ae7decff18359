/*
 * Closes dialog 3 on the owner and shows a long toast saying the track information could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio59318InfoErrorRunnable implements Runnable {
    final  Audio59318 owner;

    Audio59318InfoErrorRunnable(final Audio59318 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
