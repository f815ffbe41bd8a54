/*
 * Stand-in for the remote media server that the app's data names at http://localhost:8642/:
 * it serves the podcast feed and audio files from a folder (stubs/media) and a Shoutcast-style
 * live stream (/stream) with its v1 status page (/7.html), whose figures it counts from its own
 * stream connections. Runs on the JDK's built-in HTTP server; tests and the start command start it.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaServer
{
	public static final int PORT = 8642;
	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	static final String SONG_TITLE = "Mivorio Test Stream - Silence";
	static final long STREAM_CAP_MS = 10 * 60 * 1000;
	private static final Pattern RATE = Pattern.compile("(?:^|&)rate=(\\d+)");
	private static MediaServer shared;

	private final File root;
	private final int port;
	private int current;
	private int peak;
	private final Set<InetAddress> unique = new HashSet<InetAddress>();

	private MediaServer(File root, int port)
	{
		this.root = root;
		this.port = port;
	}

	public static synchronized MediaServer ensureStarted()
	{
		// Another test sandbox of this JVM may already serve the port: use that server. Another JVM
		// (an earlier test run that is ending) may hold it: wait for it to go away.
		for (int tries = 0; shared == null; tries++)
		{
			try
			{
				shared = start(PORT, findRoot());
			}
			catch (UncheckedIOException e)
			{
				if (Boolean.getBoolean("mediaserver.running"))
					shared = new MediaServer(null, PORT);
				else if (tries >= 240)
					throw e;
				else
					try { Thread.sleep(500); } catch (InterruptedException i) { throw e; }
			}
		}
		return shared;
	}

	private static File findRoot()
	{
		String prop = System.getProperty("mediaserver.root");
		if (prop != null)
			return new File(prop);
		for (String path : new String[] {"stubs/media", "../stubs/media"})
			if (new File(path).isDirectory())
				return new File(path);
		throw new IllegalStateException("stubs/media not found; set -Dmediaserver.root");
	}

	public static MediaServer start(int port, File root)
	{
		try
		{
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MediaServer");
				t.setDaemon(true);
				return t;
			});
			MediaServer media = new MediaServer(root, server.getAddress().getPort());
			server.createContext("/", media::serveFile);
			server.createContext("/stream", media::serveStream);
			server.createContext("/7.html", media::serveStatus);
			server.setExecutor(executor);
			server.start();
			System.setProperty("mediaserver.running", "true");
			return media;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public String url(String path)
	{
		return "http://localhost:" + port + "/" + path;
	}

	private void serveFile(HttpExchange ex) throws IOException
	{
		File file = new File(root, ex.getRequestURI().getPath());
		if (!file.isFile())
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		String query = ex.getRequestURI().getRawQuery();
		Matcher m = RATE.matcher(query == null ? "" : query);
		try (OutputStream out = ex.getResponseBody())
		{
			ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			if (!m.find())
			{
				out.write(data);
				return;
			}
			int chunk = Math.max(1, Integer.parseInt(m.group(1)) / 10);
			for (int off = 0; off < data.length; off += chunk)
			{
				out.write(data, off, Math.min(chunk, data.length - off));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (InterruptedException | IOException e)
		{
			// the client went away or the server stops
		}
	}

	static String contentType(String name)
	{
		String n = name.toLowerCase();
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".wav")) return "audio/x-wav";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml";
		if (n.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private void serveStream(HttpExchange ex) throws IOException
	{
		// one silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, all-zero side info
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// Answers with a plain HTTP 200 and no icy- headers, whereas a SHOUTCAST v1 server replies
		// with an ICY status line and icy- headers such as the station name and bitrate.
		ex.sendResponseHeaders(200, 0);
		synchronized (this)
		{
			current++;
			peak = Math.max(peak, current);
			unique.add(ex.getRemoteAddress().getAddress());
		}
		// The stream ends after STREAM_CAP_MS; a SHOUTCAST stream runs for as long as its source
		// is connected.
		long end = System.currentTimeMillis() + STREAM_CAP_MS;
		try (OutputStream out = ex.getResponseBody())
		{
			while (System.currentTimeMillis() < end)
			{
				for (int i = 0; i < 4; i++)
					out.write(frame);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (InterruptedException | IOException e)
		{
			// the listener went away or the server stops
		}
		finally
		{
			synchronized (this)
			{
				current--;
			}
		}
	}

	private void serveStatus(HttpExchange ex) throws IOException
	{
		String body;
		synchronized (this)
		{
			// The second figure, the stream status, is always 1 here, while SHOUTCAST reports 0
			// when no source is connected; unique counts every address that ever connected, not
			// only current listeners.
			body = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
					+ BITRATE + "," + SONG_TITLE + "</body></html>";
		}
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
	}
}
