package ru.zaldania.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's REST server, which can't be had here. It keeps users, sessions, the
 * catalogue (catalogue.json beside it: dictionaries, exercises, training templates) and the
 * users' records in memory, and computes every answer from that state. The protocol is the one
 * the app reads: form posts for auth, register and recover; GET of rows changed since
 * "lastupdate" (seconds); POST, PUT and DELETE of trains, exerciseattrain and approaches for the
 * session's user. Trains are templates (read-only) or the user's records.
 *
 * Start: java -cp (test class path) ru.zaldania.host.ZaldaNiaServer PORT
 */
public class ZaldaNiaServer {
    private final HttpServer http;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final List<JSONObject> dictionaries = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> exercises = new LinkedHashMap<Integer, JSONObject>();
    /** The entities the app writes, by their path name: trains, exerciseattrain, approaches. */
    private final Map<String, Map<Integer, JSONObject>> rows = new HashMap<String, Map<Integer, JSONObject>>();
    private int nextId = 1000;

    public ZaldaNiaServer(int port) throws IOException, JSONException {
        for (String entity : new String[]{"trains", "exerciseattrain", "approaches"}) {
            rows.put(entity, new LinkedHashMap<Integer, JSONObject>());
        }
        loadCatalogue();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ZaldaNiaServer server = new ZaldaNiaServer(Integer.parseInt(args[0]));
        System.out.println("ZaldaNia stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void loadCatalogue() throws IOException, JSONException {
        InputStream in = ZaldaNiaServer.class.getResourceAsStream("catalogue.json");
        JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        long updated = catalogue.getLong("updated");
        JSONArray dicts = catalogue.getJSONArray("dictionaries");
        for (int i = 0; i < dicts.length(); i++) {
            dictionaries.add(dicts.getJSONObject(i).put("updated", updated).put("deleted", 0));
        }
        JSONArray list = catalogue.getJSONArray("exercises");
        for (int i = 0; i < list.length(); i++) {
            JSONObject exercise = list.getJSONObject(i).put("updated", updated).put("deleted", 0);
            exercises.put(exercise.getInt("id"), exercise);
        }
        JSONArray trains = catalogue.getJSONArray("trains");
        for (int i = 0; i < trains.length(); i++) {
            JSONObject train = trains.getJSONObject(i);
            JSONArray links = (JSONArray) train.remove("exercisesattrain");
            store("trains", train.getInt("id"), train.put("is_record", 0), null, updated);
            for (int j = 0; j < links.length(); j++) {
                JSONObject link = links.getJSONObject(j).put("train", train.getInt("id"));
                JSONArray approaches = (JSONArray) link.remove("approaches");
                store("exerciseattrain", link.getInt("id"), link, null, updated);
                for (int k = 0; k < approaches.length(); k++) {
                    JSONObject approach = approaches.getJSONObject(k).put("exercise", link.getInt("id"));
                    store("approaches", approach.getInt("id"), approach, null, updated);
                }
            }
        }
    }

    private void store(String entity, int id, JSONObject row, Integer owner, long updated) throws JSONException {
        row.put("id", id).put("deleted", 0).put("updated", updated);
        if (owner != null) {
            row.put("owner", owner);
        }
        rows.get(entity).put(id, row);
    }

    /** A failure the client sees as a status with {"description": ...}. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = route(exchange);
        } catch (Failure failure) {
            status = failure.status;
            answer = description(failure.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = description("Неверный запрос: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String description(String text) {
        try {
            return new JSONObject().put("description", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String route(HttpExchange exchange) throws Failure, JSONException, IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST") && path.length == 1 && path[0].matches("auth|register|recover")) {
            return account(exchange, path[0], decode(body));
        }
        int user = sessionUser(exchange);
        long since = query.containsKey("lastupdate") ? Long.parseLong(query.get("lastupdate")) : 0;
        String entity = path[0];
        if (method.equals("GET")) {
            if (entity.equals("profile")) {
                return profile(userById(user)).toString();
            } else if (entity.equals("dictionaries")) {
                return changed(dictionaries, since).toString();
            } else if (entity.equals("exercises")) {
                return changed(new ArrayList<JSONObject>(exercises.values()), since).toString();
            } else if (entity.equals("trains")) {
                boolean records = path.length > 1 && path[1].equals("records");
                return trains(user, records, records || "1".equals(query.get("show_deleted")), since).toString();
            }
        } else if (rows.containsKey(entity)) {
            if (method.equals("POST")) {
                return create(entity, new JSONObject(body), user).toString();
            } else if (method.equals("PUT")) {
                JSONObject changes = new JSONObject(body);
                return change(entity, changes.optInt("id", -1), changes, user).toString();
            } else if (method.equals("DELETE") && path.length == 2) {
                return change(entity, Integer.parseInt(path[1]), new JSONObject().put("deleted", 1), user).toString();
            }
        }
        throw new Failure(404, "Нет такого ресурса: " + method + " " + exchange.getRequestURI());
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private String account(HttpExchange exchange, String action, Map<String, String> form) throws Failure, JSONException {
        String username = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        if (username.isEmpty() || (!action.equals("recover") && password.isEmpty())) {
            throw new Failure(400, action.equals("recover") ? "Введите логин" : "Введите логин и пароль");
        }
        JSONObject user = users.get(username);
        if (action.equals("register")) {
            if (user != null) {
                throw new Failure(409, "Пользователь " + username + " уже зарегистрирован");
            }
            user = new JSONObject().put("id", users.size() + 1).put("username", username).put("password", password)
                    .put("first_name", username).put("last_name", "").put("exercise_history", 1);
            users.put(username, user);
            return new JSONObject().put("user_id", user.getInt("id")).toString();
        }
        if (user == null) {
            throw new Failure(404, "Пользователь " + username + " не найден");
        }
        if (action.equals("recover")) {
            return new JSONObject().put("user_id", user.getInt("id")).put("sent", 1).toString();
        }
        if (!user.getString("password").equals(password)) {
            throw new Failure(401, "Неверный пароль");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.getInt("id"));
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        return new JSONObject().put("user_id", user.getInt("id")).put("profile", profile(user)).toString();
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name")).put("exercise_history", user.getInt("exercise_history"));
    }

    private int sessionUser(HttpExchange exchange) throws Failure {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    Integer user = sessions.get(cookie.trim().replaceFirst("^session=", ""));
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        throw new Failure(401, "Требуется вход");
    }

    private JSONObject userById(int id) {
        for (JSONObject user : users.values()) {
            if (user.optInt("id") == id) {
                return user;
            }
        }
        throw new IllegalStateException("no user " + id);
    }

    private static JSONArray changed(List<JSONObject> list, long since) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : list) {
            if (row.getLong("updated") >= since) {
                result.put(row);
            }
        }
        return result;
    }

    /** Templates (shared) or the user's records changed since the given time, with their exercises. */
    private JSONArray trains(int user, boolean records, boolean withDeleted, long since) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject train : rows.get("trains").values()) {
            boolean mine = train.has("owner") && train.getInt("owner") == user;
            if ((train.getInt("is_record") == 1) != records || (records && !mine)
                    || train.getLong("updated") < since || (!withDeleted && train.getInt("deleted") == 1)) {
                continue;
            }
            JSONObject out = new JSONObject();
            for (String key : new String[]{"id", "name", "description", "delay", "deleted", "start_date",
                    "finish_date", "start_time", "finish_time", "is_active", "is_confirmed"}) {
                out.put(key, train.opt(key));
            }
            for (String key : new String[]{"target", "complexcity", "gender"}) {
                out.put(key, train.has(key) ? new JSONObject().put("id", train.getInt(key)) : JSONObject.NULL);
            }
            JSONArray links = new JSONArray();
            for (JSONObject link : rows.get("exerciseattrain").values()) {
                if (link.getInt("train") == train.getInt("id")) {
                    links.put(new JSONObject().put("id", link.getInt("id")).put("deleted", link.getInt("deleted"))
                            .put("exercise", new JSONObject().put("id", link.getInt("exercise")))
                            .put("order", link.opt("order")).put("comment", link.opt("comment"))
                            .put("approaches", approaches(link.getInt("id"))));
                }
            }
            result.put(out.put("exercisesattrain", links));
        }
        return result;
    }

    private JSONArray approaches(int link) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject approach : rows.get("approaches").values()) {
            if (approach.getInt("exercise") == link && approach.getInt("deleted") == 0) {
                result.put(new JSONObject().put("id", approach.getInt("id")).put("number", approach.getInt("number"))
                        .put("param", approach.getDouble("param")).put("param2", approach.getInt("param2")));
            }
        }
        return result;
    }

    /** The user's own row of an entity; templates and other users' rows are not found. */
    private JSONObject owned(String entity, int id, int user) throws Failure, JSONException {
        JSONObject row = rows.get(entity).get(id);
        if (row == null || !row.has("owner") || row.getInt("owner") != user) {
            throw new Failure(404, "Нет записи " + entity + "/" + id);
        }
        return row;
    }

    private JSONObject create(String entity, JSONObject source, int user) throws Failure, JSONException {
        JSONObject row = new JSONObject();
        int id = nextId++;
        if (entity.equals("trains")) {
            row.put("name", source.optString("name", "")).put("description", source.optString("description", ""));
            for (String key : new String[]{"delay", "start_date", "finish_date", "start_time", "finish_time", "parent_id"}) {
                row.put(key, source.opt(key));
            }
            for (String key : new String[]{"target", "complexcity", "gender"}) {
                JSONObject value = source.optJSONObject(key);
                if (value != null) {
                    row.put(key, value.getInt("id"));
                }
            }
            row.put("is_record", source.optBoolean("is_record") ? 1 : 0);
        } else if (entity.equals("exerciseattrain")) {
            touch(owned("trains", source.getInt("train"), user));
            if (!exercises.containsKey(source.getInt("exercise"))) {
                throw new Failure(404, "Нет упражнения " + source.getInt("exercise"));
            }
            row.put("train", source.getInt("train")).put("exercise", source.getInt("exercise"))
                    .put("order", source.optDouble("order", id)).put("comment", source.optString("comment", ""));
        } else {
            touch(owned("exerciseattrain", source.getInt("exercise"), user));
            row.put("exercise", source.getInt("exercise")).put("number", source.optInt("number"))
                    .put("param", source.optDouble("param", 0)).put("param2", source.optInt("param2"));
        }
        store(entity, id, row, user, now());
        JSONObject answer = new JSONObject().put("id", id);
        return entity.equals("exerciseattrain") ? answer.put("order", row.getDouble("order")) : answer;
    }

    private JSONObject change(String entity, int id, JSONObject changes, int user) throws Failure, JSONException {
        JSONObject row = owned(entity, id, user);
        for (String key : new String[]{"start_time", "finish_time", "order", "comment", "number", "param", "param2", "deleted"}) {
            if (changes.has(key)) {
                row.put(key, changes.get(key));
            }
        }
        touch(row);
        return new JSONObject().put("id", id);
    }

    /** A changed row and the record above it get a new update time, so the next fetch returns them. */
    private void touch(JSONObject row) throws JSONException {
        row.put("updated", now());
        if (row.has("train")) {
            rows.get("trains").get(row.getInt("train")).put("updated", now());
        } else if (row.has("exercise")) {
            touch(rows.get("exerciseattrain").get(row.getInt("exercise")));
        }
    }

    /** A stored row of trains, exerciseattrain or approaches, as the server keeps it. */
    public synchronized JSONObject row(String entity, int id) {
        return rows.get(entity).get(id);
    }

    /** An edit made on the site (where templates are composed): the row changes and is touched. */
    public synchronized void edit(String entity, int id, String key, Object value) throws JSONException {
        touch(rows.get(entity).get(id).put(key, value));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
