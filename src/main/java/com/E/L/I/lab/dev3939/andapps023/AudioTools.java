/*
 * Fetches a stream server's status page in the background and turns its comma-separated figures
 * into a StreamMetadata. doInBackground stores the stream's uri and, on any failure, an error code
 * in fields. onPostExecute reads both on the main thread, calling onError first when a code was
 * set and onResult in every case.
 */
package com.E.L.I.lab.dev3939.andapps023;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (SHOUTcast v1, http://host:port/7.html) of the live stream server behind the uri
 * given to execute. Ends with exactly one onResult, StreamMetadata.empty() on failure after onError.
 */
public class AudioTools extends TrackInfoTask<String, StreamMetadata> {

	public interface ResultCallback {
		void onResult(StreamMetadata metadata);

		/** The stream's uri and a code: -1 and -3 mean asking again is pointless, -2 that it may work later. */
		void onError(String url, int code);
	}

	// -1: the server answered with no status page (not HTTP 200); -3: the page did not parse.
	private static final int NO_STATUS_PAGE = -1;
	private static final int CONNECTION_FAILED = -2;
	private static final int UNPARSABLE_PAGE = -3;

	private final ResultCallback callback;
	private String uri;
	private int errorCode;

	public AudioTools(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		uri = params[0];
		StringBuilder page = new StringBuilder();
		try {
			// Resolving an absolute path against uri keeps its scheme, host and port and drops its
			// own path, so the page is always read from the server root whatever stream path uri
			// names.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// The server sends the stream itself instead of the page to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = NO_STATUS_PAGE;
					return StreamMetadata.empty();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = CONNECTION_FAILED;
			return StreamMetadata.empty();
		}
		// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
		String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Tags are stripped, and split's limit of 7 keeps any commas of the song title inside
		// fields[6]: a body of 3,1,9,100,4,128,Artist, Song gives the title "Artist, Song". Fewer
		// than seven fields, or a figure that is not an integer, ends in UNPARSABLE_PAGE.
		try {
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			errorCode = UNPARSABLE_PAGE;
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// errorCode stays 0 unless doInBackground hit a failure, so a successful read reaches
		// onResult alone.
		if (errorCode != 0) {
			callback.onError(uri, errorCode);
		}
		callback.onResult(metadata);
	}
}
