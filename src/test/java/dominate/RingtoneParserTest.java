/*
 * Checks that RingtoneParser turns ringtone text, fetched over HTTP from a local server or given
 * as bytes, into a title and a MIDP tone sequence and rejects bad text, and that each bundled .dat
 * sound already has that tone-sequence shape. The server starts once for the class and stops after
 * all tests.
 */
package dominate;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RingtoneParserTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void serveTexts() throws Exception {
		// Binding port 0 on the loopback address lets the system pick a free port, which base then
		// reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("/tune.txt", "Tune:d=4,o=5,b=120:8c,e,8f#6,p,g.,2a");
		serve("/nameless.txt", ":d=4,o=5,b=120:c");
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void serve(String path, String text) {
		server.createContext(path, exchange -> {
			byte[] body = text.getBytes("US-ASCII");
			// Giving the body's exact length sends a fixed-length response rather than a chunked
			// one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void readsRingtoneTextFromUrl() throws Exception {
		RingtoneParser tune = new RingtoneParser(base + "/tune.txt");
		assertEquals("Tune", tune.getTitle());
		// tempo 120 / 4; then note and length: C5 eighth, E5 quarter, F#6 eighth, pause, dotted G5, A5 half
		assertArrayEquals(new byte[] {-2, 1, -3, 30, 72, 8, 76, 16, 90, 8, -1, 16, 79, 24, 81, 32}, tune.getMidiData());
		// The text before the first colon is empty here, so the title falls back to the last part
		// of the URL path.
		assertEquals("nameless.txt", new RingtoneParser(base + "/nameless.txt").getTitle());
	}

	@Test
	public void badTextOrTempoThrows() {
		assertThrows(Exception.class, () -> new RingtoneParser("not a ringtone".getBytes(), "x"));
		assertThrows(Exception.class, () -> new RingtoneParser("t:d=4,o=5,b=600:c".getBytes(), "x"));
	}

	@Test
	public void soundsAreToneSequences() throws Exception {
		for (String name : new String[] {"/title.dat", "/short.dat", "/long.dat", "/paint.dat"}) {
			InputStream in = RingtoneParser.class.getResourceAsStream(name);
			byte[] seq = new byte[in.available()];
			new DataInputStream(in).readFully(seq);
			// Each file opens with the version event (-2, 1) and the tempo event (-3), then a
			// positive tempo byte and pitch and duration pairs, where pitch -1 is a rest.
			assertArrayEquals(name, new byte[] {-2, 1, -3}, Arrays.copyOf(seq, 3));
			assertTrue(name, seq[3] > 0 && seq.length > 4 && seq.length % 2 == 0);
			for (int i = 4; i < seq.length; i += 2) {
				assertTrue(name, seq[i] >= -1 && seq[i + 1] > 0);
			}
		}
	}
}
