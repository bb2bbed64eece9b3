/*
 * Stand-in for the tracking company's web service. The real server commands the trackers, so it is
 * not rebuilt here; this one only lets the app's code run. It answers POST <ServerPath>/<Method>
 * the way app.common.WebServiceClient reads replies (the JSON text inside a <string> element, gzip
 * when the request asks for it), from a data file of users, devices, positions, alarm messages,
 * geofences, commands and voice messages, and keeps what the app writes in memory. It also answers
 * the share and payment services and the app's help page that the code names at fixed addresses
 * (stubs/server/hosts points those names at this machine); payment orders stay unpaid unless
 * markPaid says otherwise.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrackingServer {
    /** GetUserInfo/GetDeviceInfo flags, in the order of UpdateDeviceAlarmSet's alarmSet. */
    private static final String[] FLAGS = {"IsOpen", "IsSound", "IsShake", "IsSOS", "IsOffLine",
            "IsLowbat", "IsEnter", "IsExit", "IsPowerOff", "IsExpired", "IsVibrate"};
    private static final String[] COURSES = {"due north", "northeast", "due east", "southeast",
            "due south", "southwest", "due west", "northwest"};
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("y-M-d H:m[:s]");
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final long MINUTE = 60000, MIN_STOP = 3 * MINUTE;
    private static final double STOP_RADIUS = 100;

    private final JSONObject data;
    private final Map<Integer, List<Pos>> tracks = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> checkCodes = new HashMap<>();
    private final Map<String, JSONObject> shares = new HashMap<>();
    private final Map<String, Boolean> orders = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private int port;

    /** A position; stopEnd > 0 when the device stands still here for at least MIN_STOP. */
    private static class Pos {
        long t, stopEnd;
        double lat, lng, speed;
        String type, course;
        int id;
    }

    /** Who a request logged in as: a user (type 2) or a device (types 1 and 3). */
    private static class Login {
        JSONObject user, device;
    }

    private TrackingServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(Files.readString(dataFile));
        for (String key : new String[] {"users", "devices", "messages", "fences", "commands", "voices",
                "places", "commandFormats"}) {
            if (!data.has(key)) data.put(key, new JSONArray());
        }
        for (JSONObject u : list("users")) {
            fill(u, "UserName", u.optString("LoginName"), "HeadImg", "", "FirstName", "", "CellPhone", "",
                    "PrimaryEmail", "", "Address1", "", "ParentID", 0, "gaPhone", "");
            for (String f : FLAGS) fill(u, f, "1");
        }
        JSONObject positions = data.optJSONObject("positions");
        int id = 1;
        for (JSONObject d : list("devices")) {
            fill(d, "DeviceName", d.optString("SerialNumber"), "CellPhone", "", "CarNum", "", "PhoneNum", "",
                    "CarUserName", "", "HireExpireDate", "", "Model", 0, "ModelName", "", "gaPhone", "");
            for (String f : FLAGS) fill(d, f, "1");
            if (!d.has("VIP")) d.put("VIP", new JSONObject());
            fill(d.optJSONObject("VIP"), "IsVIP", "0", "VIPAddress", "0", "VIPUpload", "15", "VIPMsg", "",
                    "infoTitle", "", "Year1", "30", "Year2", "50", "Year3", "70", "infoArr", new JSONArray(),
                    "VIPPhone", "", "VIPWarnSet", "1-1-1-1-1-1-1-1");
            List<Pos> track = new ArrayList<>();
            JSONArray rows = positions == null ? null : positions.optJSONArray(d.optString("DeviceId"));
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray r = rows.optJSONArray(i);
                Pos p = new Pos();
                p.t = time(r.optString(0));
                p.lat = r.optDouble(1);
                p.lng = r.optDouble(2);
                p.speed = r.optDouble(3);
                p.type = r.optString(4, "1");
                track.add(p);
            }
            track.sort(Comparator.comparingLong(p -> p.t));
            for (int i = 0; i < track.size(); i++) {
                Pos p = track.get(i), prev = i > 0 ? track.get(i - 1) : null;
                p.id = id++;
                p.course = prev == null ? COURSES[0] : distance(prev.lat, prev.lng, p.lat, p.lng) < 1 ? prev.course
                        : COURSES[(int) Math.round(bearing(prev, p) / 45) % 8];
            }
            for (int i = 0; i < track.size(); ) {
                Pos a = track.get(i);
                int j = i;
                while (a.speed == 0 && j + 1 < track.size() && track.get(j + 1).speed == 0
                        && distance(a.lat, a.lng, track.get(j + 1).lat, track.get(j + 1).lng) < STOP_RADIUS) j++;
                long end = track.get(Math.min(j + 1, track.size() - 1)).t;
                if (a.speed == 0 && end - a.t >= MIN_STOP) a.stopEnd = end;
                i = j + 1;
            }
            tracks.put(d.optInt("DeviceId"), track);
        }
        for (JSONObject v : list("voices")) {
            files.put("/files/voice-" + v.optString("VoiceId") + ".amr", Base64.getDecoder().decode(v.optString("Data")));
        }
        files.put("/files/instructions.html", ("<html><body><p>"
                + data.optString("instructions", "Instructions for this tracker.") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        files.put("/acsh2.html", "<html><body><p>Help for this app.</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the given data file. */
    public static TrackingServer start(int port, Path dataFile) throws IOException, JSONException {
        TrackingServer server = new TrackingServer(dataFile);
        server.port = server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        return server;
    }

    /**
     * Also answers on the ports of the fixed addresses the code names (80 and 8083 plain, 443 TLS with
     * a certificate made here for the names in the JVM's hosts file, which this JVM's
     * HttpsURLConnection is told to trust).
     */
    public void serveFixedAddresses() throws Exception {
        listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 8083), 0));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        listen(https);
    }

    /** The value the app stores as its ServerPath preference. */
    public String serverPath() {
        return "http://127.0.0.1:" + port + "/service.asmx";
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
    }

    /** The live data, with what the app wrote; lock on this server while reading it. */
    public JSONObject data() {
        return data;
    }

    /** Adds an alarm message at the device's last position, as if the device had just sent it. */
    public synchronized int addMessage(int deviceId, int notificationType, String message) throws JSONException {
        List<Pos> track = tracks.get(deviceId);
        Pos p = track.isEmpty() ? new Pos() : track.get(track.size() - 1);
        int id = nextId("messages", "ExceptionID");
        data.optJSONArray("messages").put(new JSONObject().put("ExceptionID", id).put("DeviceID", deviceId)
                .put("NotificationType", notificationType).put("Message", message)
                .put("DeviceUTCTime", format(System.currentTimeMillis(), ZoneOffset.UTC)).put("Lat", p.lat).put("Lng", p.lng));
        return id;
    }

    /** Payment order numbers in the order they were made. */
    public synchronized List<String> orders() {
        return new ArrayList<>(orders.keySet());
    }

    public synchronized boolean isPaid(String orderNo) {
        return Boolean.TRUE.equals(orders.get(orderNo));
    }

    public synchronized void markPaid(String orderNo) {
        orders.put(orderNo, true);
    }

    /** The verification code UpdateGAPhoneCheck last issued for this phone number, or null. */
    public synchronized String checkCode(String phone) {
        for (String[] c : checkCodes.values()) if (c[0].equals(phone.trim())) return c[1];
        return null;
    }

    /** The parameters of the live share of a device (typeId 0 tracking, 1 history), or null. */
    public synchronized JSONObject share(int deviceId, int typeId) {
        return shares.get(deviceId + ":" + typeId);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/server/sample-data.json"));
        try {
            server.serveFixedAddresses();
        } catch (Exception e) {
            System.out.println("Fixed addresses not served: " + e);
        }
        System.out.println("Tracking server stand-in; ServerPath " + server.serverPath());
    }

    private int listen(HttpServer s) {
        s.createContext("/", this::exchange);
        s.start();
        servers.add(s);
        return s.getAddress().getPort();
    }

    private SSLContext tls() throws Exception {
        Path hosts = Path.of(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts"));
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(hosts)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) san.append(",dns:").append(words[i]);
        }
        Path file = Files.createTempDirectory("stand-in").resolve("tls.p12");
        char[] pass = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tls", "-keyalg", "EC", "-dname", "CN=tracking server stand-in",
                "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", "stand-in").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, pass);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("tls", keys.getCertificate("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> p = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String text;
            synchronized (this) {
                try {
                    text = answer(path.substring(path.lastIndexOf('/') + 1), p, "http://" + ex.getRequestHeaders().getFirst("Host"));
                } catch (RuntimeException | JSONException e) {
                    text = "{\"Code\":0,\"state\":-1,\"Message\":" + JSONObject.quote(e.toString()) + "}";
                }
            }
            body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                    + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(body);
                }
                body = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
        } else {
            synchronized (this) {
                body = files.get(path);
            }
            if (body == null) {
                body = new byte[0];
                status = 404;
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String method, Map<String, String> p, String base) throws JSONException {
        switch (method) {
            case "UpdateGAPhoneCheck": {
                String phone = p.get("PhoneNumber").trim();
                if (phone.replaceAll("\\D", "").length() < 11) return state(-1);
                String code = String.format("%06d", (int) (Math.random() * 1000000));
                checkCodes.put(p.get("TypeID") + ":" + p.get("ID"), new String[] {phone, code});
                return state(1);
            }
            case "UpdateGAPhone": {
                String[] c = checkCodes.get(p.get("TypeID") + ":" + p.get("ID"));
                if (!p.get("PhoneNumber").matches("\\d{11,}")) return state(-1);
                if (c == null || !c[0].equals(p.get("PhoneNumber")) || !c[1].equals(p.get("checkNumber"))) return state(-4);
                find("0".equals(p.get("TypeID")) ? "users" : "devices", "0".equals(p.get("TypeID")) ? "UserID" : "DeviceId",
                        p.get("ID")).put("gaPhone", c[0]);
                checkCodes.remove(p.get("TypeID") + ":" + p.get("ID"));
                return state(1);
            }
            case "GetVoiceList": {
                List<JSONObject> voices = filter("voices", v -> v.optString("DeviceID").equals(p.get("DeviceID")));
                voices.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("VoiceId")).reversed());
                int size = Integer.parseInt(p.get("PageCount")), from = (Integer.parseInt(p.get("PageNo")) - 1) * size;
                voices = voices.subList(Math.min(from, voices.size()), Math.min(from + size, voices.size()));
                return voices.isEmpty() ? state(2002) : new JSONObject().put("state", 0).put("arr", voices(voices, base)).toString();
            }
            case "GetVoiceNew": {
                List<JSONObject> voices = filter("voices", v -> v.optString("DeviceID").equals(p.get("DeviceID"))
                        && v.optInt("VoiceId") > Integer.parseInt(p.get("VoiceId")));
                voices.sort(Comparator.comparingInt(v -> v.optInt("VoiceId")));
                return new JSONObject().put("state", 0).put("arr", voices(voices, base)).toString();
            }
            case "DelDeviceVoice":
                return remove("voices", "VoiceId", p.get("VoiceID")) ? "1" : "0";
            case "SaveShareURL":
                shares.put(p.get("DeviceID") + ":" + p.get("TypeID"), new JSONObject(p));
                return new JSONObject().put("state", 0).put("url", base + "/share/" + p.get("DeviceID") + "-" + p.get("TypeID")).toString();
            case "ClearShareURL":
                shares.remove(p.get("DeviceID") + ":" + p.get("TypeID"));
                return state(0);
            default:
        }
        Login l = login(p);
        if (l == null) return "{\"Code\":4,\"state\":4,\"Message\":\"Wrong login name or password\"}";
        String deviceParam = p.containsKey("deviceId") ? p.get("deviceId") : p.get("DeviceId");
        JSONObject dev = null;
        for (JSONObject d : scope(l)) {
            if (deviceParam == null || Integer.parseInt(deviceParam) == 0 ? d == l.device : d.optString("DeviceId").equals(deviceParam)) dev = d;
        }
        return answer(method, p, base, l, dev);
    }

    /** The methods that need a login; dev is the device the request names (deviceId 0: the login's). */
    private String answer(String method, Map<String, String> p, String base, Login l, JSONObject dev) throws JSONException {
        JSONObject r = new JSONObject().put("Code", 1);
        JSONObject vip = dev == null ? null : dev.optJSONObject("VIP");
        Set<Integer> mine = new HashSet<>();
        for (JSONObject d : scope(l)) mine.add(d.optInt("DeviceId"));
        switch (method) {
            case "GetUserInfo":
                return l.user == null ? fail(0) : copy(l.user, r).toString();
            case "GetDeviceInfo":
                return dev == null ? fail(0) : copy(dev, r).toString();
            case "GetDeviceList": {
                int userId = Integer.parseInt(p.get("userId"));
                Set<Integer> tree = l.user == null ? null : subtree(l.user.optInt("UserID"));
                if (tree == null || !tree.contains(userId)) return fail(0);
                JSONObject u = find("users", "UserID", String.valueOf(userId));
                JSONArray users = new JSONArray().put(userEntry(u, u == l.user ? userId : u.optInt("ParentID")));
                for (JSONObject sub : filter("users", s -> s.optInt("ParentID") == userId)) users.put(userEntry(sub, userId));
                Set<String> selected = new HashSet<>(Arrays.asList(p.get("devices").split(",")));
                JSONArray devices = new JSONArray();
                for (JSONObject d : filter("devices", d -> d.optInt("ParentId") == userId)) devices.put(deviceEntry(d, selected));
                List<String> gone = new ArrayList<>();
                for (String id : selected) if (!id.isEmpty() && filter("devices", d -> d.optString("DeviceId").equals(id)
                        && tree.contains(d.optInt("ParentId"))).isEmpty()) gone.add(id);
                return r.put("UserCode", 1).put("UserList", users).put("DeviceCode", devices.length() > 0 ? 1 : 2)
                        .put("DeviceList", devices).put("RemoveDevices", String.join(",", gone)).toString();
            }
            case "GetAllDeviceByUserID": {
                String key = p.get("searchKey").toLowerCase();
                Set<String> selected = new HashSet<>(Arrays.asList(p.get("deviceIds").split(",")));
                JSONArray devices = new JSONArray();
                for (JSONObject d : scope(l)) {
                    if (d.optInt("DeviceId") > Integer.parseInt(p.get("maxDeviceId")) && devices.length() < Integer.parseInt(p.get("pageSize"))
                            && (d.optString("DeviceName") + " " + d.optString("SerialNumber") + " " + d.optString("CarNum")).toLowerCase().contains(key))
                        devices.put(deviceEntry(d, selected));
                }
                return devices.length() == 0 ? fail(2) : r.put("DeviceList", devices).toString();
            }
            case "ChangePassword": {
                JSONObject who = l.user != null ? l.user : l.device;
                if (!who.optString("Password").equals(p.get("oldPassword"))) return fail(3);
                who.put("Password", p.get("newPassword"));
                return r.toString();
            }
            case "UpdateUserInfo":
                l.user.put("UserName", p.get("userName")).put("FirstName", p.get("contact")).put("CellPhone", p.get("cellPhone"))
                        .put("PrimaryEmail", p.get("primaryEmail")).put("Address1", p.get("address1"));
                return r.toString();
            case "UpdateUserHeadPhoto": {
                String hex = p.get("photo");
                byte[] png = new byte[hex.length() / 2];
                for (int i = 0; i < png.length; i++) png[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                String name = "/files/head-" + l.user.optInt("UserID") + "-" + files.size() + ".png";
                files.put(name, png);
                l.user.put("HeadImg", base + name);
                return r.put("PhotoUrl", base + name).toString();
            }
            case "UpdateDeviveInfo":
                if (dev == null) return fail(0);
                for (JSONObject d : list("devices")) {
                    if (d != dev && !p.get("carNum").isEmpty() && d.optString("CarNum").equals(p.get("carNum"))) return fail(12);
                }
                dev.put("DeviceName", p.get("deviceName")).put("CarNum", p.get("carNum")).put("PhoneNum", p.get("phoneNum"))
                        .put("CarUserName", p.get("carUserName")).put("CellPhone", p.get("cellPhone"));
                return r.toString();
            case "UpdateDeviceAlarmSet": {
                JSONObject who = "0".equals(p.get("TypeId")) ? l.user : dev;
                String[] set = p.get("alarmSet").split("-");
                for (int i = 0; i < FLAGS.length; i++) who.put(FLAGS[i], set[i]);
                return r.toString();
            }
            case "CheckVersion":
                return r.put("AppVersion", data.opt("AppVersion") == null ? 0 : data.get("AppVersion")).toString();
            case "ExitAndroid":
                return r.toString();
            case "GetInstructionsUrl":
                return r.put("InstructionsUrl", base + "/files/instructions.html").toString();
            case "GetLocation": {
                JSONObject location = dev == null ? null : location(dev);
                return location == null ? fail(2) : copy(location, r).toString();
            }
            case "GetLocationList": {
                JSONArray locations = new JSONArray();
                List<String> ids = Arrays.asList(p.get("deviceIds").split(","));
                for (JSONObject d : scope(l)) {
                    JSONObject location = ids.contains(d.optString("DeviceId")) ? location(d) : null;
                    if (location != null) locations.put(location);
                }
                return locations.length() == 0 ? fail(2) : r.put("LocationList", locations).toString();
            }
            case "GetAddress":
            case "GetVIPAddressByLatlng":
                return r.put("Address", address(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))))
                        .put("DeviceID", dev == null ? 0 : dev.optInt("DeviceId")).toString();
            case "GetDevicesHistory": {
                if (dev == null) return fail(0);
                long from = time(p.get("startTime")), to = time(p.get("endTime"));
                int lbs = Integer.parseInt(p.get("showLBS"));
                JSONArray points = new JSONArray();
                for (Pos q : tracks.get(dev.optInt("DeviceId"))) {
                    boolean shown = "2".equals(q.type) ? lbs == 1 || lbs == 4 : !"3".equals(q.type) || lbs == 1 || lbs == 2;
                    if (q.t < from || q.t > to || !shown || points.length() >= Integer.parseInt(p.get("selectCount"))) continue;
                    points.put(new JSONObject().put("LocationID", q.id).put("DeviceUtcDate", format(q.t, ZoneOffset.UTC))
                            .put("Lat", q.lat).put("Lng", q.lng).put("Speed", q.speed).put("Course", q.course)
                            .put("CarNowStatus", q.speed > 0 ? "Move" : "Stop")
                            .put("StopTimeMinute", q.stopEnd > 0 ? (q.stopEnd - q.t) / MINUTE : 0).put("DataType", q.type));
                }
                if (points.length() == 0) return fail(2);
                JSONObject last = points.optJSONObject(points.length() - 1);
                return r.put("Devices", points).put("DeviceName", dev.optString("DeviceName"))
                        .put("LastLocationID", last.get("LocationID")).put("LastDeviceUtcDate", last.get("DeviceUtcDate")).toString();
            }
            case "GetDeviceSetFormat":
                return r.put("list", data.optJSONArray("commandFormats")).toString();
            case "GetCommandSet": {
                if (dev == null) return fail(0);
                JSONArray set = new JSONArray();
                JSONObject values = commandValues(dev);
                for (String c : values.keySet()) set.put(new JSONObject().put("Command", c).put("Value", values.get(c)));
                return r.put("List", set).toString();
            }
            case "SendCommand": {
                if (dev == null) return fail(0);
                boolean offline = "Offline".equals(status(dev));
                String name = p.get("commandType");
                for (JSONObject f : list("commandFormats")) {
                    if (!f.optString("model").equals(dev.optString("Model"))) continue;
                    for (int i = 0; i < f.optJSONArray("set").length(); i++) {
                        JSONObject item = f.optJSONArray("set").optJSONObject(i);
                        if (item.optString("command").equals(p.get("commandType"))) name = item.optString("name");
                    }
                }
                commandValues(dev).put(p.get("commandType"), p.get("commandParam"));
                data.optJSONArray("commands").put(new JSONObject().put("CommandID", nextId("commands", "CommandID"))
                        .put("DeviceID", dev.optInt("DeviceId")).put("CommandName", name).put("SendResult", offline ? "Stored" : "Sent")
                        .put("SendTime", format(System.currentTimeMillis(), ZoneOffset.UTC)).put("ResultState", "").put("ResponseTime", ""));
                return r.put("Code", offline ? 13 : 1).toString();
            }
            case "GetSendCommands": {
                if (dev == null) return fail(0);
                int max = Integer.parseInt(p.get("maxCommandId")), size = Integer.parseInt(p.get("pageSize"));
                List<JSONObject> rows = filter("commands", c -> c.optInt("DeviceID") == dev.optInt("DeviceId") && c.optInt("CommandID") > max);
                rows.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("CommandID")).reversed());
                int from = max > 0 ? 0 : (Integer.parseInt(p.get("pageNo")) - 1) * size;
                rows = rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
                return rows.isEmpty() ? fail(2) : r.put("CmdQueueList", new JSONArray(rows)).toString();
            }
            case "GetGeofenceList": {
                if (dev == null) return fail(0);
                List<JSONObject> fences = filter("fences", f -> f.optInt("DeviceID") == dev.optInt("DeviceId"));
                return fences.isEmpty() ? fail(2) : r.put("GeoFenceList", new JSONArray(fences)).toString();
            }
            case "SetGeoFence":
            case "UpdateGeoFence": {
                if (dev == null) return fail(0);
                JSONObject fence = "SetGeoFence".equals(method) ? new JSONObject() : find("fences", "GeofenceID", p.get("geoFenceId"));
                if (fence == null || fence.has("DeviceID") && !mine.contains(fence.optInt("DeviceID"))) return fail(0);
                if (!fence.has("GeofenceID")) {
                    fence.put("GeofenceID", nextId("fences", "GeofenceID")).put("DeviceID", dev.optInt("DeviceId"))
                            .put("CreatedTime", format(System.currentTimeMillis(), ZoneOffset.UTC));
                    data.optJSONArray("fences").put(fence);
                }
                fence.put("FenceName", p.get("fenceName")).put("GeoFenceType", p.get("geoFenceType"))
                        .put("Latitude", Double.parseDouble(p.get("lat"))).put("Longitude", Double.parseDouble(p.get("lng")))
                        .put("Radius", Integer.parseInt(p.get("radius"))).put("Entry", p.get("entry")).put("Exit", p.get("exit"));
                return r.toString();
            }
            case "DelGeoFence": {
                JSONObject fence = find("fences", "GeofenceID", p.get("geoFenceId"));
                if (fence == null || !mine.contains(fence.optInt("DeviceID"))) return fail(0);
                remove("fences", "GeofenceID", p.get("geoFenceId"));
                return r.toString();
            }
            case "GetExceptionMessage":
            case "GetNewWarn": {
                boolean warn = "GetNewWarn".equals(method);
                int id = Integer.parseInt(p.get(warn ? "maxMessageId" : "messageId")), isNew = warn ? 0 : Integer.parseInt(p.get("isNew"));
                List<JSONObject> rows = filter("messages", m -> (dev == null || warn ? mine.contains(m.optInt("DeviceID")) : m.optInt("DeviceID") == dev.optInt("DeviceId"))
                        && (isNew == 2 || (isNew == 0 ? m.optInt("ExceptionID") > id : m.optInt("ExceptionID") < id)));
                rows.sort(Comparator.comparingInt((JSONObject m) -> m.optInt("ExceptionID")).reversed());
                rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(p.get("pageSize"))));
                JSONArray list = new JSONArray();
                for (JSONObject m : rows) list.put(copy(m, new JSONObject()).put("DeviceName",
                        find("devices", "DeviceId", m.optString("DeviceID")).optString("DeviceName"))
                        .put("DeviceUTCTime", format(time(m.optString("DeviceUTCTime")), ZoneOffset.UTC)));
                return rows.isEmpty() ? fail(2) : r.put("MessageList", list).toString();
            }
            case "DeleteExceptionMessage":
                for (String id : p.get("exceptionIds").split(",")) {
                    JSONObject m = find("messages", "ExceptionID", id);
                    if (m != null && mine.contains(m.optInt("DeviceID"))) remove("messages", "ExceptionID", id);
                }
                return r.toString();
            case "GetReport":
            case "GetStopReport":
                return dev == null ? fail(0) : report(dev, p, "GetStopReport".equals(method), r);
            case "GetVIPInfo":
                return vip == null ? state(1) : copy(vip, new JSONObject().put("state", 0)).toString();
            case "UpdateVIPPhone":
                if (vip == null || !"1".equals(vip.optString("IsVIP"))) return state(1);
                vip.put("VIPPhone", p.get("VIPPhone")).put("VIPWarnSet", p.get("VIPWarnSet"));
                return state(2005);
            case "UpdateVIPInfo":
                if (vip == null || !"1".equals(vip.optString("IsVIP"))) return state(1);
                vip.put("0".equals(p.get("MethodType")) ? "VIPAddress" : "VIPUpload", p.get("VIPParameter"));
                return state(2005);
            case "WxPay":
            case "WxPayNew":
            case "AliPay":
            case "AliPayNew": {
                String order = "SO" + (orders.size() + 1);
                orders.put(order, false);
                if (method.startsWith("Ali")) {
                    // The order string holds only out_trade_no, total_amount and subject, with no
                    // app_id, sign_type or sign as an Alipay app payment order string carries.
                    return new JSONObject().put("Code", 0).put("result", "out_trade_no=" + order + "&total_amount="
                            + p.get("WIDtotal_fee") + "&subject=" + p.get("WIDsubject")).toString();
                }
                // The sign is a hex Java hashCode and partnerid a fixed word, not a signature made
                // with the merchant's key as WeChat Pay's app payment parameters carry.
                return new JSONObject().put("Code", 0).put("partnerid", "stand-in").put("prepay_id", order)
                        .put("nonce_str", Integer.toHexString(order.hashCode())).put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("package", "Sign=WXPay").put("sign", Integer.toHexString((order + p.get("TotalFee")).hashCode())).toString();
            }
            // An unknown method name reaches this only after the login check, so it gets Code 4 or
            // Code 0 as JSON, whereas an ASP.NET .asmx service rejects an unknown method with HTTP
            // 500 before any method runs.
            default:
                return fail(0);
        }
    }

    /** GetReport: one row a local day with positions; GetStopReport: one row a stop starting in the span. */
    private String report(JSONObject dev, Map<String, String> p, boolean stops, JSONObject r) throws JSONException {
        String gmt = p.get("GMT").replace("GMT", "");
        ZoneOffset zone = ZoneOffset.of(gmt.startsWith("-") || gmt.startsWith("+") ? gmt : "+" + gmt);
        LocalDate start = LocalDateTime.parse(p.get("StartDates").replace('/', '-'), IN).toLocalDate();
        LocalDate end = LocalDateTime.parse(p.get("EndDates").replace('/', '-'), IN).toLocalDate();
        List<Pos> track = tracks.get(dev.optInt("DeviceId"));
        JSONArray rows = new JSONArray();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            long from = day.atStartOfDay().toEpochSecond(zone) * 1000, to = from + 24 * 60 * MINUTE;
            double metres = 0;
            int points = 0, stopCount = 0;
            for (int i = 0; i < track.size(); i++) {
                Pos q = track.get(i);
                if (q.t < from || q.t >= to) continue;
                points++;
                if (i > 0 && track.get(i - 1).t >= from) metres += distance(track.get(i - 1).lat, track.get(i - 1).lng, q.lat, q.lng);
                if (q.stopEnd == 0) continue;
                stopCount++;
                if (stops) rows.put(new JSONObject().put("startTime", format(q.t, zone)).put("endTime", format(q.stopEnd, zone))
                        .put("timediffMinute", String.valueOf((q.stopEnd - q.t) / MINUTE)).put("address", address(q.lat, q.lng))
                        .put("longitude", String.valueOf(q.lng)).put("latitude", String.valueOf(q.lat)));
            }
            List<JSONObject> warns = filter("messages", m -> m.optInt("DeviceID") == dev.optInt("DeviceId")
                    && time(m.optString("DeviceUTCTime")) >= from && time(m.optString("DeviceUTCTime")) < to);
            if (!stops && points > 0) rows.put(new JSONObject().put("name", dev.optString("DeviceName"))
                    .put("distance", String.format(java.util.Locale.ROOT, "%.2f", metres / 1000))
                    .put("warnCount", String.valueOf(warns.size())).put("stopCount", String.valueOf(stopCount))
                    .put("speedLimitCount", String.valueOf(warns.stream().filter(m -> m.optInt("NotificationType") == 4).count()))
                    .put("createDate", day.toString()));
        }
        return rows.length() == 0 ? fail(2) : r.put("reports", rows).toString();
    }

    private Login login(Map<String, String> p) {
        String name = p.containsKey("loginName") ? p.get("loginName") : p.get("LoginName");
        String password = p.containsKey("password") ? p.get("password") : p.get("Password");
        String type = p.containsKey("loginType") ? p.get("loginType") : p.getOrDefault("LoginType", "2");
        Login l = new Login();
        if ("2".equals(type)) l.user = find("users", "LoginName", name);
        else l.device = find("devices", "1".equals(type) ? "SerialNumber" : "CarNum", name);
        JSONObject who = l.user != null ? l.user : l.device;
        return who != null && who.optString("Password").equals(password) ? l : null;
    }

    private List<JSONObject> scope(Login l) {
        if (l.device != null) return List.of(l.device);
        Set<Integer> tree = subtree(l.user.optInt("UserID"));
        return filter("devices", d -> tree.contains(d.optInt("ParentId")));
    }

    private Set<Integer> subtree(int userId) {
        Set<Integer> tree = new HashSet<>(List.of(userId));
        for (int size = 0; size != tree.size(); ) {
            size = tree.size();
            for (JSONObject u : list("users")) if (tree.contains(u.optInt("ParentID"))) tree.add(u.optInt("UserID"));
        }
        return tree;
    }

    private JSONObject userEntry(JSONObject u, int parent) throws JSONException {
        return new JSONObject().put("UserID", u.optInt("UserID")).put("UserName", u.optString("UserName"))
                .put("HeadImg", u.optString("HeadImg")).put("ParentID", String.valueOf(parent))
                .put("IsSelected", u.optString("IsSelected", "0"));
    }

    private JSONObject deviceEntry(JSONObject d, Set<String> selected) throws JSONException {
        JSONObject e = new JSONObject();
        for (String k : new String[] {"DeviceId", "CellPhone", "DeviceName", "SerialNumber", "ShowDW", "Model", "ModelName"}) {
            if (d.has(k)) e.put(k, d.get(k));
        }
        return e.put("CarNowStatus", status(d)).put("ParentId", d.optString("ParentId"))
                .put("IsSelected", selected.contains(d.optString("DeviceId")) ? "1" : "0");
    }

    private JSONObject location(JSONObject d) throws JSONException {
        List<Pos> track = tracks.get(d.optInt("DeviceId"));
        if (track.isEmpty()) return null;
        int i = track.size() - 1;
        Pos q = track.get(i);
        while (q.speed == 0 && i > 0 && track.get(i - 1).speed == 0
                && distance(track.get(i - 1).lat, track.get(i - 1).lng, q.lat, q.lng) < STOP_RADIUS) i--;
        return new JSONObject().put("DeviceID", d.optInt("DeviceId")).put("DeviceName", d.optString("DeviceName"))
                .put("DeviceUtcDate", format(q.t, ZoneOffset.UTC)).put("Latitude", q.lat).put("Longitude", q.lng)
                .put("OLat", q.lat).put("OLng", q.lng).put("Course", q.course).put("Speed", q.speed == Math.rint(q.speed) ? String.valueOf((long) q.speed) : String.valueOf(q.speed))
                .put("CarNowStatus", status(d)).put("Status", d.optString("Status"))
                .put("CarStopTime", String.valueOf(q.speed > 0 ? 0 : (q.t - track.get(i).t) / MINUTE));
    }

    /** The last value sent with each command to the device (data: "commandValues": {"<DeviceId>": {command: value}}). */
    private JSONObject commandValues(JSONObject d) throws JSONException {
        if (!data.has("commandValues")) data.put("commandValues", new JSONObject());
        JSONObject all = data.optJSONObject("commandValues");
        if (!all.has(d.optString("DeviceId"))) all.put(d.optString("DeviceId"), new JSONObject());
        return all.optJSONObject(d.optString("DeviceId"));
    }

    private String status(JSONObject d) {
        List<Pos> track = tracks.get(d.optInt("DeviceId"));
        if (!d.optString("CarNowStatus").isEmpty()) return d.optString("CarNowStatus");
        return track.isEmpty() ? "Offline" : track.get(track.size() - 1).speed > 0 ? "Move" : "Stop";
    }

    /** The nearest named place of the data within 2 km, or "" (no address). */
    private String address(double lat, double lng) {
        String name = "";
        double best = 2000;
        for (JSONObject place : list("places")) {
            double m = distance(lat, lng, place.optDouble("lat"), place.optDouble("lng"));
            if (m < best) {
                best = m;
                name = place.optString("name");
            }
        }
        return name;
    }

    private JSONArray voices(List<JSONObject> voices, String base) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject v : voices) arr.put(new JSONObject().put("VoiceId", v.optString("VoiceId"))
                .put("Path", base + "/files/voice-" + v.optString("VoiceId") + ".amr").put("CreateTime", format(time(v.optString("CreateTime")), ZoneOffset.UTC))
                .put("Length", v.optString("Length", "0")).put("Source", v.optString("Source", "1")));
        return arr;
    }

    private List<JSONObject> list(String key) {
        return filter(key, o -> true);
    }

    private List<JSONObject> filter(String key, Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray arr = data.optJSONArray(key);
        for (int i = 0; i < arr.length(); i++) if (test.test(arr.optJSONObject(i))) found.add(arr.optJSONObject(i));
        return found;
    }

    private JSONObject find(String key, String field, String value) {
        List<JSONObject> found = filter(key, o -> o.optString(field).equals(value));
        return value == null || found.isEmpty() ? null : found.get(0);
    }

    private boolean remove(String key, String field, String value) {
        JSONArray arr = data.optJSONArray(key);
        for (int i = 0; i < arr.length(); i++) {
            if (arr.optJSONObject(i).optString(field).equals(value)) {
                arr.remove(i);
                return true;
            }
        }
        return false;
    }

    private int nextId(String key, String field) {
        int max = 0;
        for (JSONObject o : list(key)) max = Math.max(max, o.optInt(field));
        return max + 1;
    }

    /** Copies a record's fields into a reply, leaving out the password and the VIP record. */
    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (String k : from.keySet()) if (!k.equals("Password") && !k.equals("VIP")) to.put(k, from.get(k));
        return to;
    }

    private static void fill(JSONObject o, Object... pairs) throws JSONException {
        for (int i = 0; i < pairs.length; i += 2) if (!o.has((String) pairs[i])) o.put((String) pairs[i], pairs[i + 1]);
    }

    private static String fail(int code) {
        return "{\"Code\":" + code + ",\"Message\":\"" + (code == 2 ? "No data" : "Failed") + "\"}";
    }

    private static String state(int state) {
        return "{\"state\":" + state + "}";
    }

    /** A UTC time of the data or of a request ("2025-05-12 08:00:00", '/' also read; seconds optional). */
    private static long time(String text) {
        return LocalDateTime.parse(text.trim().replace('/', '-').replace('T', ' '), IN).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    private static String format(long millis, ZoneOffset zone) {
        return LocalDateTime.ofEpochSecond(millis / 1000, 0, zone).format(OUT);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double bearing(Pos a, Pos b) {
        double y = Math.sin(Math.toRadians(b.lng - a.lng)) * Math.cos(Math.toRadians(b.lat));
        double x = Math.cos(Math.toRadians(a.lat)) * Math.sin(Math.toRadians(b.lat))
                - Math.sin(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.cos(Math.toRadians(b.lng - a.lng));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
