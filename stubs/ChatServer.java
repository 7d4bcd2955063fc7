// Stand-in for the chat server that the client talks to, which cannot be had here: a small working
// replacement, JDK only, listening on loopback. Users and rooms come from DATAFILE (see stubs/chat.txt);
// messages are kept in memory as they are sent. Start: java stubs/ChatServer.java PORT DATAFILE
// and point the client at it with -Drmc.server=http://localhost:PORT/rmc/
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {
	private static final Set<String> users = new HashSet<String>();
	// room id -> name, and room id -> members
	private static final Map<String, String> names = new LinkedHashMap<String, String>();
	private static final Map<String, Set<String>> members = new HashMap<String, Set<String>>();
	// room id ("" for the global feed) -> its messages
	private static final Map<String, List<String>> messages = new HashMap<String, List<String>>();
	// "user room" -> how many of the room's messages the user has read
	private static final Map<String, Integer> read = new HashMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			String[] f = line.trim().split(" ", 4);
			if (f[0].equals("user")) {
				users.add(f[1]);
			} else if (f[0].equals("room")) {
				members.put(f[1], Set.of(f[2].split(",")));
				names.put(f[1], f[3]);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/rmc/", exchange -> {
			Map<String, String> q = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				int eq = p.indexOf('=');
				if (!p.isEmpty()) {
					q.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String path = exchange.getRequestURI().getPath();
			byte[] body = answer(path.substring(path.lastIndexOf('/') + 1), q).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("chat server stand-in on http://localhost:" + args[0] + "/rmc/");
	}

	private static String answer(String page, Map<String, String> q) {
		String u = q.getOrDefault("u", "");
		String r = q.getOrDefault("r", "");
		List<String> room = messages.computeIfAbsent(r, k -> new ArrayList<String>());
		switch (page) {
		case "rooms.php":
			if (!users.contains(u)) {
				return "invalid user!";
			}
			List<String> lines = new ArrayList<String>();
			for (String id : names.keySet()) {
				if (members.get(id).contains(u)) {
					lines.add(id + " " + names.get(id));
				}
			}
			return lines(lines);
		case "msgs.php":
			if (!q.containsKey("u")) {
				List<String> feed = new ArrayList<String>(List.of(String.valueOf(room.size())));
				feed.addAll(room.subList(Math.min(Integer.parseInt(q.get("l")), room.size()), room.size()));
				return lines(feed);
			}
			int from = q.containsKey("l") ? 0 : read.getOrDefault(u + " " + r, 0);
			read.put(u + " " + r, room.size());
			return lines(room.subList(from, room.size()));
		case "unread.php":
			return String.valueOf(room.size() - read.getOrDefault(u + " " + r, 0));
		case "send.php":
			if (!users.contains(u) || !r.isEmpty() && !members.getOrDefault(r, Set.of()).contains(u)) {
				return "0";
			}
			room.add(u + ": " + q.getOrDefault("m", ""));
			return "1";
		default:
			return "unknown page";
		}
	}

	// one a line, each with its line end; an empty list is "\n"
	private static String lines(List<String> lines) {
		return lines.isEmpty() ? "\n" : String.join("\n", lines) + "\n";
	}
}
