package com.jalbeza;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 that answers for the download hosts the code names: it is made
 * the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the absolute URLs in the code reach it
 * unchanged. Paths in {@link #files} answer 200 with their bytes (206 with the rest for "Range: bytes=N-"
 * unless {@link #ranges} is off; without a length if {@link #chunked}), any other path 404.
 */
public class TestServer implements AutoCloseable {
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public boolean ranges = true, chunked;
	private final HttpServer server;

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = body != null && ranges && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			exchange.sendResponseHeaders(body == null ? 404 : from > 0 ? 206 : 200, body == null ? -1 : chunked ? 0 : body.length - from);
			if (body != null) try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	public void close() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
