/*
 * Stand-in for the app's backend, which cannot be had here. It serves every API_ name in CONSTANT
 * as form POSTs below its own address, keeps users, products, leads, remarks and feedback in
 * memory, and answers as the backend does. Start it alone with a port (java server.StandInServer
 * 8080), or from a test in the same JVM with start(0).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
    /** Remark statuses as {id, name, colour}; id "1" asks for a follow-up date. */
    private static final String[][] STATUSES = {
            {"1", "Follow up", "#E65100"}, {"2", "Converted", "#2E7D32"}, {"3", "Not interested", "#C62828"}};
    /** Badge colour of a lead that has no remark yet. */
    private static final String NO_STATUS_COLOR = "#9E9E9E";
    private String[][] statuses = STATUSES;

    private final HttpServer httpServer;
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> items = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> leads = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> remarks = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private int nextId = 1;

    private StandInServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** The address that WEB_URL is set to, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    /** Serves only these statuses from now on, or with none given, the usual ones again. */
    public synchronized void serveStatuses(String[]... statuses) {
        this.statuses = statuses.length == 0 ? STATUSES : statuses;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(path.substring(path.lastIndexOf('/') + 1), params);
            }
        } catch (JSONException e) {
            reply = null;
        }
        byte[] body = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private JSONObject answer(String api, Map<String, String> p) throws JSONException {
        switch (api) {
            case "login":
                return login(p);
            case "registerUser":
                return register(p);
            case "forgotPass":
                return users.containsKey(p.get("email"))
                        ? ok("A link to reset your password has been sent to " + p.get("email"))
                        : fail("This email is not registered");
        }
        Map<String, String> user = users.get(tokens.get(p.get("token")));
        if (user == null) {
            return fail("logout");
        }
        switch (api) {
            case "addItem":
                return addItem(user, p);
            case "itemList":
                JSONArray list = new JSONArray();
                for (Map<String, String> item : items.values()) {
                    list.put(json(item, "item_id", "name", "description", "approx_cost", "referrel"));
                }
                return ok("Products").put("data", list);
            case "sendCustomerLead":
                return sendLead(user, p);
            case "myLeads":
                return leadList(user, false);
            case "itemLeads":
                return leadList(user, true);
            case "leadDetails":
            case "itemLeadsDetails":
                return leadDetails(user, p.get("lead_id"), api.equals("itemLeadsDetails"));
            case "statusList":
                JSONArray statuses = new JSONArray();
                for (String[] status : this.statuses) {
                    statuses.put(new JSONObject().put("id", status[0]).put("name", status[1]));
                }
                return ok("Statuses").put("data", statuses);
            case "addLeadRemark":
                return addRemark(user, p);
            case "sendFeedBack":
                if (isBlank(p.get("message"))) {
                    return fail("Please write feedback");
                }
                feedback.add(user.get("email") + ": " + p.get("message"));
                return ok("Thank you for your feedback");
            default:
                return fail("Unknown request " + api);
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        Map<String, String> user = users.get(p.get("email"));
        if (user == null || !user.get("password").equals(p.get("password"))) {
            return fail("Invalid email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("email"));
        return ok("Login successful").put("token", token)
                .put("data", json(user, "name", "email", "mobile", "company_name"));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        if (anyBlank(p, "company_name", "name", "mobile", "email", "password")) {
            return fail("Please enter all details");
        }
        if (users.containsKey(p.get("email"))) {
            return fail("This email is already registered");
        }
        users.put(p.get("email"), pick(p, "company_name", "name", "mobile", "email", "password"));
        return ok("Registered successfully");
    }

    private JSONObject addItem(Map<String, String> user, Map<String, String> p) throws JSONException {
        String id = p.get("item_id");
        boolean isNew = "0".equals(id);
        Map<String, String> item = items.get(id);
        if (!isNew && (item == null || !item.get("owner").equals(user.get("email")))) {
            return fail("Product not found");
        }
        if ("1".equals(p.get("type"))) {
            items.remove(id);
            return ok("Product deleted");
        }
        if (anyBlank(p, "name", "description", "approx_cost", "referrel")) {
            return fail("Please enter all details");
        }
        if (isNew) {
            id = String.valueOf(nextId++);
            item = new HashMap<>();
            item.put("item_id", id);
            item.put("owner", user.get("email"));
            items.put(id, item);
        }
        item.putAll(pick(p, "name", "description", "approx_cost", "referrel"));
        return ok(isNew ? "Product added" : "Product updated");
    }

    private JSONObject sendLead(Map<String, String> user, Map<String, String> p) throws JSONException {
        if (!items.containsKey(p.get("item_id"))) {
            return fail("Product not found");
        }
        if (anyBlank(p, "company_name", "customer_name", "email", "mobile", "reference")) {
            return fail("Please enter all details");
        }
        Map<String, String> lead = pick(p, "item_id", "company_name", "customer_name", "email", "mobile", "reference", "remarks");
        String id = String.valueOf(nextId++);
        lead.put("lead_id", id);
        lead.put("giver", user.get("email"));
        lead.put("date", today());
        lead.put("status", "");
        lead.put("color", NO_STATUS_COLOR);
        lead.put("follow_up_date", "");
        leads.put(id, lead);
        remarks.put(id, new ArrayList<>());
        return ok("Lead booked for " + p.get("customer_name"));
    }

    /** The leads that the user gave, or with received, the leads on the user's own products. */
    private JSONObject leadList(Map<String, String> user, boolean received) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map<String, String> lead : leads.values()) {
            Map<String, String> item = items.get(lead.get("item_id"));
            String productName = item == null ? "" : item.get("name");
            JSONObject row = json(lead, "lead_id", "item_id", "date", "status", "color", "follow_up_date");
            if (!received && lead.get("giver").equals(user.get("email"))) {
                list.put(row.put("name", productName).put("customer_name", lead.get("customer_name")));
            } else if (received && isOwner(user, lead)) {
                list.put(row.put("name", lead.get("customer_name")).put("customer_name",
                        users.get(lead.get("giver")).get("company_name") + "#n#" + productName));
            }
        }
        return ok("Leads").put("data", list);
    }

    private JSONObject leadDetails(Map<String, String> user, String leadId, boolean received) throws JSONException {
        Map<String, String> lead = leads.get(leadId);
        if (lead == null || (received ? !isOwner(user, lead) : !lead.get("giver").equals(user.get("email")))) {
            return fail("Lead not found");
        }
        JSONObject data = json(lead, "company_name", "customer_name", "email", "mobile");
        JSONArray status = new JSONArray();
        for (Map<String, String> remark : remarks.get(leadId)) {
            status.put(received ? json(remark, "date", "remarks", "follow_up_date") : json(remark, "date", "remarks"));
        }
        if (received) {
            data.put("person_name", users.get(lead.get("giver")).get("name"));
        } else {
            data.put("remarks", lead.get("remarks")).put("reference", "1".equals(lead.get("reference")) ? "Yes" : "No");
        }
        return ok("Lead details").put("data", data.put("status", status));
    }

    private JSONObject addRemark(Map<String, String> user, Map<String, String> p) throws JSONException {
        Map<String, String> lead = leads.get(p.get("lead_id"));
        if (lead == null || !isOwner(user, lead)) {
            return fail("Lead not found");
        }
        for (String[] status : statuses) {
            if (status[0].equals(p.get("status_id"))) {
                if (isBlank(p.get("remarks"))) {
                    return fail("Please enter all details");
                }
                Map<String, String> remark = pick(p, "remarks", "follow_up_date");
                remark.put("date", today());
                remarks.get(lead.get("lead_id")).add(remark);
                lead.put("status", status[1]);
                lead.put("color", status[2]);
                lead.put("follow_up_date", remark.get("follow_up_date"));
                return ok("Remark added");
            }
        }
        return fail("Unknown status");
    }

    private boolean isOwner(Map<String, String> user, Map<String, String> lead) {
        Map<String, String> item = items.get(lead.get("item_id"));
        return item != null && item.get("owner").equals(user.get("email"));
    }

    private static Map<String, String> pick(Map<String, String> p, String... keys) {
        Map<String, String> picked = new HashMap<>();
        for (String key : keys) {
            picked.put(key, p.get(key) == null ? "" : p.get(key));
        }
        return picked;
    }

    private static JSONObject json(Map<String, String> map, String... keys) throws JSONException {
        JSONObject object = new JSONObject();
        for (String key : keys) {
            object.put(key, map.get(key));
        }
        return object;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean anyBlank(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (isBlank(p.get(key))) {
                return true;
            }
        }
        return false;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("error", "false").put("message", message);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("error", "true").put("message", message);
    }
}
