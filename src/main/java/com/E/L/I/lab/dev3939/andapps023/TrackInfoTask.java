package com.E.L.I.lab.dev3939.andapps023;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info lookups. Each delivers its result from onPostExecute, which
 * AsyncTask skips after cancel, so a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
