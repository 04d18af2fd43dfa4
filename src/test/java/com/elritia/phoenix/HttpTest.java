/*
 * Starts a loopback HTTP server on a free port for each test. The server records every request as
 * method, URI and body, and answers by echoing the method and body. It delays /slow by 800 ms and
 * answers /missing with a 404. Each test launches the app, sends requests through DCHttpManager
 * and waits until a request's status leaves 0. It then pumps the manager and compares the engine
 * callbacks captured in Engine.record.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import host.Engine;
import host.PhoenixStart;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	private static final int GET = DCHttpConnection.HttpMethod.METHOD_GET.ordinal();
	private HttpServer server;
	/**
	 * The server handler adds entries on its own thread while the test thread reads them, so the
	 * list must allow concurrent reads and writes.
	 */
	private final List<String> received = new CopyOnWriteArrayList<String>();

	@Before
	public void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes());
			String path = exchange.getRequestURI().getPath();
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			// The delay matters against the simulated clock: idling the main looper 5 s passes the
			// 5000 ms timeout while this thread still sleeps.
			if (path.equals("/slow"))
				sleep(800);
			// The echo fixes the lengths asserted below: a GET with no body answers "GET " (4
			// bytes), POST with "x=1" answers "POST x=1" (8), and /missing answers "missing" (7).
			byte[] out = (path.equals("/missing") ? "missing" : exchange.getRequestMethod() + " " + body).getBytes();
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Up to 5 s for requests holding these texts to reach the server. */
	private void await(String... texts)
	{
		// Texts are matched anywhere in the printed list, so one can span a request's method, URI
		// and body. When time runs out it returns quietly and leaves the failure to the caller's
		// assertions.
		for (int i = 0; i < 100; i++)
		{
			boolean all = true;
			for (String text : texts)
				all &= received.toString().contains(text);
			if (all)
				return;
			sleep(50);
		}
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static DCHttpManager started()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(1280, 720);
		Engine.reset();
		return DCCore.getInstance().getDCHttpManager();
	}

	private static int settle(DCHttpManager http, int id)
	{
		// The tests treat 0 as still running: an answered request reads 2, and one pumped,
		// cancelled or timed out reads -1.
		for (int i = 0; i < 100 && http.status(id) == 0; i++)
			sleep(50);
		return http.status(id);
	}

	/** The engine's pump once the connection has settled; the calls it made. */
	private static String pumped(DCHttpManager http, int id)
	{
		settle(http, id);
		http.pump();
		String calls = "";
		for (Engine.Call call : Engine.record)
			if (call.name.startsWith("DCHttpManager.nativeOn"))
				calls += call;
		Engine.reset();
		return calls;
	}

	@Test
	public void requestCompletesWithBody()
	{
		DCHttpManager http = started();
		// Connection ids count from 0 within one started app, so the callbacks below carry 0, 1, 2
		// and 3 in request order.
		int get = http.request(url("/a"), GET, null, null, 5000, true);
		assertEquals(2, settle(http, get));
		assertEquals("DCHttpManager.nativeOnConnectionComplete(0, GET , 4)", pumped(http, get));
		assertEquals(-1, http.status(get));
		int post = http.request(url("/b"), DCHttpConnection.HttpMethod.METHOD_POST.ordinal(), null, "x=1".getBytes(), 5000, true);
		assertEquals("DCHttpManager.nativeOnConnectionComplete(1, POST x=1, 8)", pumped(http, post));
		int missing = http.request(url("/missing"), GET, null, null, 5000, true);
		assertEquals("DCHttpManager.nativeOnConnectionComplete(2, missing, 7)", pumped(http, missing));
		// a request that finished in time stays finished however late the engine pumps it
		int done = http.request(url("/a"), GET, null, null, 5000, true);
		assertEquals(2, settle(http, done));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("DCHttpManager.nativeOnConnectionComplete(3, GET , 4)", pumped(http, done));
	}

	@Test
	public void failuresCancelAndTimeout() throws Exception
	{
		DCHttpManager http = started();
		// Binding a free port and closing it at once leaves nothing listening there, so the
		// request below is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		int refused = http.request("http://127.0.0.1:" + port + "/", GET, null, null, 5000, true);
		assertEquals("DCHttpManager.nativeOnConnectionFailed(0)", pumped(http, refused));
		// the header pattern is a hidden string left blank, so a request with headers fails
		int headers = http.request(url("/h"), GET, "X-A: b\r\n".getBytes(), null, 5000, true);
		assertEquals("DCHttpManager.nativeOnConnectionFailed(1)", pumped(http, headers));
		int late = http.request(url("/slow"), GET, null, null, 5000, true);
		assertEquals(0, http.status(late));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(-1, http.status(late));
		assertEquals("DCHttpManager.nativeOnConnectionFailed(2)", pumped(http, late));
		int cancelled = http.request(url("/a"), GET, null, null, 5000, true);
		http.cancel(cancelled);
		assertEquals(-1, http.status(cancelled));
		// Waiting for the server to see the cancelled GET, then 300 ms for its answer, shows that
		// the answer is dropped rather than just late.
		await("GET /a");
		sleep(300);
		assertEquals("", pumped(http, cancelled));
	}

	@Test
	public void errorReportQueuedUntilModulesThenPosted()
	{
		// These standard JVM properties route plain HTTP through the local server, so the report's
		// absolute target URI shows in the record.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		PhoenixStart.launch(null);
		DCCore.getInstance().sendErrorReport("boom", "trace");
		PhoenixStart.surface(1280, 720);
		sleep(300);
		// A report made before the surface exists is held, and nothing is sent even after the
		// surface is up; the first frame releases it.
		assertEquals(0, received.size());
		PhoenixStart.frames(1);
		DCCore.getInstance().sendErrorReport("second", "more");
		await("boom", "second");
		PhoenixStart.frames(3);
		sleep(300);
		String nl = System.lineSeparator();
		String all = received.toString();
		String boom = "POST http://reports.example/reportruntimeerror com.elritia.phoenix" + nl + "boom" + nl + "trace" + nl
			+ "App name: Phoenix(Phoenix)" + nl + "App version: 1.0" + nl + "Device name: ";
		assertTrue(all, all.contains(boom));
		// Equal first and last positions mean the held report was posted once, not again on the
		// later frames.
		assertEquals(all.indexOf(boom), all.lastIndexOf(boom));
		assertTrue(all.contains("com.elritia.phoenix" + nl + "second" + nl + "more" + nl));
		assertEquals("", pumped(DCCore.getInstance().getDCHttpManager(), 0));
	}
}
