package com.jalbeza;

import com.jalbeza.audio.DownloadTask;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A local HTTP server on 127.0.0.1 that answers for the download hosts the code names: it is made
 * the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the absolute URLs in the code reach it
 * unchanged. Paths in {@link #files} answer 200 with their bytes (206 with the rest for "Range: bytes=N-"
 * unless {@link #ranges} is off; without a length if {@link #chunked}), any other path 404.
 * HTTPS URLs reach the same files through the HTTPS proxy (https.proxyHost/https.proxyPort): it
 * answers CONNECT and tunnels to an HTTPS server whose certificate, made once by keytool for the
 * database host, the download client trusts. {@link #requested} lists each request as "scheme:path".
 */
public class TestServer implements AutoCloseable {
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<String> requested = new CopyOnWriteArrayList<>();
	public boolean ranges = true, chunked;
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;
	private static SSLContext ssl;

	public TestServer() throws Exception {
		HttpHandler handler = exchange -> {
			requested.add((exchange instanceof HttpsExchange ? "https:" : "http:") + exchange.getRequestURI().getPath());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = body != null && ranges && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			exchange.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? -1 : chunked ? 0 : body.length - from);
			if (body != null) try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
			exchange.close();
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		SSLContext context = sslContext();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		tls.createContext("/", handler);
		tls.start();
		tunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::acceptTunnels);
		accept.setDaemon(true);
		accept.start();
		DownloadTask.httpClient.setSslSocketFactory(context.getSocketFactory());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	/** A key and certificate for the database host, made once per build in target/ and loaded once per run; the same store is trusted. */
	static synchronized SSLContext sslContext() throws Exception {
		if (ssl != null) return ssl;
		File store = new File("target", "test-hosts.p12");
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "hosts",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.bible-files.example",
					"-ext", "SAN=dns:www.bible-files.example").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl = context;
	}

	/** Reads each CONNECT request's head, answers 200 and pipes the tunnel to the HTTPS server both ways. */
	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int seen = 0, c; seen < 4 && (c = in.read()) >= 0; ) {
					seen = c == (seen % 2 == 0 ? '\r' : '\n') ? seen + 1 : c == '\r' ? 1 : 0;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				Socket upstream = new Socket("127.0.0.1", tls.getAddress().getPort());
				pipe(in, upstream.getOutputStream(), client, upstream);
				pipe(upstream.getInputStream(), client.getOutputStream(), client, upstream);
			} catch (IOException e) {
				// the tunnel socket was closed
			}
		}
	}

	private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException ignored) {
			}
			try {
				a.close();
				b.close();
			} catch (IOException ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignored) {
		}
		DownloadTask.httpClient.setSslSocketFactory(null);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}
}
