/*
 * Stand-in for the app's own server (the baseurl string), which cannot be had here: a small HTTP
 * server on localhost, started in the same JVM by the tests and by the README's start command.
 * GET serves the files under stubs/server/data; a POST records what the app sends and answers
 * from it. What it recorded can be read back by a test.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
	
	public static final int PORT = 18080;
	/** The files served, by path. */
	public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public static final List<String> emails = new CopyOnWriteArrayList<>();
	/** The app id that each AppsBuilder id was registered with. */
	public static final Map<String, String> devices = new ConcurrentHashMap<>();
	/** "app id/AppsBuilder id" of each login. */
	public static final Set<String> logins = ConcurrentHashMap.newKeySet();
	private static HttpServer server;
	
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		Path data = Paths.get("stubs/server/data");
		try (Stream<Path> paths = Files.walk(data)) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
				files.put("/" + data.relativize(path).toString().replace('\\', '/'), Files.readAllBytes(path));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = files.get(path);
		if ("POST".equals(exchange.getRequestMethod())) {
			String answer = post(path.split("/"), form(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			body = answer == null ? null : answer.getBytes(UTF_8);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	/** path is "", the action and, for the app's own paths, the app id. */
	private static String post(String[] path, Map<String, String> form) throws IOException {
		String id = form.get("appsbuilderid");
		switch (path[1]) {
		case "mailinglist":
			emails.add(form.get("email"));
			return "{\"registered\":true}";
		case "device":
			devices.put(id, form.get("app_id"));
			return "{\"registered\":true}";
		case "login":
			Properties users = new Properties();
			byte[] stored = files.get("/users/" + path[2] + ".properties");
			if (stored != null)
				users.load(new ByteArrayInputStream(stored));
			String password = users.getProperty(form.get("username"));
			boolean right = password != null && password.equals(form.get("password"));
			if (right)
				logins.add(path[2] + "/" + id);
			return "{\"login\":" + right + "}";
		case "logout":
			return "{\"logout\":" + logins.remove(path[2] + "/" + id) + "}";
		case "facebook":
			return "{\"user_profile\":{\"app_id\":" + Integer.parseInt(path[2]) + ",\"id\":\"fb-" + form.get("token") + "\"}}";
		default:
			return null;
		}
	}
	
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
		}
		return form;
	}
}
