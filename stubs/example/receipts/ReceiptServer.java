/* Stand-in of the game's receipt server (not rebuilt): plain HTTP on 127.0.0.1 for tests and runs. start() points the
   JVM's http.proxyHost/http.proxyPort at it, so the game's requests to receipts.example reach it. It answers OK to
   /gplay/receipt when app, order and receipt are given, and REFUSED to anything else. */
package example.receipts;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ReceiptServer {
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
			boolean ok = exchange.getRequestURI().getPath().equals("/gplay/receipt");
			for (String parameter : new String[] {"&app=", "&order=", "&receipt="})
				ok &= query.contains(parameter) && !query.contains(parameter + "&");
			byte[] body = (ok ? "OK" : "REFUSED").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}
}
