package net.ralrera.currencywidget;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

/** Runs the currency server's stand-in (stubs/CurrencyServer.java) on a copy of stubs/ that a test may edit. */
public class StandIn extends ExternalResource {
	private File folder;
	private HttpServer[] servers;

	@Override
	protected void before() throws Throwable {
		// Each test gets its own temporary folder, so write() never changes stubs/ and tests never
		// see each other's edits.
		folder = Files.createTempDirectory("stand-in").toFile();
		for (String name : new String[] { "rates", "sites", "version", "currency.example.p12" }) {
			Files.copy(Paths.get("stubs", name), new File(folder, name).toPath());
		}
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws Exception {
		// the stand-in lives in the unnamed package, so it is reached by name
		servers = (HttpServer[]) Class.forName("CurrencyServer").getMethod("start", File.class).invoke(null, folder);
	}

	/**
	 * Stopping again, or after a start that failed, does nothing more.
	 */
	public void stop() {
		if (servers != null) {
			for (HttpServer server : servers) {
				server.stop(0);
			}
		}
		servers = null;
	}

	public void write(String name, String text) throws Exception {
		// Replaces the whole file, as UTF-8.
		Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
	}
}
