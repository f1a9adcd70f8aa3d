/*
 * Stand-in for the booking server, which is not on these machines: a small HTTP server on
 * 127.0.0.1 with the two requests that the app makes. It checks the apikey and the basic-auth
 * credentials of its users, issues tokens on auth, and renders the ICS feed of a token's user
 * from that user's current bookings. Users and bookings come from a data file (bookings.txt);
 * tests can book (a null location leaves LOCATION out) and cancel.
 * Start: java stubs/se/talmevia/stubs/BookingServer.java stubs/bookings.txt [port]
 */
package se.talmevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookingServer {

	record Booking(String user, String uid, String summary, String location, Instant start, Instant end) {
	}

	private static final DateTimeFormatter ICS_UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

	private String apikey;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final List<Booking> bookings = new CopyOnWriteArrayList<>();
	private HttpServer server;

	public BookingServer(Path data) throws IOException {
		for (String line : Files.readAllLines(data)) {
			String[] f = line.split(";");
			if (f[0].equals("apikey")) {
				apikey = f[1];
			} else if (f[0].equals("user")) {
				passwords.put(f[1], f[2]);
			} else if (f[0].equals("booking")) {
				Instant start = LocalDate.now(ZoneOffset.UTC).plusDays(Long.parseLong(f[5])).atTime(LocalTime.parse(f[6])).toInstant(ZoneOffset.UTC);
				book(f[1], f[2], f[3], f[4], start, start.plusSeconds(60 * Long.parseLong(f[7])));
			}
		}
	}

	public void book(String user, String uid, String summary, String location, Instant start, Instant end) {
		bookings.add(new Booking(user, uid, summary, location, start, end));
	}

	public void cancel(String uid) {
		bookings.removeIf(b -> b.uid().equals(uid));
	}

	/**
	 * Listens on 127.0.0.1 at the port (0 for any free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		if (path.equals("/api/ver2/activitybookings.ics")) {
			String user = tokens.get(query.getOrDefault("authtoken", ""));
			if (user == null) {
				status = 401;
				body = "";
			} else {
				body = ics(user);
				exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
			}
		} else if (!query.getOrDefault("apikey", "").equals(apikey)) {
			status = 403;
			body = "{\"error\":\"unknown apikey\"}";
		} else if (path.equals("/api/ver2/auth")) {
			String user = authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				status = 401;
				body = "";
			} else {
				body = "{\"username\":\"" + user + "\"";
				if ("true".equals(query.get("createToken"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, user);
					body += ",\"token\":\"" + token + "\"";
				}
				body += "}";
			}
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * The user whose basic-auth credentials the header carries, or null when they are wrong.
	 */
	private String authenticated(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? credentials[0] : null;
	}

	private String ics(String user) {
		StringBuilder s = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//se.talmevia.stubs//BookingServer//EN\r\n");
		for (Booking b : bookings) {
			if (b.user().equals(user)) {
				s.append("BEGIN:VEVENT\r\nUID:").append(b.uid())
						.append("\r\nSUMMARY:").append(text(b.summary()))
						.append(b.location() == null ? "" : "\r\nLOCATION:" + text(b.location()))
						.append("\r\nDTSTART:").append(ICS_UTC.format(b.start()))
						.append("\r\nDTEND:").append(ICS_UTC.format(b.end()))
						.append("\r\nEND:VEVENT\r\n");
			}
		}
		return s.append("END:VCALENDAR\r\n").toString();
	}

	/**
	 * Escapes the characters that ICS text values reserve.
	 */
	private static String text(String value) {
		return value.replaceAll("([\\\\;,])", "\\\\$1");
	}

	public static void main(String[] args) throws IOException {
		int port = new BookingServer(Path.of(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Booking server stand-in on http://127.0.0.1:" + port);
	}
}
