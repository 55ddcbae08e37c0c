// Stand-in for the currency server, which can't be had here: plain JDK, on 127.0.0.1 port 80 (HTTP)
// and port 443 (HTTPS, for the update check). Start it with: java stubs/CurrencyServer.java [folder],
// the folder (stubs/ by default) holding
//   rates    lines "id value previous": the quotes, each status from comparing value with previous
//   sites    lines "base priority": the mirrors
//   version  the newest version code, for the update check, answered over HTTPS only
//   currency.example.p12  the HTTPS key and certificate (password "stand-in"), which the app's JVM
//            trusts through -Djavax.net.ssl.trustStore
// Files are read on each request. Quotes and sites are answered as RequestBuilder and Encryptor undo
// them: deflated, base64, "length|" prefix, NUL-padded, AES/ECB/PKCS5Padding, url-safe base64.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CurrencyServer {
	// the key that CurrencyDataProvider holds
	private static final String KEY = "YOURLONGSTRINGABCDEFGABCDEFG1234";

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs"));
		System.out.println("currency server stand-in on 127.0.0.1:80 and :443");
	}

	/** Starts the HTTP and the HTTPS server; stop both. */
	public static HttpServer[] start(File folder) throws Exception {
		HttpHandler handler = exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.startsWith("/api/3/currency_widget/v3/")) {
					answer(exchange, encode(quotes(lines(folder, "rates"))));
				} else if (path.startsWith("/api/3/site/v1/")) {
					answer(exchange, encode(sites(lines(folder, "sites"))));
				} else if (path.equals("/currency_widget.version") && exchange instanceof HttpsExchange) {
					answer(exchange, new String(Files.readAllBytes(new File(folder, "version").toPath()), StandardCharsets.UTF_8));
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", handler);
		server.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(folder, "currency.example.p12"))) {
			keys.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "stand-in".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", handler);
		secure.start();
		return new HttpServer[] { server, secure };
	}

	private static String[][] lines(File folder, String name) throws IOException {
		return Files.readAllLines(new File(folder, name).toPath()).stream().map(String::trim)
				.filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\\s+")).toArray(String[][]::new);
	}

	static String quotes(String[][] rates) {
		StringBuilder json = new StringBuilder("[");
		for (String[] r : rates) {
			int move = Double.compare(Double.parseDouble(r[1]), Double.parseDouble(r[2]));
			String status = move > 0 ? "UP" : move < 0 ? "DOWN" : "EVEN";
			json.append(json.length() > 1 ? "," : "").append("{\"Currency\":{\"id\":\"").append(r[0])
					.append("\",\"value\":\"").append(r[1]).append("\",\"status\":\"").append(status).append("\"}}");
		}
		return json.append("]").toString();
	}

	static String sites(String[][] sites) {
		StringBuilder json = new StringBuilder("[");
		for (String[] s : sites) {
			json.append(json.length() > 1 ? "," : "").append("{\"Site\":{\"base\":\"").append(s[0])
					.append("\",\"priority\":").append(s[1]).append("}}");
		}
		return json.append("]").toString();
	}

	static String encode(String text) throws Exception {
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		String plain = Base64.getEncoder().encodeToString(deflated.toByteArray());
		StringBuilder padded = new StringBuilder(plain.length() + "|" + plain);
		while (padded.length() % 16 != 0) {
			padded.append('\0');
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getUrlEncoder().encodeToString(cipher.doFinal(padded.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
