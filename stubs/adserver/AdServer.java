// Stand-in for the maker's ad server (opt.adserver.example, opt.tracker.example), which can't be
// had here: a small HTTP server on 127.0.0.1 port 80, and HTTPS on port 443 with the certificate
// that the build makes in target/adserver.p12, reached through stubs/hosts. It answers the rotation
// config, the ad view's params and ad markup, and every statistics URL, and keeps the requests it
// saw.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
	/** The house network 100, Applovin 206 and 999, which has no adapter. */
	public static final String CONFIG = "{\"extra\":{\"refreshRate\":30,\"adsFreeRate\":0,"
			+ "\"leadboltPush\":true,\"applovinPush\":true},\"networks\":[{\"id\":100,\"weight\":60},"
			+ "{\"id\":206,\"weight\":30},{\"id\":999,\"weight\":10}]}";
	public static final String AD = "<html><body><a href=\"http://opt.tracker.example/landing\">"
			+ "House ad</a><!-- {\"network\":\"zaldaren\"} --></body></html>";
	private static AdServer running;

	/** The config's answer; null answers 404. */
	public volatile String config = CONFIG;
	/** The ad markup's answer; null answers an empty body. */
	public volatile String ad = AD;
	public volatile int timeCycle = 30;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the server once, or hands back the running one with its answers reset. */
	public static synchronized AdServer start() throws IOException {
		if (running == null) {
			running = new AdServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", running::answer);
			// Each exchange on a thread of its own, so that one slow connection holds up no other.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
			secure.createContext("/", running::answer);
			secure.setExecutor(Executors.newCachedThreadPool());
			secure.start();
		}
		running.config = CONFIG;
		running.ad = AD;
		running.timeCycle = 30;
		running.requests.clear();
		return running;
	}

	/** TLS with the build's key, which the tests' JVM also takes as its trust store. */
	private static SSLContext tls() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
		String body = "OK";
		if (path.startsWith("/sdk/config/")) {
			body = config;
		} else if (path.startsWith("/ad2/ad.php")) {
			body = "{\"timeCycle\":" + timeCycle + "}";
		} else if (path.equals("/internal/")) {
			body = ad == null ? "" : ad;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
