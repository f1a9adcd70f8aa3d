/*
 * Tests JSONParser2 against a local HttpServer on a free loopback port. The server answers every
 * path with the current status and body fields and records the query and Authorization header it
 * received. Tests change those fields before each request(). After each test the server stops and
 * the session credentials in BaseActivity are cleared, so they don't carry over.
 */
package se.talmevia.api.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.talmevia.domain.Person;
import se.talmevia.stubs.BookingServer;
import se.talmevia.ui.BaseActivity;
import se.talmevia.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class JSONParser2Test {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private HttpServer server;
	private int status = 200;
	private String body = "";
	private String query;
	private String authorization;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			query = exchange.getRequestURI().getQuery();
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// -1 means no body, which suits the empty default. body.length() counts chars, which
			// equals the byte count only for ASCII bodies like these.
			exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		BaseActivity.setUsername(null);
		BaseActivity.setPassword(null);
	}

	private JSONParser2 request() {
		// The URL already has a query, so the apikey must be appended with &, as checked below.
		return new JSONParser2("http://127.0.0.1:" + server.getAddress().getPort() + "/x?a=1", context);
	}

	@Test
	public void authenticateWithStoredCredentials() throws Exception {
		BookingServer bookingServer = new BookingServer(Paths.get("stubs/bookings.txt"));
		int port = bookingServer.start(0);
		try {
			prefs.edit().putString("url", "http://127.0.0.1:" + port + "/").putString("username", "anna").putString("password", "secret").commit();
			assertNotNull(Person.authenticate(Utils.getUrl(context), context, true).getToken());
			prefs.edit().putString("password", "wrong").commit();
			// With the wrong password BookingServer answers 401, which must surface as
			// UnauthorizedException; reaching fail() means it did not.
			Person.authenticate(Utils.getUrl(context), context, true);
			fail();
		} catch (UnauthorizedException expected) {
		} finally {
			bookingServer.stop();
		}
	}

	@Test
	public void listGivesTheItemsOfAnArrayOnly() throws Exception {
		body = "[{\"token\":\"a\"},{\"token\":\"b\"}]";
		List<Person> persons = request().getList(Person.class);
		assertEquals(2, persons.size());
		assertEquals("b", persons.get(1).getToken());
		// A single object instead of an array gives an empty list, not an error.
		body = "{\"token\":\"a\"}";
		assertTrue(request().getList(Person.class).isEmpty());
	}

	@Test
	public void sendsApikeyAndStoredElseSessionCredentials() throws Exception {
		BaseActivity.setUsername("bob");
		BaseActivity.setPassword("pw");
		body = "{}";
		request().getObject(Person.class);
		assertEquals("a=1&apikey=demo-key", query);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()), authorization);
		// Once credentials are stored, they are sent instead of the session ones, which are still
		// set.
		prefs.edit().putString("username", "anna").putString("password", "secret").commit();
		request().getObject(Person.class);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes()), authorization);
	}

	@Test
	public void statusCodes() throws Exception {
		// With 204 there is no content: getObject gives null and getList gives an empty list.
		status = 204;
		assertNull(request().getObject(Person.class));
		assertTrue(request().getList(Person.class).isEmpty());
		// A 404 fails as NoConnectionToServerException, but not as its Unauthorized subclass.
		status = 404;
		try {
			request().getObject(Person.class);
			fail();
		} catch (NoConnectionToServerException e) {
			assertFalse(e instanceof UnauthorizedException);
		}
		status = 500;
		body = "{\"errorCode\":1007}";
		JSONParser2 parser = request();
		// getData is called before isOk(). On 500 it still gives a reader over the error body
		// while isOk() reports the failure, so callers can read the errorCode.
		JsonReader reader = parser.getData();
		assertFalse(parser.isOk());
		reader.beginObject();
		assertEquals("errorCode", reader.nextName());
		assertEquals(1007, reader.nextInt());
	}
}
