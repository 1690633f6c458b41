/*
 * Stand-in for the tracker server, which can't be had here: a small working replacement that
 * serves the HTTP calls of ApiConnector and the WebSocket stream of WebSocketManager on one port,
 * under /NipoPersonalTracker. Every answer is worked out from a data file (accounts, groups,
 * trackers with their time-stamped points and notifications, sites, trace templates) and from
 * what the clients send. Start: TrackerServer PORT DATA_FILE [HOST].
 */
package trackerstub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class TrackerServer extends NanoWSD {

	static final String ROOT = "/NipoPersonalTracker";
	static final ObjectMapper JSON = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public record Point(long dateTime, double lat, double lng, double speed) {
	}

	public record Notification(String type, long dateTime, String place) {
	}

	public record Tracker(String id, String alias, String vBat, String signal, JsonNode config,
			List<Notification> notifications, List<Point> points) {
		public Tracker {
			notifications = notifications == null ? List.of() : notifications;
			points = points == null ? new ArrayList<>() : new ArrayList<>(points);
			points.sort((a, b) -> Long.compare(a.dateTime(), b.dateTime()));
		}
	}

	public record Account(String userName, String password, List<String> trackers) {
	}

	/** members: user name -> ids of the trackers that member shares with the group. */
	public record Group(String code, Map<String, List<String>> members) {
		public Group {
			members = members == null ? new LinkedHashMap<>() : new LinkedHashMap<>(members);
		}
	}

	/** pushIntervalSeconds: how often the stream sends each client its data. */
	public record Data(int pushIntervalSeconds, List<Account> accounts, List<Group> groups,
			List<Tracker> trackers, List<JsonNode> sites, List<JsonNode> traceTemplates) {
		public Data {
			pushIntervalSeconds = pushIntervalSeconds > 0 ? pushIntervalSeconds : 5;
			groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
			sites = sites == null ? List.of() : sites;
			traceTemplates = traceTemplates == null ? List.of() : traceTemplates;
		}
	}

	/** A login: a user's, or a guest's of one group (user is null then). */
	static final class Session {
		final String user;
		final String guestGroup;
		final Set<String> sentNotifications = new HashSet<>();

		Session(String user, String guestGroup) {
			this.user = user;
			this.guestGroup = guestGroup;
		}
	}

	final Data data;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, double[]> userLocations = new HashMap<>();
	private final List<Stream> streams = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "tracker-push");
		t.setDaemon(true);
		return t;
	});

	public TrackerServer(String host, int port, Data data) {
		super(host, port);
		this.data = data;
	}

	public static Data load(File file) throws IOException {
		return JSON.readValue(file, Data.class);
	}

	/** Starts serving and pushing; answers the port it listens on. */
	public int begin() throws IOException {
		start(0, true);
		pusher.scheduleAtFixedRate(() -> {
			for (Stream s : streams) {
				s.push();
			}
		}, data.pushIntervalSeconds(), data.pushIntervalSeconds(), TimeUnit.SECONDS);
		return getListeningPort();
	}

	@Override
	public void stop() {
		pusher.shutdownNow();
		super.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: TrackerServer PORT DATA_FILE [HOST]");
			System.exit(2);
		}
		String host = args.length > 2 ? args[2] : "127.0.0.1";
		TrackerServer server = new TrackerServer(host, Integer.parseInt(args[0]), load(new File(args[1])));
		System.out.println("tracker server on http://" + host + ":" + server.begin() + ROOT);
		Thread.currentThread().join();
	}

	// ---- HTTP

	@Override
	protected Response serveHttp(IHTTPSession http) {
		try {
			// parseBody puts the form body in place of the query: read the query first
			Map<String, String> p = new HashMap<>();
			http.getParameters().forEach((k, v) -> p.put(k, v.get(0)));
			if (http.getMethod() == Method.POST) {
				http.parseBody(new HashMap<>());
				http.getParameters().forEach((k, v) -> p.putIfAbsent(k, v.get(0)));
			}
			String path = http.getUri().startsWith(ROOT) ? http.getUri().substring(ROOT.length()) : "";
			if (path.equals("/Login")) {
				return login(p);
			}
			synchronized (this) {
				Session s = sessions.get(http.getCookies().read("JSESSIONID"));
				if (s == null) {
					return json(Response.Status.UNAUTHORIZED, "{\"result\":\"NOT_LOGGED_IN\"}");
				}
				String type = String.valueOf(p.get("type"));
				JsonNode in = p.containsKey("data") ? JSON.readTree(p.get("data")) : JSON.createObjectNode();
				Object out;
				switch (path + "?" + type) {
					case "/GroupsController?REGISTER_NEW_GROUP" -> out = createGroup(s, in);
					case "/GroupsController?JOIN_GROUP" -> out = joinGroup(s, in);
					case "/GroupsController?LEAVE_GROUP" -> out = leaveGroup(s, p.get("groupId"));
					case "/PoiController?LOAD_AVAILABLE_POIS_GRID" -> out = Map.of("data", data.sites());
					case "/AccountsController?LOAD_GPS_TRACE_PATTERNS_GRID" -> out = Map.of("data", data.traceTemplates());
					case "/ReportsController?LOAD_FLEET_UNIT_TRACE" -> out = trace(s, in);
					case "/ReportsController?LOAD_MARKED_PLACE_REPORT_GRID" -> out = SiteReport.events(this, s, in);
					default -> {
						return json(Response.Status.NOT_FOUND, "{\"result\":\"UNKNOWN_CALL\"}");
					}
				}
				return json(Response.Status.OK, JSON.writeValueAsString(out));
			}
		} catch (Exception e) {
			return json(Response.Status.BAD_REQUEST, "{\"result\":\"" + e.getClass().getSimpleName() + "\"}");
		}
	}

	private static Response json(Response.Status status, String body) {
		return NanoHTTPD.newFixedLengthResponse(status, "application/json", body);
	}

	private synchronized Response login(Map<String, String> p) {
		String sessionId = UUID.randomUUID().toString();
		Response r;
		if ("GUEST_LOGIN".equals(p.get("type"))) {
			Group g = group(p.get("groupId"));
			if (g == null) {
				return json(Response.Status.OK, "{\"result\":\"INVALID_GROUP_ID\"}");
			}
			sessions.put(sessionId, new Session(null, g.code()));
			r = json(Response.Status.OK, "{\"result\":\"OK\"}");
		} else {
			Account a = account(p.get("userName"));
			if (a == null || !a.password().equals(p.get("password"))) {
				return json(Response.Status.OK, "{\"result\":\"INVALID_USERNAME_PASSWORD\"}");
			}
			sessions.put(sessionId, new Session(a.userName(), null));
			ObjectNode o = JSON.createObjectNode().put("result", "ok");
			for (Group g : data.groups()) {
				if (g.members().containsKey(a.userName())) {
					o.put("groupId", g.code());
				}
			}
			r = json(Response.Status.OK, o.toString());
		}
		r.addHeader("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
		return r;
	}

	private Map<String, String> createGroup(Session s, JsonNode in) {
		String code;
		do {
			code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
		} while (group(code) != null);
		Group g = new Group(code, null);
		g.members().put(s.user, owned(s, in.path("sharedUnits")));
		data.groups().add(g);
		return Map.of("groupId", code);
	}

	private Map<String, Boolean> joinGroup(Session s, JsonNode in) {
		Group g = group(in.path("groupId").asText());
		if (g != null && s.user != null) {
			g.members().put(s.user, owned(s, in.path("sharedUnits")));
		}
		return Map.of("result", g != null && s.user != null);
	}

	private Map<String, Boolean> leaveGroup(Session s, String code) {
		Group g = group(code);
		return Map.of("result", g != null && g.members().remove(s.user) != null);
	}

	/** The ids asked for that the session's user owns. */
	private List<String> owned(Session s, JsonNode ids) {
		List<String> out = new ArrayList<>();
		Account a = account(s.user);
		for (JsonNode id : ids) {
			if (a != null && a.trackers().contains(id.asText())) {
				out.add(id.asText());
			}
		}
		return out;
	}

	private Map<String, List<ObjectNode>> trace(Session s, JsonNode in) {
		List<ObjectNode> items = new ArrayList<>();
		Tracker t = visibleTracker(s, in.path("fleetUnitId").asText());
		for (Point pt : t == null ? List.<Point>of() : inRange(t, in)) {
			ObjectNode o = JSON.createObjectNode().put("dateTime", pt.dateTime()).put("speed", pt.speed());
			o.putObject("latLng").put("lat", pt.lat()).put("lng", pt.lng());
			items.add(o);
		}
		return Map.of("dataArray", items);
	}

	static List<Point> inRange(Tracker t, JsonNode in) {
		long from = in.path("startDateTime").asLong(), to = in.path("endDateTime").asLong();
		List<Point> out = new ArrayList<>();
		for (Point p : t.points()) {
			if (p.dateTime() >= from && p.dateTime() <= to) {
				out.add(p);
			}
		}
		return out;
	}

	// ---- what a session may see

	Account account(String user) {
		for (Account a : data.accounts()) {
			if (a.userName().equals(user)) {
				return a;
			}
		}
		return null;
	}

	Group group(String code) {
		for (Group g : data.groups()) {
			if (g.code().equalsIgnoreCase(String.valueOf(code))) {
				return g;
			}
		}
		return null;
	}

	Tracker tracker(String id) {
		for (Tracker t : data.trackers()) {
			if (t.id().equals(id)) {
				return t;
			}
		}
		return null;
	}

	List<Group> groupsOf(Session s) {
		List<Group> out = new ArrayList<>();
		for (Group g : data.groups()) {
			if (g.members().containsKey(s.user) || g.code().equals(s.guestGroup)) {
				out.add(g);
			}
		}
		return out;
	}

	/** A tracker that the session's user owns, or that a member of one of its groups shares. */
	Tracker visibleTracker(Session s, String id) {
		Account a = account(s.user);
		boolean visible = a != null && a.trackers().contains(id);
		for (Group g : groupsOf(s)) {
			for (List<String> shared : g.members().values()) {
				visible |= shared.contains(id);
			}
		}
		return visible ? tracker(id) : null;
	}

	// ---- the stream

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new Stream(handshake);
	}

	/** One client's stream: its session's data now and then, its position in return. */
	final class Stream extends WebSocket {
		private final Session session;

		Stream(IHTTPSession handshake) {
			super(handshake);
			synchronized (TrackerServer.this) {
				session = sessions.get(handshake.getCookies().read("JSESSIONID"));
			}
		}

		@Override
		protected void onOpen() {
			if (session == null || !getHandshakeRequest().getUri().equals(ROOT + "/gps_data_stream")) {
				try {
					close(WebSocketFrame.CloseCode.PolicyViolation, "not logged in", false);
				} catch (IOException ignored) {
				}
				return;
			}
			streams.add(this);
			push();
		}

		void push() {
			try {
				String msg;
				synchronized (TrackerServer.this) {
					msg = JSON.writeValueAsString(pushedData(session));
				}
				send(msg);
			} catch (IOException e) {
				streams.remove(this);
			}
		}

		@Override
		protected void onMessage(WebSocketFrame frame) {
			try {
				JsonNode m = JSON.readTree(frame.getTextPayload());
				if ("USER_LOCATION".equals(m.path("type").asText()) && session.user != null) {
					synchronized (TrackerServer.this) {
						userLocations.put(session.user, new double[] {m.path("body").path("lat").asDouble(),
								m.path("body").path("lng").asDouble()});
					}
				}
			} catch (IOException ignored) {
			}
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			streams.remove(this);
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
			streams.remove(this);
		}
	}

	/** {"trackersDataResponse":{"fleetUnits":[own trackers],"groupData":[other members]}} */
	ObjectNode pushedData(Session s) {
		ObjectNode root = JSON.createObjectNode();
		ObjectNode resp = root.putObject("trackersDataResponse");
		ArrayNode units = resp.putArray("fleetUnits");
		Account a = account(s.user);
		for (String id : a == null ? List.<String>of() : a.trackers()) {
			Tracker t = tracker(id);
			if (t != null) {
				ObjectNode u = unit(t);
				ArrayNode notes = u.putArray("notifications");
				for (Notification n : t.notifications()) {
					if (s.sentNotifications.add(t.id() + "/" + n.type() + "/" + n.dateTime())) {
						ObjectNode o = notes.addObject().put("type", n.type()).put("gpsUnitId", t.id())
								.put("dateTime", n.dateTime());
						o.putObject("geoPlace").put("name", n.place());
					}
				}
				units.add(u);
			}
		}
		ArrayNode groupData = resp.putArray("groupData");
		for (Group g : groupsOf(s)) {
			for (Map.Entry<String, List<String>> member : g.members().entrySet()) {
				if (member.getKey().equals(s.user)) {
					continue;
				}
				ObjectNode gd = groupData.addObject().put("user", member.getKey());
				double[] loc = userLocations.get(member.getKey());
				if (loc != null) {
					gd.putObject("location").put("lat", loc[0]).put("lng", loc[1]);
				}
				ArrayNode shared = gd.putArray("units");
				for (String id : member.getValue()) {
					Tracker t = tracker(id);
					if (t != null) {
						shared.add(unit(t));
					}
				}
			}
		}
		return root;
	}

	/** A tracker at its newest point up to now. */
	private ObjectNode unit(Tracker t) {
		ObjectNode u = JSON.createObjectNode().put("id", t.id()).put("alias", t.alias())
				.put("vBat", t.vBat()).put("signal", t.signal());
		u.set("config", t.config());
		Point last = null;
		for (Point p : t.points()) {
			if (p.dateTime() <= System.currentTimeMillis()) {
				last = p;
			}
		}
		u.put("hasData", last != null);
		if (last != null) {
			Date d = new Date(last.dateTime());
			u.put("lat", last.lat()).put("lng", last.lng()).put("speed", last.speed())
					.put("date", new SimpleDateFormat("dd.MM.yyyy").format(d))
					.put("time", new SimpleDateFormat("HH:mm:ss").format(d));
		}
		return u;
	}

}
