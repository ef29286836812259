/*
 * Stand-in for the DSAR portal, run beside the program on this machine. It records each identifier
 * the program POSTs to /prrportal/rest/api/0/2/publish/cacheIdentifier (kept in memory and appended,
 * one body a line, to the record file) and answers {"status":"SUCCESS"}; any other path is the page
 * a user lands on, which echoes its query.
 *
 * Run: java stubs/portal/standin/DsarPortal.java <port> <record file>
 */

package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DsarPortal {

	private final List<String> received = new CopyOnWriteArrayList<String>();

	public List<String> getReceived() {
		return received;
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public HttpServer start(int port, File record) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/prrportal/rest/api/0/2/publish/cacheIdentifier", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(body);
			if (record != null) {
				Files.write(record.toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
			send(exchange, "application/json", "{\"status\":\"SUCCESS\"}");
		});
		server.createContext("/", exchange -> send(exchange, "text/plain",
				"DSAR portal " + exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery()));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		new DsarPortal().start(port, new File(args[1]));
		System.out.println("Stand-in DSAR portal listening on port " + port);
	}
}
