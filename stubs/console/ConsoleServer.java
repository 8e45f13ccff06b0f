/*
 * Stand-in for the console server, the maker's own server that the icode applications call at setting
 * console.root and that signs users in. It is a small working replacement for the parts this project
 * uses, on the JDK's HTTP server, with its data in console.json beside it:
 *   java -cp <the project's classpath> stubs/console/ConsoleServer.java stubs/console/console.json 9090
 * Every API answer is {"statusCode":..,"message":..,"dto":..} computed from the data; audit tasks are
 * kept in memory. login?userId=N&back=URL is a plain sign-in stand-in: it checks no password.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConsoleServer {

	private static final String ROOT = "/console/";

	private static String dataFile = null;
	private static JSONObject data = null;
	private static final List<JSONObject> tasks = new ArrayList<JSONObject>();
	private static long taskId = 0;

	public static void main(String[] args) throws Exception {
		dataFile = args[0];
		load();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext(ROOT, ConsoleServer::handle);
		server.start();
		System.out.println("console stand-in on http://localhost:" + args[1] + ROOT);
	}

	private static synchronized void load() throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(ROOT.length());
			Map<String, String> p = parameters(ex);
			if (path.equals("login")) {
				login(ex, p);
			} else if (path.equals("system/logout.do")) {
				ex.getResponseHeaders().add("Set-Cookie", "icode_user=; Path=/; Max-Age=0");
				send(ex, 200, "text/html", "<html><body>已退出</body></html>");
			} else if (path.equals("deniedPage.html")) {
				send(ex, 200, "text/html", "<html><body>Access denied: 无权访问</body></html>");
			} else if (path.startsWith("api/")) {
				JSONObject answer = new JSONObject(true);
				answer.put("statusCode", 100);
				answer.put("message", "OK");
				synchronized (ConsoleServer.class) {
					answer.put("dto", api(path.substring(4), p, answer));
				}
				send(ex, 200, "application/json", answer.toJSONString());
			} else {
				send(ex, 200, "text/html", "<html><body>console sign-in: login?userId=N&amp;back=URL</body></html>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private static Map<String, String> parameters(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(readAll(ex), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<String, String>();
		for (String text : new String[] { query, body }) {
			if (text == null || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				int n = pair.indexOf('=');
				String key = URLDecoder.decode(n < 0 ? pair : pair.substring(0, n), "UTF-8");
				p.put(key, n < 0 ? "" : URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bts = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bts.length);
		OutputStream os = ex.getResponseBody();
		os.write(bts);
		os.close();
	}

	private static void login(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject user = find("users", "id", p.get("userId"));
		if (user == null) {
			send(ex, 403, "text/html", "<html><body>unknown user</body></html>");
			return;
		}
		JSONObject cookie = new JSONObject(true);
		cookie.put("id", user.getLong("id"));
		cookie.put("name", user.getString("name"));
		cookie.put("roles", user.getJSONArray("roles"));
		cookie.put("consoleRoot", "http://" + ex.getRequestHeaders().getFirst("Host") + ROOT);
		cookie.put("logonTime", System.currentTimeMillis());
		String value = Base64.getUrlEncoder().withoutPadding().encodeToString(cookie.toJSONString().getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().add("Set-Cookie", "icode_user=" + value + "; Path=/");
		ex.getResponseHeaders().set("Location", p.containsKey("back") ? p.get("back") : ROOT);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/** The first object of the list whose field, as text, equals the value. */
	private static JSONObject find(String list, String field, String value) {
		for (Object o : data.getJSONArray(list)) {
			JSONObject json = (JSONObject) o;
			if (Objects.equals(json.getString(field), value)) {
				return json;
			}
		}
		return null;
	}

	private static Object api(String name, Map<String, String> p, JSONObject answer) throws IOException {
		switch (name) {
		case "basis/getOrganization":
			return find("organizations", "id", p.get("organizationId"));
		case "basis/getFullName": {
			JSONObject org = find("organizations", "id", p.get("organizationId"));
			String full = null;
			while (org != null) {
				full = org.getString("name") + (full == null ? "" : "/" + full);
				org = find("organizations", "id", org.getString("parentId"));
			}
			return full;
		}
		case "basis/refreshOrganizationRoot":
			load();
			return data.getJSONArray("organizations").size();
		case "basis/getPartner":
			return find("partners", "id", p.get("partnerId"));
		case "basis/getActivePartnerList":
			return select("partners", "active", "true");
		case "config/getItemList":
			return p.containsKey("parentCode") ? select("items", "category", p.get("category"), "parentCode", p.get("parentCode"))
					: select("items", "category", p.get("category"));
		case "config/getItem": {
			boolean byCode = p.get("itemCode") != null && !p.get("itemCode").isEmpty();
			JSONArray items = select("items", "category", p.get("category"),
					byCode ? "itemCode" : "itemName", byCode ? p.get("itemCode") : p.get("itemName"));
			return items.isEmpty() ? null : items.get(0);
		}
		case "config/getParameter": {
			JSONArray params = select("parameters", "module", p.get("module"), "parameterName", p.get("parameterName"));
			return params.isEmpty() ? null : params.get(0);
		}
		case "permission/canVisit": {
			JSONObject user = find("users", "id", p.get("userId"));
			if (user == null || !user.getJSONArray("uris").contains(p.get("uri"))) {
				answer.put("statusCode", 403);
				answer.put("message", "无权访问 " + p.get("uri"));
			}
			return null;
		}
		default:
			return audit(name, p, answer);
		}
	}

	/** The objects of the list whose fields, as text, equal the values: field, value, field, value... */
	private static JSONArray select(String list, String... fieldValues) {
		return select(data.getJSONArray(list), fieldValues);
	}

	private static JSONArray select(List<?> list, String... fieldValues) {
		JSONArray found = new JSONArray();
		for (Object o : list) {
			JSONObject json = (JSONObject) o;
			boolean match = true;
			for (int i = 0; i < fieldValues.length; i += 2) {
				match &= Objects.equals(json.getString(fieldValues[i]), fieldValues[i + 1]);
			}
			if (match) {
				found.add(json);
			}
		}
		return found;
	}

	private static JSONArray billTasks(Map<String, String> p) {
		return select(tasks, "bizCode", p.get("bizCode"), "bizNo", p.get("bizNo"));
	}

	private static JSONArray myTasks(Map<String, String> p) {
		JSONArray mine = new JSONArray();
		boolean audited = Boolean.parseBoolean(p.get("hasAudited"));
		for (Object o : select(tasks, "auditUserId", p.get("auditUserId"), "bizCode", p.get("bizCode"))) {
			if ((((JSONObject) o).get("passFlag") != null) == audited) {
				mine.add(o);
			}
		}
		return mine;
	}

	private static Object audit(String name, Map<String, String> p, JSONObject answer) {
		switch (name) {
		case "config/createAuditTasks": {
			JSONArray auditors = data.getJSONObject("auditors").getJSONArray(p.get("bizCode"));
			for (int i = 0; auditors != null && i < auditors.size(); i++) {
				JSONObject task = new JSONObject(true);
				task.put("id", ++taskId);
				task.put("applicantId", Long.valueOf(p.get("applicantId")));
				task.put("auditUserId", auditors.getLong(i));
				task.put("bizCode", p.get("bizCode"));
				task.put("bizNo", p.get("bizNo"));
				task.put("passFlag", null);
				task.put("comment", null);
				tasks.add(task);
			}
			return auditors == null ? 0 : auditors.size();
		}
		case "config/getMyAuditTaskList": {
			JSONArray mine = myTasks(p);
			int size = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 20;
			int from = (p.containsKey("pageNo") ? Integer.parseInt(p.get("pageNo")) - 1 : 0) * size;
			return new JSONArray(mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size())));
		}
		case "config/getMyAuditTaskCount":
			return myTasks(p).size();
		case "config/getBillAuditTaskList":
			return billTasks(p);
		case "config/getBillAuditTaskHtml": {
			StringBuilder html = new StringBuilder("<table><tr><th>审核人</th><th>结果</th><th>意见</th></tr>");
			for (Object o : billTasks(p)) {
				JSONObject task = (JSONObject) o;
				JSONObject user = find("users", "id", task.getString("auditUserId"));
				Boolean pass = task.getBoolean("passFlag");
				html.append("<tr><td>").append(user == null ? task.getString("auditUserId") : user.getString("name"))
						.append("</td><td>").append(pass == null ? "待审核" : pass ? "通过" : "驳回")
						.append("</td><td>").append(task.get("comment") == null ? "" : task.getString("comment")).append("</td></tr>");
			}
			return html.append("</table>").toString();
		}
		case "config/deletePendingTasks": {
			int count = 0;
			for (Object o : billTasks(p)) {
				if (((JSONObject) o).get("passFlag") == null && tasks.remove(o)) {
					count++;
				}
			}
			return count;
		}
		case "config/doAudit": {
			JSONArray bill = billTasks(p);
			JSONObject task = null;
			int pending = 0;
			for (Object o : bill) {
				JSONObject t = (JSONObject) o;
				if (t.get("passFlag") == null) {
					if (task == null && t.getString("auditUserId").equals(p.get("auditUserId"))) {
						task = t;
					} else {
						pending++;
					}
				}
			}
			if (task == null) {
				return 0;
			}
			boolean pass = Boolean.parseBoolean(p.get("passFlag"));
			task.put("passFlag", pass);
			task.put("comment", p.get("comment"));
			return !pass ? 3 : pending > 0 ? 1 : 2;
		}
		default:
			answer.put("statusCode", 404);
			answer.put("message", "no such service: " + name);
			return null;
		}
	}
}
