package com.garnerix.djpongpongremix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STUB: stands in for the app's own content server (remote tracks, playlists and the live radio
 * stream with its statistics), which can't be had. A small HTTP server on loopback; port from the
 * system property "content.port" (default 8089). Run it with {@link #main} or start()/stop().
 * <p>
 * URL layout ({host} is the request's Host header, e.g. localhost:8089):
 * <ul>
 * <li>GET /audio/{name}.wav (name of letters, digits, _): a 1 s tone, WAV 8 kHz 8-bit mono, tagged
 * with IART "Content Server", IPRD "Remote Tones".</li>
 * <li>GET /lists/playlist_0.m3u: an extended M3U list of /audio/list_track_1.wav and
 * /audio/list_track_2.wav ("#EXTINF:1,List Tone One" / "Two").</li>
 * <li>GET /lists/playlist_0.pls: a PLS list, File1 = /audio/list_track_3.wav (Title1 "List Tone
 * Three", Length1 = 1) and File2 = /live/stream (Title2 "Test Radio", Length2 = -1: a live stream).</li>
 * <li>GET /live/stream: the live stream, a WAV header then 30 s of tone (64 kbit/s).</li>
 * <li>GET /stats (as a Shoutcast 2 server's /stats?sid=1&amp;json=1; the query is ignored): the live
 * stream's statistics as one JSON object:
 * {"streamstatus":1,"currentlisteners":C,"uniquelisteners":U,"peaklisteners":P,"maxlisteners":100,
 * "bitrate":64,"servertitle":"DJ Pong Pong Test Radio"} where C = streams
 * open now, U = distinct client addresses that opened one, P = most open at once; streamstatus 1 =
 * online, bitrate in kbit/s. All numbers are JSON integers.</li>
 * </ul>
 * Anything else: 404.
 */
public class ContentServer
{
	static final String STATION_NAME = "DJ Pong Pong Test Radio";
	private static final int RATE = 8000;
	
	private final int port;
	private final Set<String> listenerAddresses = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;
	
	public ContentServer()
	{
		this(Integer.getInteger("content.port", 8089));
	}
	
	public ContentServer(final int $port)
	{
		port = $port;
	}
	
	public static void main(final String[] $args) throws IOException
	{
		new ContentServer().start();
		System.out.println("Content server on http://localhost:" + Integer.getInteger("content.port", 8089) + "/");
	}
	
	public synchronized void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}
	
	private void handle(final HttpExchange $exchange) throws IOException
	{
		final String path = $exchange.getRequestURI().getPath();
		final String host = "http://" + ($exchange.getRequestHeaders().containsKey("Host") ? $exchange.getRequestHeaders().getFirst("Host") : "localhost:" + port);
		try
		{
			if (path.matches("/audio/\\w+\\.wav"))
			{
				final String name = path.substring(7, path.length() - 4);
				send($exchange, "audio/wav", wav(RATE, tone(RATE, 440 + Math.abs(name.hashCode() % 440)), true));
			}
			else if (path.equals("/lists/playlist_0.m3u"))
			{
				send($exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,List Tone One\n" + host + "/audio/list_track_1.wav\n#EXTINF:1,List Tone Two\n" + host + "/audio/list_track_2.wav\n").getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/lists/playlist_0.pls"))
			{
				send($exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\nFile1=" + host + "/audio/list_track_3.wav\nTitle1=List Tone Three\nLength1=1\nFile2=" + host + "/live/stream\nTitle2=Test Radio\nLength2=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/live/stream"))
			{
				stream($exchange);
			}
			else if (path.equals("/stats"))
			{
				final String json;
				synchronized (this)
				{
					json = "{\"streamstatus\":1,\"currentlisteners\":" + listeners + ",\"uniquelisteners\":" + listenerAddresses.size() + ",\"peaklisteners\":" + peakListeners + ",\"maxlisteners\":100,\"bitrate\":64,\"servertitle\":\"" + STATION_NAME + "\"}";
				}
				send($exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				$exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
		}
		finally
		{
			$exchange.close();
		}
	}
	
	private static void send(final HttpExchange $exchange, final String $type, final byte[] $body) throws IOException
	{
		$exchange.getResponseHeaders().set("Content-Type", $type);
		$exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, $body.length);
		$exchange.getResponseBody().write($body);
	}
	
	/**
	 * Sends 30 s of tone as an open-ended WAV stream, one second at a time, counting the listener.
	 */
	private void stream(final HttpExchange $exchange) throws IOException
	{
		synchronized (this)
		{
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add($exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			$exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			$exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			final OutputStream out = $exchange.getResponseBody();
			final byte[] second = tone(RATE, 660);
			final byte[] header = wav(RATE, new byte[0], false);
			// An open-ended stream: RIFF and data sizes at their maximum.
			header[4] = header[5] = header[6] = header[7] = (byte)0xFF;
			header[header.length - 4] = header[header.length - 3] = header[header.length - 2] = header[header.length - 1] = (byte)0xFF;
			out.write(header);
			for (int i = 0; i < 30; i++)
			{
				out.write(second);
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (final InterruptedException | IOException e)
		{
			// The listener left, or the server stops.
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}
	
	/**
	 * @return one second of a sine tone, 8-bit unsigned samples.
	 */
	private static byte[] tone(final int $rate, final int $frequency)
	{
		final byte[] samples = new byte[$rate];
		for (int i = 0; i < samples.length; i++)
		{
			samples[i] = (byte)(128 + 90 * Math.sin(2 * Math.PI * $frequency * i / $rate));
		}
		return samples;
	}
	
	/**
	 * @return a mono 8-bit PCM WAV file of the samples, with INFO artist and album tags if tagged.
	 */
	private static byte[] wav(final int $rate, final byte[] $samples, final boolean $tagged)
	{
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write('W');
		body.write('A');
		body.write('V');
		body.write('E');
		chunk(body, "fmt ", new byte[] { 1, 0, 1, 0, (byte)$rate, (byte)($rate >> 8), 0, 0, (byte)$rate, (byte)($rate >> 8), 0, 0, 1, 0, 8, 0 });
		if ($tagged)
		{
			final ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.write('I');
			info.write('N');
			info.write('F');
			info.write('O');
			chunk(info, "IART", "Content Server\0".getBytes(StandardCharsets.UTF_8));
			chunk(info, "IPRD", "Remote Tones\0".getBytes(StandardCharsets.UTF_8));
			chunk(body, "LIST", info.toByteArray());
		}
		chunk(body, "data", $samples);
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		chunk(file, "RIFF", body.toByteArray());
		return file.toByteArray();
	}
	
	private static void chunk(final ByteArrayOutputStream $out, final String $tag, final byte[] $data)
	{
		$out.write($tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
		final int size = $data.length;
		$out.write(new byte[] { (byte)size, (byte)(size >> 8), (byte)(size >> 16), (byte)(size >> 24) }, 0, 4);
		$out.write($data, 0, size);
		if (size % 2 != 0)
		{
			$out.write(0);
		}
	}
}
