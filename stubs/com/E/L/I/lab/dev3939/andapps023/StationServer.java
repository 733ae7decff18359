/*
 * Serves fixed paths over HTTP on the loopback address, with handle choosing the reply by request
 * path. Stream requests keep writing silence for as long as the server that accepted them is still
 * the current one. The listener counters they keep under the class lock feed the status line and
 * are reset by each start. Only stream() blocks, so every other reply is built in memory and sent
 * with its exact length.
 */
package com.E.L.I.lab.dev3939.andapps023;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station and podcast host that the shipped playlists point at
 * (http://localhost:8023/), which are not part of this app: a small HTTP server on this machine
 * for the tests and the start command. It serves the live stream (/stream: endless silence), its
 * SHOUTcast v1 status page (/7.html), the podcast's RSS 2.0 feed (/podcast/feed.xml) and the
 * audio files (/podcast/episodeN.wav, /files/NAME.wav): short silent WAVs with RIFF INFO tags.
 */
public final class StationServer {
	public static final int PORT = 8023;
	static final int RATE = 8000; // the stream and the files: 8 kHz 8-bit mono, 8000 bytes a second
	static final int BITRATE = 64;
	static final int MAX_LISTENERS = 32;
	static final String SONG_TITLE = "Morning Mix";
	/** Path, the tags title, artist, album and year, and for the feed's episodes a description. */
	static final String[][] FILES = {
			{"/podcast/episode1.wav", "Episode 1: Starting Out", "The Weekly Show", "The Weekly Show", "2023", "How the show began"},
			{"/podcast/episode2.wav", "Episode 2: On the Road", "The Weekly Show", "The Weekly Show", "2023", "A week of travels"},
			{"/podcast/episode3.wav", "Episode 3: Listeners Call In", "The Weekly Show", "The Weekly Show", "2024", "Your questions answered"},
			{"/files/interview.wav", "Interview", "Station Staff", "From the Archive", "2019"},
			{"/files/lecture.wav", "Lecture", "A. Lecturer", "Lectures", "2020"},
			{"/files/concert.wav", "Concert", "The House Band", "Live at the Station", "2021"},
			{"/files/archive.wav", "Archive", "Station Staff", "From the Archive", "2018"}};
	private static final String[] TAGS = {"INAM", "IART", "IPRD", "ICRD"};

	private static volatile HttpServer server;
	private static int listeners, peak;
	private static final Set<InetAddress> clients = new HashSet<>();

	/** Starts the server on the port (0: any free one) and returns the port it listens on. */
	public static synchronized int start(int port) throws IOException {
		stop();
		listeners = peak = 0;
		clients.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StationServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", StationServer::handle);
		server.start();
		return port();
	}

	public static synchronized int port() {
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/stream")) {
			stream(exchange);
		} else if (path.equals("/7.html")) {
			send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/podcast/feed.xml")) {
			send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
		} else {
			for (String[] file : FILES) {
				if (path.equals(file[0])) {
					send(exchange, 200, "audio/wav", wav(1, file[1], file[2], file[3], file[4]));
					return;
				}
			}
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	private static synchronized String status() {
		// The stream status field is always 1 here, whereas a SHOUTcast v1 server reports 0 while
		// no source feeds its stream. The unique count is every address that has opened /stream
		// since the last start.
		return listeners + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + "," + SONG_TITLE;
	}

	/** Counts the listener in and sends silence at the stream's rate until it goes or the server stops. */
	private static void stream(HttpExchange exchange) throws IOException {
		HttpServer own;
		synchronized (StationServer.class) {
			own = server;
			peak = Math.max(peak, ++listeners);
			clients.add(exchange.getRemoteAddress().getAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, 0);
		byte[] tenth = new byte[RATE / 10];
		Arrays.fill(tenth, (byte) 0x80);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wav(-1));
			while (own == server) {
				out.write(tenth);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// the listener went, or the server stopped
		} finally {
			synchronized (StationServer.class) {
				listeners -= own == server ? 1 : 0;
			}
		}
	}

	private static String feed() {
		String base = "http://localhost:" + port();
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>The Weekly Show</title><link>" + base + "/podcast/</link><description>Every episode of the weekly show</description>\n");
		for (String[] file : FILES) {
			if (file.length > 5) {
				rss.append("<item><title>" + file[1] + "</title><description>" + file[5] + "</description><enclosure url=\"" + base + file[0]
						+ "\" length=\"" + wav(1, file[1], file[2], file[3], file[4]).length + "\" type=\"audio/wav\"/></item>\n");
			}
		}
		return rss.append("</channel></rss>\n").toString();
	}

	/** A WAV with the tags (title, artist, album, year) in LIST/INFO and seconds of silence; -1: the stream's header. */
	static byte[] wav(int seconds, String... tags) {
		byte[] info = ascii("INFO");
		for (int i = 0; i < tags.length; i++) {
			info = cat(info, chunk(TAGS[i], (tags[i] + "\0").getBytes(StandardCharsets.UTF_8)));
		}
		byte[] fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 1)
				.putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8).array();
		byte[] silence = new byte[Math.max(0, RATE * seconds)];
		Arrays.fill(silence, (byte) 0x80);
		byte[] body = cat(ascii("WAVE"), chunk("fmt ", fmt), tags.length > 0 ? chunk("LIST", info) : new byte[0],
				seconds < 0 ? cat(ascii("data"), le(-1)) : chunk("data", silence));
		return cat(ascii("RIFF"), le(seconds < 0 ? -1 : body.length), body);
	}

	private static byte[] chunk(String id, byte[] data) {
		return cat(ascii(id), le(data.length), data, new byte[data.length % 2]);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] le(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
