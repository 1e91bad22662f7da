/*
 * Stands in for the app's backend server (Config.apiUrl), which can't be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver answering the requests of the api/ classes. Content comes from data.json beside this
 * file (media from files/, served with absolute URLs built from the request's own host); users, sessions
 * (cookie "session"), uploaded answers, applied missions, chosen categories and issues are kept in memory from
 * what was posted. A request without a session acts for one anonymous user.
 * Start from the project's root: java -cp <jackson-core-asl and jackson-mapper-asl 1.9.13 jars>
 *   stubs/com/meldenor/server/BackendServer.java <port>, or BackendServer.start(port) in-process (0: any free port).
 */
package com.meldenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class BackendServer implements HttpHandler {
	static final String DIR = "stubs/com/meldenor/server/";

	/** What the server keeps for one user (or the anonymous one). */
	public static class UserState {
		public final ObjectNode profile;
		/** topic id -> question id -> progress entry as @sync returns it */
		public final Map<String, Map<String, ObjectNode>> progress = new LinkedHashMap<String, Map<String, ObjectNode>>();
		public final Map<String, Integer> timeTaken = new HashMap<String, Integer>();
		public final Set<String> missions = new LinkedHashSet<String>();
		public final Set<String> categories = new LinkedHashSet<String>();
		int progressVersion;

		UserState(ObjectNode profile) {
			this.profile = profile;
		}
	}

	final ObjectMapper mapper = new ObjectMapper();
	final HttpServer server;
	final ObjectNode data;
	final Map<String, UserState> users = new LinkedHashMap<String, UserState>();
	final Map<String, UserState> sessions = new HashMap<String, UserState>();
	final UserState anonymous;
	public final List<JsonNode> issues = new ArrayList<JsonNode>();
	long lastTs;

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(Integer.parseInt(args[0]));
		System.out.println("Backend stand-in listening at " + s.baseUrl());
	}

	BackendServer(int port) throws IOException {
		data = (ObjectNode) mapper.readTree(new File(DIR + "data.json"));
		anonymous = new UserState(mapper.createObjectNode());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The topic as the data holds it (live: a test may change its last_modified or texts). */
	public ObjectNode topic(String id) {
		for (JsonNode t : data.get("topics")) {
			if (id.equals(t.get("id").getTextValue())) {
				return (ObjectNode) t;
			}
		}
		return null;
	}

	/** The ribbon as the data holds it (live: a test may mark it deleted). */
	public ObjectNode ribbon(String id) {
		for (JsonNode r : data.get("ribbons")) {
			if (id.equals(r.get("id").getTextValue())) {
				return (ObjectNode) r;
			}
		}
		return null;
	}

	/** What the server holds for a user name (null: the anonymous user). */
	public synchronized UserState user(String username) {
		return username == null ? anonymous : users.get(username);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		byte[] out;
		String type = "application/json";
		if (path.startsWith("/files/")) {
			String name = path.substring(7);
			File f = new File(DIR + "files", name);
			if (name.contains("..") || !f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			out = Files.readAllBytes(f.toPath());
			type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
		}
		else {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ObjectNode answer;
			synchronized (this) {
				try {
					answer = answer(ex, path, ex.getRequestURI().getRawQuery(), body);
				}
				catch (Exception e) {
					answer = fail("Bad request: " + e);
				}
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			out = mapper.writeValueAsString(answer).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	ObjectNode answer(HttpExchange ex, String path, String query, String body) throws IOException {
		boolean post = "POST".equals(ex.getRequestMethod());
		UserState st = anonymous;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";\\s*")) {
				if (c.startsWith("session=") && sessions.containsKey(c.substring(8))) {
					st = sessions.get(c.substring(8));
				}
			}
		}
		JsonNode in = body.trim().isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
		String[] p = path.split("/");
		String last = p[p.length - 1];

		if (path.equals("/sessions/@me") && post) {
			UserState u = users.get(in.path("username").getTextValue());
			if (u == null || !u.profile.get("password").getTextValue().equals(in.path("password").getTextValue())) {
				return fail("Wrong username or password");
			}
			return session(ex, u);
		}
		if (path.equals("/sessions/@me/@facebook")) {
			return fail("Facebook sign-in is not available");
		}
		if (path.equals("/users/") && post) {
			String name = in.path("username").getTextValue();
			if (name == null || users.containsKey(name)) {
				return fail("The username " + name + " is already taken");
			}
			ObjectNode profile = mapper.createObjectNode();
			profile.put("user_id", "u" + (users.size() + 1));
			profile.put("username", name);
			profile.put("password", in.path("password").getTextValue());
			profile.put("display_name", in.path("display_name").getTextValue());
			profile.put("tc_agreed", false);
			UserState u = new UserState(profile);
			users.put(name, u);
			return session(ex, u);
		}
		if (path.equals("/users/@me") && post) {
			for (String field : new String[] { "email", "display_name" }) {
				if (in.has(field)) {
					st.profile.put(field, in.get(field).getTextValue());
				}
			}
			return ok();
		}
		if (path.equals("/topics/@me") || path.equals("/topics/@me/@individual")) {
			return topics(st, query, in);
		}
		if (path.equals("/topics/@me/@sync")) {
			String since = query == null ? null : params(query).get("last_synced");
			return sync(st, since == null ? -1 : Double.parseDouble(since));
		}
		if (path.startsWith("/topics/@last_modified/") && p.length == 5) {
			ObjectNode t = topic(p[3]);
			if (t == null) {
				return fail("Unknown topic " + p[3]);
			}
			ObjectNode res = ok();
			res.put("latest", Integer.parseInt(last) >= t.get("last_modified").getIntValue());
			return res;
		}
		if (path.equals("/topics/@me/@hot")) {
			return topicList(data.get("ribbons").get(0).get("topics"));
		}
		if (path.startsWith("/topics/@me/@category/")) {
			for (JsonNode c : data.get("categories")) {
				if (last.equals(c.get("id").getTextValue())) {
					return topicList(c.get("topics"));
				}
			}
			return fail("Unknown category " + last);
		}
		if (path.startsWith("/topics/@me/@search/")) {
			String word = URLDecoder.decode(last, "UTF-8").toLowerCase();
			ArrayNode ids = mapper.createArrayNode();
			for (JsonNode t : data.get("topics")) {
				if (t.get("name").getTextValue().toLowerCase().contains(word)) {
					ids.add(t.get("id"));
				}
			}
			return topicList(ids);
		}
		if (path.equals("/ribbons/@me")) {
			ArrayNode ribbons = mapper.createArrayNode();
			for (JsonNode r : data.get("ribbons")) {
				ObjectNode ribbon = copy(r);
				ribbon.put("deleted", r.path("deleted").getBooleanValue());
				ArrayNode topics = ribbon.putArray("topics");
				int pos = 0;
				for (JsonNode id : r.get("topics")) {
					ObjectNode t = topics.addObject();
					t.put("id", id);
					t.put("deleted", false);
					t.put("position", pos++);
				}
				ribbons.add(ribbon);
			}
			ObjectNode res = ok();
			res.put("number_of_topics", data.get("topics").size());
			res.put("ribbons", ribbons);
			res.put("missions", missions(st, null));
			return res;
		}
		if (path.equals("/missions/@me")) {
			ObjectNode res = ok();
			res.put("missions", missions(st, query == null ? null : params(query).get("mission_id")));
			return res;
		}
		if (path.equals("/missions/@me/@apply") && post) {
			String id = in.path("id").getTextValue();
			if (missions(st, id).size() == 0) {
				return fail("Unknown mission " + id);
			}
			st.missions.add(id);
			return ok();
		}
		if (path.equals("/categories/@me")) {
			if (post) {
				st.categories.clear();
				for (JsonNode c : in.path("categories")) {
					st.categories.add(c.getTextValue());
				}
				return ok();
			}
			ArrayNode categories = mapper.createArrayNode();
			for (JsonNode c : data.get("categories")) {
				ObjectNode category = copy(c);
				category.remove("topics");
				category.put("selected", st.categories.contains(c.get("id").getTextValue()));
				categories.add(category);
			}
			ObjectNode res = ok();
			res.put("categories", categories);
			return res;
		}
		if (path.startsWith("/bundles/@me/")) {
			JsonNode b = data.get("bundle");
			if (!last.equals(b.get("id").getTextValue())) {
				return fail("Unknown bundle " + last);
			}
			ObjectNode res = copy(b);
			res.put("success", true);
			ArrayNode topics = res.putArray("topics");
			for (JsonNode bt : b.get("topics")) {
				ObjectNode t = copy(summary(topic(bt.get("id").getTextValue())));
				t.putAll((ObjectNode) bt);
				topics.add(t);
			}
			return res;
		}
		if (path.equals("/issues/@me") && post) {
			ObjectNode issue = copy(in);
			issue.put("username", st.profile.get("username"));
			issues.add(issue);
			return ok();
		}
		if (path.equals("/misc/@android")) {
			ObjectNode res = ok();
			res.put("market_id", data.get("market_id"));
			return res;
		}
		return fail("Unknown request " + ex.getRequestMethod() + " " + path);
	}

	ObjectNode session(HttpExchange ex, UserState u) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, u);
		ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
		ObjectNode res = copy(u.profile);
		res.remove("password");
		res.put("success", true);
		return res;
	}

	/** TP0001: answers uploaded in "topics", topics asked by topic_id or "request_topics" (only when newer). */
	ObjectNode topics(UserState st, String query, JsonNode in) {
		List<String> ids = new ArrayList<String>();
		String asked = query == null ? null : params(query).get("topic_id");
		if (asked != null) {
			for (String id : asked.split(",")) {
				ids.add(id);
			}
		}
		for (JsonNode r : in.path("request_topics")) {
			ObjectNode t = topic(r.get("topic_id").getTextValue());
			if (t != null && r.path("last_modified").getIntValue() < t.get("last_modified").getIntValue()) {
				ids.add(r.get("topic_id").getTextValue());
			}
		}
		for (JsonNode t : in.path("topics")) {
			String id = t.get("id").getTextValue();
			Map<String, ObjectNode> answers = st.progress.get(id);
			if (answers == null) {
				answers = new LinkedHashMap<String, ObjectNode>();
				st.progress.put(id, answers);
			}
			Integer time = st.timeTaken.get(id);
			st.timeTaken.put(id, (time == null ? 0 : time) + t.path("time_taken").getIntValue());
			lastTs = Math.max(System.currentTimeMillis() / 1000, lastTs + 1);
			for (JsonNode r : t.path("result")) {
				ObjectNode e = mapper.createObjectNode();
				e.put("question_id", r.get("question_id").getTextValue());
				ObjectNode before = answers.get(r.get("question_id").getTextValue());
				e.put("starred", before != null && before.get("starred").getBooleanValue());
				e.put("last_submitted_ts", lastTs);
				e.put("correct", r.path("correct").getBooleanValue());
				e.put("selected_answer", r.path("selected_answers"));
				answers.put(r.get("question_id").getTextValue(), e);
			}
			st.progressVersion++;
		}
		ArrayNode topics = mapper.createArrayNode();
		ArrayNode next = mapper.createArrayNode();
		int lastModified = 0;
		JsonNode all = data.get("topics");
		for (String id : ids) {
			ObjectNode t = topic(id);
			if (t == null) {
				continue;
			}
			topics.add(full(t));
			lastModified = Math.max(lastModified, t.get("last_modified").getIntValue());
			ObjectNode n = next.addObject();
			n.put("topic_id", id);
			ArrayNode following = n.putArray("next");
			for (int i = 0; i < all.size() - 1; i++) {
				if (all.get(i) == t) {
					following.addObject().put("topic_id", all.get(i + 1).get("id"));
				}
			}
		}
		ObjectNode res = ok();
		res.put("next_topics", next);
		res.put("topics", topics);
		res.put("last_modified", lastModified);
		res.put("last_modified_progress", st.progressVersion);
		return res;
	}

	/** A topic as the client stores it: the first 10 questions and their files first ("priority"), the rest after. */
	ObjectNode full(ObjectNode t) {
		ObjectNode res = copy(t);
		ObjectNode priority = res.putObject("priority");
		ArrayNode pq = priority.putArray("questions"), pf = priority.putArray("files");
		ArrayNode rq = res.putArray("questions"), rf = res.putArray("files");
		StringBuilder first = new StringBuilder();
		for (JsonNode q : t.get("questions")) {
			(pq.size() < 10 ? pq : rq).add(q);
			if (rq.size() == 0) {
				first.append(q.toString());
			}
		}
		for (JsonNode f : t.get("files")) {
			String url = f.getTextValue();
			(first.indexOf(url.substring(url.lastIndexOf('/') + 1)) >= 0 ? pf : rf).add(f);
		}
		return res;
	}

	/** TP0014: the user's answers submitted after last_synced (epoch seconds; all without it), by topic. */
	ObjectNode sync(UserState st, double since) {
		ArrayNode topics = mapper.createArrayNode();
		for (Map.Entry<String, Map<String, ObjectNode>> e : st.progress.entrySet()) {
			ArrayNode progress = mapper.createArrayNode();
			for (ObjectNode answer : e.getValue().values()) {
				if (answer.get("last_submitted_ts").getLongValue() > since) {
					progress.add(answer);
				}
			}
			if (progress.size() > 0) {
				ObjectNode t = topics.addObject();
				t.put("id", e.getKey());
				t.put("time_taken", st.timeTaken.get(e.getKey()));
				ObjectNode topic = topic(e.getKey());
				if (topic != null) {
					t.put("number_of_questions", topic.get("questions").size());
				}
				t.put("progress", progress);
			}
		}
		ObjectNode res = ok();
		res.put("topics", topics);
		return res;
	}

	/** Missions (all, or those of a comma list of ids; "apply": open to applications) with everyone's counts. */
	ArrayNode missions(UserState st, String ids) {
		ArrayNode res = mapper.createArrayNode();
		List<UserState> everyone = new ArrayList<UserState>(users.values());
		everyone.add(anonymous);
		for (JsonNode m : data.get("missions")) {
			String id = m.get("id").getTextValue();
			if (ids != null && !("," + ids + ",").contains("," + id + ",")) {
				continue;
			}
			ObjectNode mission = copy(m);
			int joined = 0, finished = 0;
			for (UserState u : everyone) {
				if (u.missions.contains(id)) {
					joined++;
					boolean all = true;
					for (JsonNode mt : m.get("topics")) {
						String tid = mt.get("id").getTextValue();
						all &= u.progress.containsKey(tid) && u.progress.get(tid).size() >= topic(tid).get("questions").size();
					}
					finished += all ? 1 : 0;
				}
			}
			mission.put("number_of_joined", joined);
			mission.put("number_of_finished", finished);
			res.add(mission);
		}
		return res;
	}

	ObjectNode topicList(JsonNode ids) {
		ObjectNode res = ok();
		ArrayNode topics = res.putArray("topics");
		for (JsonNode id : ids) {
			topics.add(summary(topic(id.getTextValue())));
		}
		return res;
	}

	ObjectNode summary(ObjectNode t) {
		ObjectNode s = mapper.createObjectNode();
		for (String field : new String[] { "id", "name", "desc", "url_icon" }) {
			s.put(field, t.get(field));
		}
		return s;
	}

	Map<String, String> params(String query) {
		Map<String, String> res = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				res.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return res;
	}

	ObjectNode copy(JsonNode node) {
		ObjectNode res = mapper.createObjectNode();
		res.putAll((ObjectNode) node);
		return res;
	}

	ObjectNode ok() {
		ObjectNode res = mapper.createObjectNode();
		res.put("success", true);
		return res;
	}

	ObjectNode fail(String error) {
		ObjectNode res = mapper.createObjectNode();
		res.put("success", false);
		res.put("error", error);
		return res;
	}
}
