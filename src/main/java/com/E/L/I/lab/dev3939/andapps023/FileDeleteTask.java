/*
 * Runs File.delete on a background thread and passes the outcome to a Listener on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps023;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells its listener on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onDeleteFinished(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Absence counts as success: a path that never existed fails delete() but also fails
		// exists(), so the result is true.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleteFinished(success);
	}
}
