/*
 * Tests the communication layer in four ways. CurrencyDataProvider chooses and rotates mirrors
 * against the server StandIn runs, and MirrorProvider ranks mirrors by priority. RequestBuilder is
 * checked against a local HttpServer for how it sends parameters and decodes the answer. Encryptor
 * round trips are checked in each mode. download() clears the provider's static builder and its
 * last-update time, so every call acts as the first download of a new process.
 */
package net.ralrera.framework.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.zip.DeflaterOutputStream;

import net.ralrera.currencywidget.CurrencyDataProvider;
import net.ralrera.currencywidget.StandIn;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The communication framework: mirrors (through CurrencyDataProvider and the stand-in), requests and encryption. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
	/**
	 * KEY is used by the request and round-trip tests; SERVER_KEY is given to the Encryptor that
	 * MirrorProvider uses.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private static final String SERVER_KEY = "YOURLONGSTRINGABCDEFGABCDEFG1234";
	/**
	 * The base URL whose host a chosen mirror replaces: a mirror result keeps the
	 * "/api/3/currency_widget/v3/" path.
	 */
	private static final String CURRENCY_URL = "http://s0.currency.example/api/3/currency_widget/v3/";

	@Rule
	public StandIn standIn = new StandIn();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** One download as a new process of the app makes it: CurrencyDataProvider keeps its request builder per process. */
	private CurrencyDataProvider download() {
		// Clearing the static builder makes the next provider build a new one, as a new process
		// would.
		ReflectionHelpers.setStaticField(CurrencyDataProvider.class, "builder", null);
		// Removing the last download time lets update(true) download even though an earlier test
		// step just did.
		prefs.edit().remove("mirrorLastCurrencyUpdate").commit();
		CurrencyDataProvider cdp = new CurrencyDataProvider(context);
		cdp.update(true);
		return cdp;
	}

	@Test
	public void dataProviderUsesAMirrorFromTheSecondRequestOn() throws Exception {
		// The first download stores no mirror; the next one uses one and stores s1 or s2 as
		// mirrorBaseUrl.
		assertEquals(1.085f, download().get("EUR/USD").getValue(), 0.00001f);
		assertNull(prefs.getString("mirrorBaseUrl", null));
		standIn.write("rates", "EUR/USD 1.2 1.1\n");
		assertEquals(1.2f, download().get("EUR/USD").getValue(), 0.00001f);
		assertTrue(prefs.getString("mirrorBaseUrl", "").matches("http://s[12]\\.currency\\.example"));
	}

	@Test
	public void mirrorIsPickedByPriorityAndKeptUntilFailuresRotateIt() throws Exception {
		// Each sites line is "url priority". With s2 at 1 and s1 at 0, s2 is chosen; after the
		// priorities are reversed, a new MirrorProvider keeps s2.
		standIn.write("sites", "http://s1.currency.example 0\nhttp://s2.currency.example 1\n");
		MirrorProvider first = new MirrorProvider(context, CURRENCY_URL, new Encryptor(SERVER_KEY, true, true));
		assertEquals("http://s2.currency.example/api/3/currency_widget/v3/", first.mirror());
		standIn.write("sites", "http://s1.currency.example 1\nhttp://s2.currency.example 0\n");
		assertEquals("http://s2.currency.example/api/3/currency_widget/v3/", new MirrorProvider(context, CURRENCY_URL, new Encryptor(SERVER_KEY, true, true)).mirror());

		// With the server down, two failed updates leave mirrorForceRotate unset and the third
		// sets it.
		prefs.edit().putInt("mirrorDelayRotateCount", 1).commit();
		download();
		standIn.stop();
		prefs.edit().remove("mirrorLastCurrencyUpdate").commit();
		for (int i = 0; i < 2; i++) {
			new CurrencyDataProvider(context).update(true);
			assertFalse(prefs.getBoolean("mirrorForceRotate", false));
		}
		new CurrencyDataProvider(context).update(true);
		assertTrue(prefs.getBoolean("mirrorForceRotate", false));
		standIn.start();
		// The next successful download rotates to s1 and clears the rotate flag.
		download();
		assertEquals("http://s1.currency.example", prefs.getString("mirrorBaseUrl", null));
		assertFalse(prefs.getBoolean("mirrorForceRotate", true));
	}

	@Test
	public void requestSendsItsParametersAndParsesTheEncryptedDeflatedAnswer() throws Exception {
		Encryptor encryptor = new Encryptor(KEY, true, true);
		// Builds the answer the way the server encodes one: deflated JSON, then Base64, then
		// encrypted.
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write("[\"quote\"]".getBytes("UTF-8"));
		}
		byte[] answer = encryptor.encrypt(Base64.encodeBase64String(deflated.toByteArray())).getBytes("UTF-8");
		String[] seen = new String[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records the raw path and the request body for the checks after the call.
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestURI().getRawPath();
			seen[1] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			RequestBuilder<String, Parsable<String>> builder = new RequestBuilder<String, Parsable<String>>(context,
					"http://localhost:" + server.getAddress().getPort() + "/api", true, true, encryptor);
			// The handler turns the decoded text into the result that execute() returns.
			builder.setHandler(data -> "parsed " + data);
			builder.addParam(new ExtendedNameValuePair("plain", "1"));
			builder.addParam(new ExtendedNameValuePair("secret", "get value", encryptor));
			builder.addParam(new ExtendedNameValuePair("form", "post value", encryptor, ExtendedNameValuePair.METHOD_POST));
			assertEquals("parsed [\"quote\"]", builder.execute());
		} finally {
			server.stop(0);
		}
		String[] parts = seen[0].split("/");
		// Path segments are "api", then "gzip:true", then each GET parameter as name:value in the
		// order added; the encrypted secret comes fifth.
		assertEquals("[, api, gzip:true, plain:1]", java.util.Arrays.asList(parts).subList(0, 4).toString());
		assertEquals("get value", new Encryptor(KEY, true, true).decrypt(parts[4].substring("secret:".length())));
		assertTrue(seen[1].startsWith("form="));
		// The POST parameter goes in the form body and is read back with the third flag false. The
		// path value is read with it true, the mode whose output has no + or /, as the last test
		// checks.
		assertEquals("post value", new Encryptor(KEY, true, false).decrypt(URLDecoder.decode(seen[1].substring(5), "UTF-8")));
	}

	@Test
	public void encryptorDecryptsWhatItEncryptedInEachMode() throws Exception {
		String text = "EUR/USD 1.0850, USD/JPY 150.25 and more than one block of text";
		Encryptor[] modes = { new Encryptor(KEY, true, false), new Encryptor(KEY, true, true), new Encryptor(KEY) };
		for (Encryptor encryptor : modes) {
			assertEquals(text, encryptor.decrypt(encryptor.encrypt(text)));
		}
		assertFalse(modes[1].encrypt(text).matches(".*[+/].*"));
	}
}
