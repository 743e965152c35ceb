/*
 * Stand-in for the school's server, which can't be had here (see shared SERVER.md in the project's
 * notes, and README.md). It answers every call the app makes, at the app's own paths, from the data
 * file beside it (school-data.json), keeps what the app sends it, and computes each answer from that
 * data. It listens on 127.0.0.1 only.
 *
 * Alone:  java -cp <test class path> schoolserver.SchoolServer [port] [data file]
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SchoolServer {
    public static final Path DATA = Paths.get("stubs", "server", "school-data.json");
    /** The texts that the app Base64-decodes in app-getMobileData's modules. */
    static final Set<String> MODULE_B64 = new HashSet<>(Arrays.asList("Attend", "BehaviorName", "BehaviorType", "BirthDate",
            "CarType", "ClassSubClass", "DailyBookDetails", "DriverName", "EvaluationName", "ExamName", "FeesTypeName",
            "GaurdianAddress", "GaurdianJob", "GaurdianKinShip", "GaurdianPhone", "GenderName", "LineName", "Notes",
            "RegionName", "ReplyText", "SchoolName", "StaffName", "StdBehaviorDetails", "StudentName", "SubjectName",
            "SuggestText", "SupervisorName", "TransportName", "YearName"));
    /** The texts that each message type's handler Base64-decodes in MessageDetails. */
    static final Map<String, Set<String>> MESSAGE_B64 = new HashMap<>();

    static {
        String[][] types = {
                {"1", "StdName", "SchoolName", "SubClassName", "Gender", "ClassName", "GaurdianJob", "KinShip", "RegionName"},
                {"2", "FeesTypeName"},
                {"3", "LineName", "SupervisorName", "DriverName", "CarType", "TransportName", "RegionName"},
                {"4", "SubjectName", "StaffName"},
                {"5", "AttendStatus", "Notes"},
                {"6", "SchoolName", "DailyBookDetails", "SubjectName", "TeacherName"},
                {"7", "BehaviorType", "Behavior", "BehaviorDetails"},
                {"8", "ExamName", "SubjectName", "EvaluationName"},
                {"14", "ReplyText"},
                {"15", "SuggestTypeName"},
                {"16", "SuggestText", "ReplyText"}};
        for (String[] t : types) MESSAGE_B64.put(t[0], new HashSet<>(Arrays.asList(t).subList(1, t.length)));
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** All that the server knows; the app's uploads change it. */
    public final JSONObject data;

    public SchoolServer(int port, Path dataFile) throws IOException, JSONException {
        // The data file is read only here, and every upload afterwards changes just this in-memory
        // copy, so nothing the app sends outlasts the process, unlike a real school server, whose
        // accounts survive a restart.
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        for (String list : new String[]{"catchLogs", "acknowledged"}) if (!data.has(list)) data.put(list, new JSONArray());
        // The server is bound to the loopback address, so only programs on this machine can reach
        // it, unlike a real school server, which phones reach over the network.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer server = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 2979, args.length > 1 ? Paths.get(args[1]) : DATA);
        System.out.println("school server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        try {
            String body = read(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            synchronized (data) {
                answer = answer(call, body);
            }
            if (answer == null) {
                status = 404;
                answer = "{\"ErrorCode\":\"9999\",\"ResponseStatusAndroid\":\"UNKNOWN_CALL\"}";
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"ErrorCode\":\"9999\",\"ResponseStatusAndroid\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    String answer(String call, String body) throws JSONException {
        switch (call) {
            case "guardian_get_account_info.php": return accountInfo(new JSONObject(body));
            case "app-CheckAcount.php": return checkAccount(form(body));
            case "app-Activiation.php": return activate(form(body));
            case "app-changePassword.php": return changePassword(form(body));
            case "app-getMobileData.php": return mobileData(form(body));
            case "app-getDailyTemp.php": return dailyBook(form(body));
            case "app-UpdateToken.php": return updateToken(form(body));
            case "app-setLastLogin.php": return setLastLogin(new JSONObject(body));
            case "16_suggests.php": return saveSuggest(new JSONObject(body));
            case "catch_log.php": return catchLog(new JSONObject(body));
            case "getMessageDetails.php": return messageDetails(form(body));
            case "messageReceived.php": return acknowledge(form(body));
            default: return null;
        }
    }

    // ---- the calls ----

    String accountInfo(JSONObject req) throws JSONException {
        JSONObject app = data.getJSONObject("app");
        JSONObject out = new JSONObject().put("ErrorCode", "0000").put("ResponseStatusAndroid", "GET_Gaurdian_INFO_SUCCESSFULLY")
                .put("VersionCode", app.getString("VersionCode")).put("VersionName", app.getString("VersionName"));
        JSONObject guardian = find("guardians", "DbName", req.optString("DbName"), "GaurdianID", req.optString("GaurdianID"));
        if (guardian != null) {
            out.put("GaurdianID", guardian.getString("GaurdianID")).put("ActiveYear", school(guardian.getString("DbName")).getString("ActiveYear"));
        }
        return out.toString();
    }

    String checkAccount(Map<String, String> req) throws JSONException {
        JSONObject out = new JSONObject().put("ServerResponse", new JSONObject()).put("Suggests_Types", new JSONArray());
        JSONObject student = find("students", "StdNo", req.get("std_no"));
        JSONObject guardian = student == null ? null : find("guardians", "DbName", student.getString("DbName"), "GaurdianID", student.getString("GaurdianID"));
        if (guardian == null || !guardian.getString("Phone").equals(req.get("phone_no"))) {
            return out.put("status", "STATUS_NOT_FOUND").toString();
        }
        JSONObject school = school(student.getString("DbName"));
        if (!school.getBoolean("Subscribed")) {
            return out.put("status", "STATUS_NOT_SUP").toString();
        }
        String code = String.valueOf(10000 + random.nextInt(90000));
        guardian.put("ActivationCode", code);
        if (req.containsKey("std_Token")) guardian.put("Token", req.get("std_Token"));
        JSONObject r = out.getJSONObject("ServerResponse");
        for (String k : new String[]{"StdID", "StdNo", "Suspended", "ClassName", "SubClassName", "RegID", "DbName", "SubClassID", "ClassID"}) {
            r.put(k, student.getString(k));
        }
        r.put("StudentName", student.getString("Name")).put("org_ID", school.getString("OrgID"))
                .put("GaurdianName", guardian.getString("Name")).put("GaurdianJob", guardian.getString("Job"))
                .put("GaurdianAddress", guardian.getString("Address")).put("GaurdianPhone", guardian.getString("Phone"))
                .put("Activation_code", code).put("GaurdianID", guardian.getString("GaurdianID"));
        out.put("Suggests_Types", data.getJSONArray("suggestTypes"));
        return out.put("status", "STATUS_OK").toString();
    }

    String activate(Map<String, String> req) throws JSONException {
        JSONObject student = find("students", "StdNo", req.get("std_no"), "DbName", req.get("DbName"));
        JSONObject guardian = student == null ? null : find("guardians", "DbName", student.getString("DbName"), "GaurdianID", student.getString("GaurdianID"));
        if (guardian == null || !guardian.getString("Phone").equals(req.get("phone_no"))) {
            return new JSONObject().put("status", "STATUS_NOT_OK").toString();
        }
        guardian.put("Password", req.get("pass")).put("Token", req.get("std_Token")).put("Device", req.get("DeviceSerial"));
        return new JSONObject().put("status", "STATUS_OK").toString();
    }

    String changePassword(Map<String, String> req) throws JSONException {
        JSONObject guardian = find("guardians", "DbName", req.get("DbName"), "Phone", req.get("phone_no"));
        if (guardian == null) return new JSONObject().put("status", "0001").toString();
        guardian.put("Password", req.get("pass_new"));
        return new JSONObject().put("status", "0000").put("ServerResponse", new JSONObject().put("UserPassword", req.get("pass_new"))).toString();
    }

    String mobileData(Map<String, String> req) throws JSONException {
        String[] flags = req.get("GetModules").split(",");
        JSONObject student = find("students", "StdID", req.get("StdID"), "DbName", req.get("DbName"));
        JSONArray out = new JSONArray();
        for (int i = 0; i <= 8; i++) {
            out.put(student != null && i < flags.length && flags[i].trim().equals("1") ? encode(module(i, student), MODULE_B64) : 0);
        }
        return out.put(new JSONObject().put("StudentFound", student == null ? "0" : "1")).toString();
    }

    /** Module i of app-getMobileData, from the student's records. */
    JSONObject module(int i, JSONObject s) throws JSONException {
        String id = s.getString("StdID");
        JSONObject school = school(s.getString("DbName"));
        JSONObject m = new JSONObject().put("ErrorCode", "0000");
        switch (i) {
            case 0: return m.put("StdFees", withId(s.optJSONArray("fees"), id)).put("StdPart", withId(s.optJSONArray("parts"), id));
            case 1: return m.put("TimeTable", list(data.getJSONObject("timetables").optJSONArray(s.getString("DbName") + "/" + s.getString("SubClassID"))))
                    .put("WeekStartDay", school.getString("WeekStartDay")).put("WeekEndDay", school.getString("WeekEndDay"));
            case 2: {
                JSONArray results = withId(s.optJSONArray("results"), id);
                for (int k = 0; k < results.length(); k++) results.getJSONObject(k).put("SubClassID", s.getString("SubClassID"));
                return m.put("Result", results);
            }
            case 3: {
                JSONObject t = s.optJSONObject("transport");
                JSONArray students = new JSONArray();
                if (t != null) students.put(new JSONObject().put("StdID", id).put("TransportName", t.getString("TransportName"))
                        .put("TransportID", t.getString("TransportID")).put("RegionName", t.getString("RegionName")));
                return m.put("Student", students).put("StudentLines", withId(t == null ? null : t.optJSONArray("Lines"), id));
            }
            case 4: {
                JSONObject reg = s.optJSONObject("registration");
                JSONArray regs = new JSONArray();
                if (reg != null) {
                    JSONObject g = find("guardians", "DbName", s.getString("DbName"), "GaurdianID", s.getString("GaurdianID"));
                    regs.put(copy(reg).put("StudentName", s.getString("Name")).put("SchoolName", school.getString("SchoolName"))
                            .put("ClassSubClass", s.getString("ClassName") + " " + s.getString("SubClassName")).put("ClassID", s.getString("ClassID"))
                            .put("GaurdianAddress", g.getString("Address")).put("GaurdianPhone", "0" + g.getString("Phone")).put("GaurdianJob", g.getString("Job")));
                }
                return m.put("Registration", regs);
            }
            case 5: return m.put("Attendence", list(s.optJSONArray("attendance")));
            case 6: return m.put("Behavior", list(s.optJSONArray("behaviour")));
            case 7: return m.put("DailyBook", list(s.optJSONArray("dailybook")));
            default: return m.put("StdSuggests", list(s.optJSONArray("suggests")));
        }
    }

    String dailyBook(Map<String, String> req) throws JSONException {
        JSONObject school = find("schools", "DbName", req.get("DbName"));
        if (school == null) return new JSONObject().put("ErrorCode", "9999").put("ResponseStatusAndroid", "DB_NOT_FOUND").toString();
        JSONArray out = new JSONArray();
        // "FromGate": the gate answers for the guardian's students of every school
        for (String id : req.get("AllStds").split("\\|")) {
            JSONObject s = find("students", "StdID", id.trim());
            JSONArray book = s == null ? new JSONArray() : list(s.optJSONArray("dailybook"));
            for (int k = 0; k < book.length(); k++) {
                JSONObject b = book.getJSONObject(k);
                if (b.getString("DailyBookDate").equals(req.get("DailyBookDate"))) {
                    out.put(copy(b).put("OrgID", school(s.getString("DbName")).getString("OrgID")).put("StdID", id.trim()));
                }
            }
        }
        return new JSONObject().put("ErrorCode", "0000").put("DailyBook", encode(out, MODULE_B64)).toString();
    }

    String updateToken(Map<String, String> req) throws JSONException {
        JSONObject guardian = find("guardians", "DbName", req.get("DbName"), "GaurdianID", req.get("GardID"));
        if (guardian == null) return new JSONObject().put("ErrorCode", "0001").put("Status", "NOT_FOUND").toString();
        guardian.put("Token", req.get("GardToken"));
        return new JSONObject().put("ErrorCode", "0000").put("Status", "OK").toString();
    }

    String setLastLogin(JSONObject req) throws JSONException {
        JSONObject guardian = find("guardians", "DbName", req.optString("DbName"), "GaurdianID", req.optString("GardID"));
        if (guardian == null) return new JSONObject().put("ErrorCode", "0001").put("ResponseStatus", "NOT_FOUND").toString();
        guardian.put("LastLogin", req.getString("LastLoginDate"));
        return new JSONObject().put("ResponseStatus", "SERIAL_SENT_SUCCESSFULLY").put("ErrorCode", "0000").toString();
    }

    String saveSuggest(JSONObject req) throws JSONException {
        JSONObject student = find("students", "StdID", req.optString("StdID"), "DbName", req.optString("DbName"));
        if (student == null) return new JSONObject().put("ErrorCode", "0001").toString();
        if (!student.has("suggests")) student.put("suggests", new JSONArray());
        JSONArray suggests = student.getJSONArray("suggests");
        String text = new String(Base64.getMimeDecoder().decode(req.getString("SuggestText")), StandardCharsets.UTF_8);
        JSONObject suggest = req.getString("SuggestID").equals("0") ? null : find(suggests, "SuggestID", req.getString("SuggestID"));
        if (suggest == null) {
            int next = data.optInt("nextSuggestID", 1);
            data.put("nextSuggestID", next + 1);
            suggest = new JSONObject().put("SuggestID", String.valueOf(next)).put("YearID", school(student.getString("DbName")).getString("ActiveYear"))
                    .put("RegID", student.getString("RegID")).put("SubjectID", req.optString("SubjectID", "0")).put("SuggestDate", java.time.LocalDate.now().toString())
                    .put("ReplyText", "").put("Viewed", "0").put("ReplyUserID", "0");
            suggests.put(suggest);
        }
        suggest.put("SuggestCat", req.getString("SuggestCat")).put("SuggestTypeID", req.getString("SuggestTypeID"))
                .put("SuggestText", text).put("Deleted", req.getString("Deleted"));
        return new JSONObject().put("ErrorCode", "0000").put("SuggestID", suggest.getString("SuggestID")).toString();
    }

    String catchLog(JSONObject req) throws JSONException {
        JSONArray logs = req.getJSONArray("CatchLogs");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < logs.length(); i++) {
            data.getJSONArray("catchLogs").put(logs.getJSONObject(i));
            ids.append(i == 0 ? "" : ",").append(logs.getJSONObject(i).get("CatchLogID"));
        }
        return new JSONObject().put("ErrorCode", "0000").put("ResponseStatusAndroid", "SERIAL_SENT_SUCCESSFULLY")
                .put("SuccessfullSyncCatchLogIDs", ids.toString()).toString();
    }

    String messageDetails(Map<String, String> req) throws JSONException {
        JSONObject message = find("messages", "MessageID", String.valueOf(req.get("MessagID")).trim()); 
        if (message == null) return new JSONObject().put("ErrorCode", "0001").put("ResponseStatusAndroid", "MESSAGE_NOT_FOUND").toString();
        Object details = encode(message.get("Details"), MESSAGE_B64.getOrDefault(message.getString("Type"), new HashSet<>()));
        return new JSONObject().put("ErrorCode", "0000").put("ServerResponse", new JSONObject()
                .put("MessageDate", message.getString("MessageDate")).put("MessageDetails", details.toString())).toString();
    }

    String acknowledge(Map<String, String> req) throws JSONException {
        data.getJSONArray("acknowledged").put(new JSONObject(req));
        return new JSONObject().put("ErrorCode", "0000").toString();
    }

    // ---- helpers ----

    JSONObject school(String dbName) throws JSONException {
        return find("schools", "DbName", dbName);
    }

    /** The first item of a list in the data whose keys have these values (key, value, key, value ...). */
    JSONObject find(String list, String... keyValues) throws JSONException {
        return find(data.getJSONArray(list), keyValues);
    }

    public static JSONObject find(JSONArray items, String... keyValues) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean match = true;
            for (int k = 0; k < keyValues.length; k += 2) match &= item.optString(keyValues[k]).equals(keyValues[k + 1]);
            if (match) return item;
        }
        return null;
    }

    static JSONArray list(JSONArray items) throws JSONException {
        return items == null ? new JSONArray() : new JSONArray(items.toString());
    }

    static JSONObject copy(JSONObject item) throws JSONException {
        return new JSONObject(item.toString());
    }

    static JSONArray withId(JSONArray items, String stdId) throws JSONException {
        JSONArray out = list(items);
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("StdID", stdId);
        return out;
    }

    /** A copy with the named texts, at any depth, written as Base64 of their UTF-8 bytes. */
    static Object encode(Object value, Set<String> keys) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) out.put(encode(((JSONArray) value).get(i), keys));
            return out;
        }
        if (!(value instanceof JSONObject)) return value;
        JSONObject out = new JSONObject();
        for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = ((JSONObject) value).get(key);
            out.put(key, keys.contains(key) && v instanceof String
                    ? Base64.getEncoder().encodeToString(((String) v).getBytes(StandardCharsets.UTF_8)) : encode(v, keys));
        }
        return out;
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return out;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
