/*
 * Stand-in for the app's radio-list server, which can't be had: a small HTTP server on this
 * machine's loopback that serves the files of its data folder (the list of radio lists, the lists,
 * logos, flags, playlists and a stream), answers the image search from its image folder, and keeps
 * the reports posted to it.
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RadioServer implements HttpHandler {

	/** The port the app's settings name (res/values: allRadioUrl, serverUrl, urls, imageSearchUrl). */
	public static final int PORT = 8642;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	/** How long a stream lasts when its listener stays: enough loops of its file for the players. */
	private static final int STREAM_BYTES = 4 << 20;

	/** The data folder, below the project's folder. */
	public static final File DATA = new File("stubs/radioserver/data");

	private static RadioServer running;
	private static File root = DATA;
	private static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server once for this process; later calls return the running one. */
	public static synchronized RadioServer start() throws IOException {
		if (running == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			running = new RadioServer();
			server.createContext("/", running);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		return running;
	}

	/** Serves the files of another data folder from now on. */
	public static void serve(File dataFolder) {
		root = dataFolder;
	}

	public static File dataFolder() {
		return root;
	}

	/** The reports received so far, each its form fields and the action it was posted to. */
	public static List<Map<String, String>> reports() {
		return reports;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0)
			serve(new File(args[0]));
		start();
		System.out.println("radio server on " + BASE + " serving " + root.getAbsolutePath());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/report/")) {
				Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				form.put("action", path.substring("/report/".length()));
				reports.add(form);
				send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ajax/services/search/images")) {
				send(exchange, 200, searchImages(parse(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(root, path);
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, new byte[0]);
				} else if (path.startsWith("/streams/") && path.endsWith(".mp3")) {
					stream(exchange, Files.readAllBytes(file.toPath()));
				} else {
					byte[] content = Files.readAllBytes(file.toPath());
					if (!path.endsWith(".png"))
						content = new String(content, StandardCharsets.UTF_8).replace("@BASE@", BASE).getBytes(StandardCharsets.UTF_8);
					send(exchange, 200, content);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** Image results whose file name holds the query, in the search's JSON form, a page at a time. */
	private String searchImages(Map<String, String> query) {
		String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
		int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
		int size = query.containsKey("rsz") ? Integer.parseInt(query.get("rsz")) : 8;
		String[] names = new File(root, "images").list();
		Arrays.sort(names);
		List<String> results = new ArrayList<String>();
		for (String name : names) {
			if (name.toLowerCase().contains(q))
				results.add(name);
		}
		StringBuilder json = new StringBuilder("{\"responseData\":{\"results\":[");
		for (int i = start; i < Math.min(results.size(), start + size); i++) {
			String url = BASE + "/images/" + results.get(i);
			json.append(i > start ? "," : "").append("{\"title\":\"").append(results.get(i))
					.append("\",\"tbUrl\":\"").append(url).append("\",\"url\":\"").append(url).append("\"}");
		}
		return json.append("]}}").toString();
	}

	/** A live stream: the file over and over, in small timed pieces, until the listener leaves. */
	private static void stream(HttpExchange exchange, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		try {
			for (int sent = 0; sent < STREAM_BYTES; sent += 4096) {
				int from = sent % content.length;
				out.write(content, from, Math.min(4096, content.length - from));
				out.flush();
				Thread.sleep(5);
			}
		} catch (IOException | InterruptedException e) {
			// the listener stopped
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
			exchange.getResponseBody().write(body);
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
