// Stand-in for the StudyHub API server (own code): answers CommHelper's endpoints from
// stubs/catalog.json on 127.0.0.1, with accounts kept in memory. Plain JVM, no org.json.
package com.torsarel.stubserver;

import com.sun.net.httpserver.HttpExchange;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class StudyHubServer {
    private final Map<String, Object> catalog;
    private final List<Object> accounts;
    private final File imageDir;
    private final HttpServer server;

    private StudyHubServer(File catalogJson) throws IOException {
        catalog = map(new JsonReader(new String(Files.readAllBytes(catalogJson.toPath()), StandardCharsets.UTF_8)).value());
        accounts = list(catalog.get("accounts"));
        imageDir = new File(catalogJson.getParentFile(), "images");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves stubs/catalog.json (relative to the working directory) on a free port. */
    public static StudyHubServer start() throws IOException {
        return new StudyHubServer(new File("stubs/catalog.json"));
    }

    public String baseUrl() {
        return host() + "/api2";
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        File image = new File(imageDir, path.substring(path.lastIndexOf('/') + 1));
        if (path.matches("/images/[\\w-]+\\.png") && image.isFile()) {
            body = Files.readAllBytes(image.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()))
                params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            Object answer;
            try {
                answer = route(exchange.getRequestMethod(), path, params);
            } catch (NumberFormatException e) {
                answer = null;
            }
            if (answer == null) {
                status = 404;
                answer = error("not_found");
            } else if (answer instanceof Map && map(answer).containsKey("errors")) {
                status = 400;
            }
            StringBuilder b = new StringBuilder();
            write(b, answer);
            body = b.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Returns the answer for a request, or null for an unknown path or id. */
    private Object route(String method, String path, Map<String, String> p) {
        String key = method + " " + path.replaceFirst("/\\d+$", "/#");
        long id = key.endsWith("#") ? Long.parseLong(path.substring(path.lastIndexOf('/') + 1)) : 0;
        long now = System.currentTimeMillis() / 1000;
        switch (key) {
            case "GET /api2/versions":
                return catalog.get("versions");
            case "GET /api2/library/departments":
                return data("departments", catalog.get("departments"));
            case "GET /api2/library/subjects/#":
                return find("departments", id) == null ? null : data("subjects", where("subjects", "department_id", id));
            case "GET /api2/library/units/#": {
                if (find("subjects", id) == null)
                    return null;
                List<Object> units = where("units", "subject_id", id);
                List<Object> teachers = new ArrayList<>();
                for (Object t : list(catalog.get("teachers")))
                    if (list(map(t).get("subjects")).contains(id))
                        teachers.add(t);
                List<Object> counts = new ArrayList<>();
                for (Object type : list(catalog.get("episode_types"))) {
                    int count = 0;
                    for (Object unit : units)
                        for (Object topic : where("topics", "unit_id", num(map(unit).get("id"))))
                            for (Object episode : list(map(topic).get("episodes")))
                                if (num(map(episode).get("type")) == num(map(type).get("id")))
                                    count++;
                    counts.add(obj("id", map(type).get("id"), "name", map(type).get("name"), "count", count));
                }
                return obj("data", obj("units", units, "teachers", teachers, "episode_type_count", counts));
            }
            case "GET /api2/library/topics/#":
                return find("units", id) == null ? null : data("topics", where("topics", "unit_id", id));
            case "GET /api2/library/teacher_groups": {
                Map<String, Object> groups = new LinkedHashMap<>();
                for (Object department : list(catalog.get("departments"))) {
                    List<Object> teachers = where("teachers", "department_id", num(map(department).get("id")));
                    if (!teachers.isEmpty())
                        groups.put(String.valueOf(groups.size()), obj("name", map(department).get("name"), "data", teachers));
                }
                return data("teachers", groups);
            }
            case "GET /api2/library/teachers":
                return data("teachers", catalog.get("teachers"));
            case "GET /api2/apps-android":
                return catalog.get("apps");
            case "POST /api2/accounts/signup": {
                String email = p.get("email"), password = p.get("password1");
                if (email == null || email.isEmpty() || password == null || password.isEmpty())
                    return error("invalid_input");
                if (account("email", email) != null)
                    return error("email_taken");
                long newId = 1;
                for (Object a : accounts)
                    newId = Math.max(newId, num(map(a).get("id")) + 1);
                String joined = dateTime(now);
                Map<String, Object> a = obj("id", newId, "email", email, "username", email, "password", password,
                        "first_name", p.getOrDefault("first_name", ""), "token", UUID.randomUUID().toString(),
                        "date_joined", joined, "last_login", joined);
                accounts.add(a);
                return obj("id", newId, "token", a.get("token"));
            }
            case "POST /api2/accounts/signin": {
                String name = p.get("username");
                Map<String, Object> a = account("email", name);
                if (a == null)
                    a = account("username", name);
                if (a == null || !a.get("password").equals(p.get("password")))
                    return error("invalid_credentials");
                a.put("last_login", dateTime(now));
                return accountAnswer(a, now);
            }
            case "GET /api2/accounts/#": {
                Map<String, Object> a = account("id", id);
                if (a == null || !a.get("token").equals(p.get("token")))
                    return error("invalid_token");
                return accountAnswer(a, now);
            }
            case "POST /api2/accounts/loginradius":
                for (Object lr : list(catalog.get("loginradius")))
                    if (map(lr).get("lr_token").equals(p.get("lr_token"))) {
                        Map<String, Object> answer = accountAnswer(account("id", num(map(lr).get("account_id"))), now);
                        answer.put("user_id", answer.get("id"));
                        answer.put("sign_type", map(lr).get("sign_type"));
                        return answer;
                    }
                return error("invalid_lr_token");
            case "POST /api2/accounts/reset": {
                if (account("email", p.get("email")) != null)
                    return obj("sent", true);
                return error("email_not_found");
            }
            case "GET /api2/plan_groups": {
                List<Object> groups = new ArrayList<>();
                for (Object group : list(catalog.get("plan_groups")))
                    groups.add(planGroup(map(group)));
                return groups;
            }
            case "GET /api2/plan_groups/now":
                return planGroup(find("plan_groups", num(catalog.get("plan_group_now"))));
            default:
                return null;
        }
    }

    private Map<String, Object> accountAnswer(Map<String, Object> a, long now) {
        Map<String, Object> answer = obj("id", a.get("id"), "username", a.get("username"), "first_name", a.get("first_name"),
                "email", a.get("email"), "token", a.get("token"), "date_joined", a.get("date_joined"), "last_login", a.get("last_login"));
        Map<String, Object> s = map(a.get("subscription"));
        if (s != null) {
            List<Object> period = list(s.get("period_days_from_now"));
            Map<String, Object> sub = obj("id", s.get("id"), "plan_id", s.get("plan_id"), "status", s.get("status"),
                    "payment_method", s.get("payment_method"), "activated", now + num(s.get("activated_days_from_now")) * 86400,
                    "current_period_started", now + num(period.get(0)) * 86400, "current_period_ends", now + num(period.get(1)) * 86400);
            if (s.containsKey("canceled_days_from_now"))
                sub.put("canceled", now + num(s.get("canceled_days_from_now")) * 86400);
            answer.put("subscription", sub);
        }
        return answer;
    }

    // The save label is given both in the plan and in its interval entry, as CommHelper reads either.
    private Map<String, Object> planGroup(Map<String, Object> group) {
        Map<String, Object> months = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map(group.get("months")).entrySet()) {
            Map<String, Object> plan = map(e.getValue());
            months.put(e.getKey(), obj("save_label", plan.get("save_label"), "plan", obj("id", plan.get("id"),
                    "amount_in_cents", obj("usd", plan.get("usd")), "save_label", plan.get("save_label"))));
        }
        return obj("id", group.get("id"), "name", group.get("name"), "interval_month", months);
    }

    private Map<String, Object> account(String field, Object value) {
        for (Object a : accounts)
            if (String.valueOf(map(a).get(field)).equals(String.valueOf(value)))
                return map(a);
        return null;
    }

    private Map<String, Object> find(String table, long id) {
        List<Object> found = where(table, "id", id);
        return found.isEmpty() ? null : map(found.get(0));
    }

    private List<Object> where(String table, String field, long value) {
        List<Object> found = new ArrayList<>();
        for (Object record : list(catalog.get(table)))
            if (num(map(record).get(field)) == value)
                found.add(record);
        return found;
    }

    // Account times are Los Angeles wall-clock time, as CommHelper reads them.
    private static String dateTime(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return format.format(new Date(seconds * 1000));
    }

    private static Map<String, Object> data(String key, Object value) {
        return obj("data", obj(key, value));
    }

    private static Map<String, Object> error(String code) {
        return obj("errors", obj("error_code", code));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Writes JSON in ASCII; catalog paths under /images/ become URLs of this server. */
    private void write(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            String separator = "";
            for (Object item : isMap ? map(v).entrySet() : list(v)) {
                b.append(separator);
                separator = ",";
                if (isMap) {
                    write(b, ((Map.Entry<?, ?>) item).getKey());
                    b.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(b, item);
            }
            b.append(isMap ? '}' : ']');
        } else if (v instanceof String) {
            String s = (String) v;
            if (s.startsWith("/images/"))
                s = host() + s;
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    /** Minimal JSON reader: objects become LinkedHashMaps, arrays ArrayLists, integers Longs. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') {
                    i++;
                    return m;
                }
                do {
                    String key = (String) value();
                    next(':', ':');
                    m.put(key, value());
                } while (next(',', '}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') {
                    i++;
                    return l;
                }
                do
                    l.add(value());
                while (next(',', ']'));
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else {
                            c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                        }
                    }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
            return s.charAt(i);
        }

        // Consumes the next token: true for 'more', false for 'end', anything else is an error.
        private boolean next(char more, char end) {
            char c = peek();
            i++;
            if (c != more && c != end)
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + (i - 1));
            return c == more;
        }
    }
}
