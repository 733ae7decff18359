/*
 * Failure path of a track-info request on an Audio616169 screen: shows unable_to_get_track_info as
 * a long toast on that screen.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.widget.Toast;

final class Audio616169ToastRunnable implements Runnable { final Audio616169 outer;

  Audio616169ToastRunnable(Audio616169 audio616169) {
    outer = audio616169;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden
    // behind it.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
