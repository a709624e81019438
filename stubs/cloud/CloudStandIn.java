/*
 * Cloud stand-in: a stand-in for the services on the internet the app talks to over HTTP, a small
 * plain-JVM HTTP server on this machine (com.sun.net.httpserver, no android.* classes). It is not
 * part of the app. Its state (accounts, sign-ins, DID bindings, drive files, push registrations,
 * firmware files, wake-up requests) is kept in memory while it runs, starting from a small file.
 *
 * - Sign-in service, as the class comment of the app's JswOmgWebController lays it out: the API
 *   (/api/login, /api/logout, /api/did/status, /api/did/edit, /api/drive) and the web pages the
 *   app's WebView shows (/web/login, /web/account, /web/omg/devices, /web/wapp/devices), whose
 *   forms sign in, sign up, change the password and bind or unbind DIDs, and which end at the
 *   /app/setup-done, /app/setup-later and /app/close addresses the app catches. Signing in on a
 *   page hands the account and its login key on in the address; /api/login trades them for a
 *   token.
 * - Drive (JswDriveManager's class comment): each account has one drive; a DID bound to the
 *   account records to it, in a folder named by the DID. /drive/api/init, folder, files, delete;
 *   /drive/files/ID downloads a file; /drive/api/upload?drive=NAME&folder=DID&type=image|video
 *   &title=T&dateTime=MS&photoNumber=N (the file's bytes as the body) stands for a camera's upload.
 * - Push server (ServerUtilities): GET /apns.php?cmd=reg_client|reg_mapping|unmappingbydid&...
 * - Firmware server (P2PDev's firmware addresses, OTAManager): GET /download/FOLDER/version.xml,
 *   the image and its MD5 file that version.xml names. An image made here starts with the line
 *   "FWIMAGE FOLDER VERSION" (the camera stand-in reads its new version from it).
 * - Wake-up (P2PDev.wakeUp): POST /cgi-bin/wakeup.cgi {"prefix", "sn", "mac"}, kept in a list.
 *
 * Start (from the project folder; it prints the settings that point the app at it):
 *   mvn -B -o -q compile exec:java -Dexec.mainClass=cloud.CloudStandIn -Dcloud.port=18200
 * Settings (-D...): cloud.file (default stubs/cloud/cloud.properties), cloud.host (127.0.0.1),
 * cloud.port (18200). The app then takes -Dcloud.domain=http://127.0.0.1:18200 (the sign-in
 * service and drive, instead of the string resource config_cloud_server_domain),
 * -Dfirmware.server=http://127.0.0.1:18200, -Dwakeup.server=http://127.0.0.1:18200 and
 * -Dpush.server=http://127.0.0.1:18200.
 *
 * File (Java properties), each list numbered 1, 2, ... up to the first number missing:
 *   account.N.name, account.N.password, account.N.devices (DIDs bound to it, comma-separated)
 *   firmware.N.folder (under /download/), firmware.N.version (the number version.xml carries,
 *     e.g. 640 for 0.6.4.0), firmware.N.size (bytes of the image), firmware.N.md5 (optional: the
 *     digest to publish instead of the image's own, to try a download that fails its check)
 *   drive.N.did, drive.N.minutesAgo, drive.N.photos (photos of one event, JPEGs made here)
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudStandIn {

    public static final String DEFAULT_FILE = "stubs/cloud/cloud.properties";
    public static final int DEFAULT_PORT = 18200;

    private static final SecureRandom random = new SecureRandom();

    /** An account of the sign-in service, with its drive. */
    private static final class Account {
        final String name;
        String password;
        /** Handed on by the pages at sign-in; a new one with each password change. */
        String key = randomText();
        final String driveName;
        final String driveToken = randomText();
        /** DID (upper case) -> binding. */
        final Map<String, Binding> devices = new LinkedHashMap<>();

        Account(String name, String password, String driveName) {
            this.name = name;
            this.password = password;
            this.driveName = driveName;
        }
    }

    private static final class Binding {
        final String did;
        String name;
        String password;

        Binding(String did, String name) {
            this.did = did;
            this.name = name;
        }
    }

    private static final class DriveFile {
        final String id;
        final String driveName;
        final String folder;
        final String title;
        final String type;
        final long dateTime;
        final int photoNumber;
        final byte[] bytes;

        DriveFile(String id, String driveName, String folder, String title, String type, long dateTime, int photoNumber, byte[] bytes) {
            this.id = id;
            this.driveName = driveName;
            this.folder = folder;
            this.title = title;
            this.type = type;
            this.dateTime = dateTime;
            this.photoNumber = photoNumber;
            this.bytes = bytes;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, byte[]> firmwareFiles = new HashMap<>();
    private final Map<String, String> pushClients = new HashMap<>();
    private final Map<String, Set<String>> pushMappings = new HashMap<>();
    private final List<String> wakeUps = new ArrayList<>();
    private int nextFileId = 1;
    private HttpServer server;

    /** Reads the file; start() opens the port. */
    public CloudStandIn(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (int n = 1; properties.getProperty("account." + n + ".name") != null; n++) {
            Account account = addAccount(properties.getProperty("account." + n + ".name").trim(),
                    properties.getProperty("account." + n + ".password", "").trim());
            for (String did : properties.getProperty("account." + n + ".devices", "").split(",")) {
                if (!did.trim().isEmpty()) {
                    account.devices.put(did.trim().toUpperCase(), new Binding(did.trim(), did.trim()));
                }
            }
        }
        for (int n = 1; properties.getProperty("firmware." + n + ".folder") != null; n++) {
            String folder = properties.getProperty("firmware." + n + ".folder").trim();
            int version = Integer.parseInt(properties.getProperty("firmware." + n + ".version").trim());
            int size = Integer.parseInt(properties.getProperty("firmware." + n + ".size", "20000").trim());
            publishFirmware(folder, version, firmwareImage(folder, version, size), properties.getProperty("firmware." + n + ".md5"));
        }
        for (int n = 1; properties.getProperty("drive." + n + ".did") != null; n++) {
            String did = properties.getProperty("drive." + n + ".did").trim();
            long time = System.currentTimeMillis() - 60000L * Integer.parseInt(properties.getProperty("drive." + n + ".minutesAgo", "0").trim());
            int photos = Integer.parseInt(properties.getProperty("drive." + n + ".photos", "1").trim());
            Account account = accountOf(did);
            for (int photo = 1; account != null && photo <= photos; photo++) {
                addDriveFile(account.driveName, did, "event_" + time + "_" + photo + ".jpg", "image", time, photo, photo(n * 7 + photo));
            }
        }
    }

    /** Listens at host:port (0 for a free port). */
    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        log("accounts " + accounts.keySet() + ", firmware " + firmwareFiles.keySet() + ": HTTP at " + baseUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the app as cloud.domain, firmware.server, wakeup.server and push.server. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + port();
    }

    /**
     * Publishes a firmware in folder (under /download/): version.xml naming the image and its MD5
     * file; md5 null publishes the image's own digest.
     */
    public synchronized void publishFirmware(String folder, int version, byte[] image, String md5) {
        String imageName = "fw_" + version + ".bin";
        String md5Name = "fw_" + version + ".md5";
        firmwareFiles.put(folder + "/" + imageName, image);
        firmwareFiles.put(folder + "/" + md5Name, ((md5 == null ? md5(image) : md5) + "  " + imageName + "\n").getBytes(StandardCharsets.UTF_8));
        firmwareFiles.put(folder + "/version.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<firmware>\n"
                + "  <version>" + version + "</version>\n  <image_file>" + imageName + "</image_file>\n"
                + "  <image_md5>" + md5Name + "</image_md5>\n</firmware>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A firmware image: the line "FWIMAGE folder version", then size bytes in all. */
    public static byte[] firmwareImage(String folder, int version, int size) {
        byte[] head = ("FWIMAGE " + folder + " " + version + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] image = new byte[Math.max(size, head.length)];
        new Random(version).nextBytes(image);
        System.arraycopy(head, 0, image, 0, head.length);
        return image;
    }

    /** The name did is bound under to account, or null when it is not bound to it. */
    public synchronized String boundName(String account, String did) {
        Account holder = accounts.get(account.toLowerCase());
        Binding binding = holder == null ? null : holder.devices.get(did.toUpperCase());
        return binding == null ? null : binding.name;
    }

    /** The view password the app last sent for did (editDid), or null. */
    public synchronized String boundPassword(String account, String did) {
        Account holder = accounts.get(account.toLowerCase());
        Binding binding = holder == null ? null : holder.devices.get(did.toUpperCase());
        return binding == null ? null : binding.password;
    }

    /** How many tokens of account have not been signed out (one a sign-in). */
    public synchronized int signIns(String account) {
        Account holder = accounts.get(account.toLowerCase());
        int count = 0;
        for (Account each : tokens.values()) {
            if (each == holder) {
                count++;
            }
        }
        return count;
    }

    /** The wake-up requests so far, each as "prefix-sn mac". */
    public synchronized List<String> wakeUps() {
        return new ArrayList<>(wakeUps);
    }

    /** The DIDs the push server maps to each registered phone's token. */
    public synchronized Map<String, Set<String>> pushMappings() {
        Map<String, Set<String>> copy = new HashMap<>();
        pushMappings.forEach((token, dids) -> copy.put(token, new LinkedHashSet<>(dids)));
        return copy;
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String location;

        static Reply json(String json) {
            Reply reply = new Reply();
            reply.body = json.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply status(int status) {
            Reply reply = json("{\"error\": " + status + "}");
            reply.status = status;
            return reply;
        }

        static Reply html(String title, String body) {
            Reply reply = new Reply();
            reply.type = "text/html; charset=utf-8";
            reply.body = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + escape(title) + "</title></head>\n<body><h2>" + escape(title) + "</h2>\n" + body + "\n</body></html>\n")
                    .getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply redirect(String location) {
            Reply reply = new Reply();
            reply.status = 302;
            reply.location = location;
            return reply;
        }

        static Reply bytes(String type, byte[] body) {
            Reply reply = new Reply();
            reply.type = type;
            reply.body = body;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                query.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                reply = route(method, path, query, body, bearer);
            }
            log(method + " " + exchange.getRequestURI() + " -> " + reply.status);
        } catch (RuntimeException e) {
            log("failed: " + e);
            reply = Reply.status(400);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, String bearer) {
        if (path.startsWith("/download/")) {
            byte[] file = firmwareFiles.get(path.substring("/download/".length()));
            return file == null ? Reply.status(404) : Reply.bytes(path.endsWith(".xml") ? "text/xml" : "application/octet-stream", file);
        }
        if (path.startsWith("/drive/")) {
            return drive(method, path, query, body, bearer);
        }
        if (path.startsWith("/web/")) {
            return web(method, path, query);
        }
        switch (path) {
            case "/api/login": {
                Map<String, String> request = Json.parse(body);
                Account account = accounts.get(lower(request.get("account")));
                if (account == null || !account.key.equals(request.get("key"))) {
                    return Reply.json("{\"code\": -1}");
                }
                String token = randomText();
                tokens.put(token, account);
                return Reply.json("{\"code\": 0, \"token\": " + Json.quote(token) + "}");
            }
            case "/api/logout":
                tokens.remove(bearer);
                return Reply.json("{\"code\": 0}");
            case "/api/did/status": {
                Account account = tokens.get(bearer);
                if (account == null) {
                    return Reply.status(401);
                }
                Binding binding = account.devices.get(upper(query.get("did")));
                return Reply.json(binding == null ? "{\"code\": -1}"
                        : "{\"code\": 0, \"did\": " + Json.quote(binding.did) + ", \"name\": " + Json.quote(binding.name) + "}");
            }
            case "/api/did/edit": {
                Account account = tokens.get(bearer);
                if (account == null) {
                    return Reply.status(401);
                }
                Map<String, String> request = Json.parse(body);
                Binding binding = account.devices.get(upper(request.get("did")));
                if (binding == null) {
                    return Reply.json("{\"code\": -1}");
                }
                binding.name = request.get("name");
                binding.password = request.get("password");
                return Reply.json("{\"code\": 0}");
            }
            case "/api/drive": {
                Account account = tokens.get(bearer);
                if (account == null) {
                    return Reply.status(401);
                }
                if (!account.devices.containsKey(upper(query.get("did")))) {
                    return Reply.json("{\"bindingType\": -2}");
                }
                return Reply.json("{\"bindingType\": 0, \"bindingDrive\": " + Json.quote(account.driveName)
                        + ", \"driveToken\": " + Json.quote(account.driveToken) + "}");
            }
            case "/app/setup-done":
            case "/app/setup-later":
            case "/app/close":
                return Reply.html("Cloud setup", "<p>You can go back to the app.</p>");
            case "/apns.php":
                return push(query);
            case "/cgi-bin/wakeup.cgi": {
                Map<String, String> request = Json.parse(body);
                if (request.get("prefix") == null || request.get("sn") == null) {
                    return Reply.json("{\"code\": -1}");
                }
                wakeUps.add(request.get("prefix") + "-" + request.get("sn") + " " + request.get("mac"));
                return Reply.json("{\"code\": 0}");
            }
            default:
                return Reply.status(404);
        }
    }

    // ---- web pages ----

    private Reply web(String method, String path, Map<String, String> query) {
        String did = query.get("did");
        String name = query.get("name");
        Account signedIn = tokens.get(query.get("token"));
        if (signedIn == null) {
            Account account = accounts.get(lower(query.get("account")));
            if (account != null && account.key.equals(query.get("key"))) {
                signedIn = account;
            }
        }
        switch (path) {
            case "/web/login":
                if ("POST".equals(method)) {
                    Account account = accounts.get(lower(query.get("account")));
                    if (account == null || !account.password.equals(query.get("password"))) {
                        return loginPage(did, name, "Wrong account or password.");
                    }
                    return Reply.redirect(devicesAddress(account, did, name));
                }
                return loginPage(did, name, null);
            case "/web/account":
                if (signedIn == null) {
                    return Reply.html("Create an account", form("/web/account/signup", did, name, null,
                            field("account", "Account (e-mail)", "text") + field("password", "Password", "password"), "Sign up")
                            + "<p><a href=\"" + address("/web/login", "did", did, "name", name) + "\">I have an account</a></p>");
                }
                return Reply.html("Account " + signedIn.name, "<p>Signed in as " + escape(signedIn.name) + ".</p>"
                        + form("/web/account/password", did, name, signedIn, field("password", "Password", "password")
                        + field("newPassword", "New password", "password"), "Change password")
                        + "<p><a href=\"" + devicesAddress(signedIn, did, name) + "\">Devices</a> | <a href=\"/app/close\">Close</a></p>");
            case "/web/account/signup": {
                String account = query.get("account");
                if (account == null || account.trim().isEmpty() || query.get("password") == null || query.get("password").isEmpty()) {
                    return Reply.html("Create an account", "<p>Account and password are needed.</p><p><a href=\""
                            + address("/web/account", "did", did, "name", name) + "\">Back</a></p>");
                }
                if (accounts.containsKey(account.trim().toLowerCase())) {
                    return Reply.html("Create an account", "<p>" + escape(account) + " exists already.</p><p><a href=\""
                            + address("/web/login", "did", did, "name", name) + "\">Sign in</a></p>");
                }
                return Reply.redirect(devicesAddress(addAccount(account.trim(), query.get("password")), did, name));
            }
            case "/web/account/password":
                if (signedIn == null || !signedIn.password.equals(query.get("password")) || query.get("newPassword") == null
                        || query.get("newPassword").isEmpty()) {
                    return Reply.html("Change password", "<p>The password was not changed.</p><p><a href=\"/app/close\">Close</a></p>");
                }
                signedIn.password = query.get("newPassword");
                signedIn.key = randomText();
                return Reply.redirect("/app/close");
            case "/web/omg/devices":
            case "/web/wapp/devices":
                if (signedIn == null) {
                    return Reply.redirect(address("/web/login", "did", did, "name", name));
                }
                return devicesPage(signedIn, did, name);
            case "/web/omg/devices/bind":
                if (signedIn == null || did == null || did.isEmpty()) {
                    return Reply.status(403);
                }
                Account holder = accountOf(did);
                if (holder != null && holder != signedIn) {
                    return Reply.html("Devices", "<p>" + escape(did) + " is bound to another account.</p><p><a href=\""
                            + devicesAddress(signedIn, null, null) + "\">Back</a></p>");
                }
                signedIn.devices.put(did.toUpperCase(), new Binding(did, name == null || name.isEmpty() ? did : name));
                return Reply.redirect(address("/app/setup-done", "account", signedIn.name, "key", signedIn.key));
            case "/web/omg/devices/unbind":
                if (signedIn == null || did == null) {
                    return Reply.status(403);
                }
                signedIn.devices.remove(did.toUpperCase());
                return Reply.redirect(devicesAddress(signedIn, null, null));
            default:
                return Reply.status(404);
        }
    }

    private Reply loginPage(String did, String name, String error) {
        return Reply.html("Sign in", (error == null ? "" : "<p><b>" + escape(error) + "</b></p>")
                + form("/web/login", did, name, null, field("account", "Account (e-mail)", "text") + field("password", "Password", "password"), "Sign in")
                + "<p><a href=\"" + address("/web/account", "did", did, "name", name) + "\">Create an account</a> | "
                + "<a href=\"/app/setup-later\">Later</a> | <a href=\"/app/close\">Close</a></p>");
    }

    private Reply devicesPage(Account account, String did, String name) {
        StringBuilder page = new StringBuilder("<p>Signed in as " + escape(account.name) + ". Drive: " + escape(account.driveName) + "</p><ul>");
        for (Binding binding : account.devices.values()) {
            page.append("<li>").append(escape(binding.name)).append(" (").append(escape(binding.did)).append(") ")
                    .append(form("/web/omg/devices/unbind", binding.did, null, account, "", "Unbind")).append("</li>");
        }
        page.append("</ul>");
        if (did != null && !did.isEmpty() && !account.devices.containsKey(did.toUpperCase())) {
            page.append(form("/web/omg/devices/bind", did, name, account, "", "Bind " + (name == null ? did : name) + " (" + did + ")"));
        } else if (did != null && !did.isEmpty()) {
            page.append("<p><a href=\"").append(address("/app/setup-done", "account", account.name, "key", account.key)).append("\">Done</a></p>");
        }
        page.append("<p><a href=\"").append(address("/app/setup-later", "account", account.name, "key", account.key))
                .append("\">Later</a> | <a href=\"").append(address("/web/account", "account", account.name, "key", account.key))
                .append("\">Account</a> | <a href=\"/app/close\">Close</a></p>");
        return Reply.html("Devices", page.toString());
    }

    /** The device list page, carrying the account and its login key as the app reads them. */
    private static String devicesAddress(Account account, String did, String name) {
        return address("/web/omg/devices", "did", did, "name", name, "account", account.name, "key", account.key);
    }

    private static String form(String action, String did, String name, Account account, String fields, String button) {
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + action + "\">");
        String[] hidden = {"did", did, "name", name, "account", account == null ? null : account.name, "key", account == null ? null : account.key};
        for (int i = 0; i < hidden.length; i += 2) {
            if (hidden[i + 1] != null) {
                form.append("<input type=\"hidden\" name=\"").append(hidden[i]).append("\" value=\"").append(escape(hidden[i + 1])).append("\">");
            }
        }
        return form.append(fields).append("<input type=\"submit\" value=\"").append(escape(button)).append("\"></form>").toString();
    }

    private static String field(String name, String label, String type) {
        return "<p><label>" + escape(label) + " <input type=\"" + type + "\" name=\"" + name + "\"></label></p>";
    }

    // ---- drive ----

    private Reply drive(String method, String path, Map<String, String> query, byte[] body, String bearer) {
        Account account = null;
        for (Account each : accounts.values()) {
            if (each.driveName.equals(query.get("drive"))) {
                account = each;
            }
        }
        if (account == null || !account.driveToken.equals(bearer)) {
            return Reply.status(401);
        }
        if (path.startsWith("/drive/files/")) {
            DriveFile file = files.get(path.substring("/drive/files/".length()));
            if (file == null || !file.driveName.equals(account.driveName)) {
                return Reply.status(404);
            }
            return Reply.bytes("image".equals(file.type) ? "image/jpeg" : "video/mp4", file.bytes);
        }
        switch (path) {
            case "/drive/api/init":
                return Reply.json("{\"code\": 0}");
            case "/drive/api/folder": {
                Binding binding = account.devices.get(upper(query.get("name")));
                return Reply.json(binding == null ? "{\"code\": -2}"
                        : "{\"code\": 0, \"id\": " + Json.quote(folderId(binding.did)) + ", \"name\": " + Json.quote(binding.did) + "}");
            }
            case "/drive/api/files": {
                long start = Long.parseLong(query.get("start"));
                long end = Long.parseLong(query.get("end"));
                StringBuilder list = new StringBuilder();
                for (DriveFile file : files.values()) {
                    if (file.driveName.equals(account.driveName) && folderId(file.folder).equals(query.get("folder"))
                            && file.dateTime >= start && file.dateTime <= end) {
                        String url = "/drive/files/" + file.id + "?drive=" + encode(account.driveName);
                        list.append(list.length() == 0 ? "" : ", ").append("{\"id\": ").append(Json.quote(file.id))
                                .append(", \"title\": ").append(Json.quote(file.title)).append(", \"type\": ").append(Json.quote(file.type))
                                .append(", \"dateTime\": ").append(file.dateTime).append(", \"photoNumber\": ").append(file.photoNumber)
                                .append(", \"downloadUrl\": ").append(Json.quote(url)).append(", \"thumbUrl\": ").append(Json.quote(url)).append("}");
                    }
                }
                return Reply.json("{\"code\": 0, \"files\": [" + list + "]}");
            }
            case "/drive/api/delete": {
                DriveFile file = files.get(Json.parse(body).get("id"));
                if (file == null || !file.driveName.equals(account.driveName)) {
                    return Reply.json("{\"code\": -2}");
                }
                files.remove(file.id);
                return Reply.json("{\"code\": 0}");
            }
            case "/drive/api/upload": {
                String did = query.get("folder");
                if (!"POST".equals(method) || did == null || !account.devices.containsKey(did.toUpperCase())) {
                    return Reply.json("{\"code\": -2}");
                }
                DriveFile file = addDriveFile(account.driveName, did, query.get("title"), query.get("type"),
                        Long.parseLong(query.get("dateTime")), Integer.parseInt(query.getOrDefault("photoNumber", "0")), body);
                return Reply.json("{\"code\": 0, \"id\": " + Json.quote(file.id) + "}");
            }
            default:
                return Reply.status(404);
        }
    }

    private DriveFile addDriveFile(String driveName, String did, String title, String type, long dateTime, int photoNumber, byte[] bytes) {
        DriveFile file = new DriveFile("file-" + nextFileId++, driveName, did, title, type, dateTime, photoNumber, bytes);
        files.put(file.id, file);
        return file;
    }

    private static String folderId(String did) {
        return "folder-" + did.toUpperCase();
    }

    // ---- push server ----

    /**
     * reg_client (token, appid, cuid) registers a phone; reg_mapping maps the DIDs (comma list) to
     * a phone's token (the app sends both at once, in either order), answering "[service]mapping is OK Device(DID)" for each;
     * unmappingbydid drops a DID from every phone.
     */
    private Reply push(Map<String, String> query) {
        String cmd = query.getOrDefault("cmd", "");
        String token = query.get("token");
        Reply reply = new Reply();
        reply.type = "text/plain; charset=utf-8";
        StringBuilder text = new StringBuilder("[apns]" + cmd);
        switch (cmd) {
            case "reg_client":
                if (token == null || token.isEmpty()) {
                    text.append("[service]no token");
                } else {
                    pushClients.put(token, query.get("appid") + " " + query.get("cuid"));
                    text.append("[service]Success to register ").append(query.get("appid"));
                }
                break;
            case "reg_mapping":
                Set<String> dids = pushMappings.computeIfAbsent(token, key -> new LinkedHashSet<>());
                for (String did : query.getOrDefault("did", "").split(",")) {
                    if (!did.trim().isEmpty()) {
                        dids.add(did.trim());
                        text.append("[service]mapping is OK Device(").append(did.trim()).append(")");
                    }
                }
                break;
            case "unmappingbydid": {
                String did = query.getOrDefault("did", "");
                for (Set<String> mapped : pushMappings.values()) {
                    mapped.remove(did);
                }
                text.append("[service]unmapping is OK Device(").append(did).append(")");
                break;
            }
            default:
                text.append("[service]unknown command");
        }
        log("push phones " + pushClients + ", mapped DIDs " + pushMappings);
        reply.body = text.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    // ---- helpers ----

    private Account addAccount(String name, String password) {
        Account account = new Account(name, password, "drive-" + (accounts.size() + 1));
        accounts.put(name.toLowerCase(), account);
        return account;
    }

    private Account accountOf(String did) {
        for (Account account : accounts.values()) {
            if (account.devices.containsKey(did.toUpperCase())) {
                return account;
            }
        }
        return null;
    }

    /** A small JPEG of one colour, made with javax.imageio. */
    private static byte[] photo(int seed) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((seed % 12) / 12f, 0.5f, 0.8f)));
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(110, 70, 100, 100);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomText() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase();
    }

    private static String upper(String text) {
        return text == null ? "" : text.trim().toUpperCase();
    }

    /** path?k1=v1&k2=v2..., leaving out null values. */
    private static String address(String path, String... pairs) {
        StringBuilder address = new StringBuilder(path);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                address.append(address.indexOf("?") < 0 ? "?" : "&").append(pairs[i]).append("=").append(encode(pairs[i + 1]));
            }
        }
        return address.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** The flat JSON objects of the requests (string, number, true/false/null values). */
    static final class Json {
        private Json() {
        }

        static String quote(String text) {
            if (text == null) {
                return "null";
            }
            StringBuilder quoted = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    quoted.append('\\').append(c);
                } else if (c < 0x20) {
                    quoted.append(String.format("\\u%04x", (int) c));
                } else {
                    quoted.append(c);
                }
            }
            return quoted.append('"').toString();
        }

        static Map<String, String> parse(byte[] body) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            Map<String, String> values = new HashMap<>();
            int[] at = {1};
            if (!text.startsWith("{")) {
                return values;
            }
            while (true) {
                skip(text, at);
                if (at[0] >= text.length() || text.charAt(at[0]) == '}') {
                    return values;
                }
                String key = string(text, at);
                skip(text, at);
                at[0]++; // ':'
                skip(text, at);
                String value;
                if (text.charAt(at[0]) == '"') {
                    value = string(text, at);
                } else {
                    int start = at[0];
                    while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0) {
                        at[0]++;
                    }
                    value = text.substring(start, at[0]).trim();
                    if (value.equals("null")) {
                        value = null;
                    }
                }
                values.put(key, value);
                skip(text, at);
                if (at[0] < text.length() && text.charAt(at[0]) == ',') {
                    at[0]++;
                }
            }
        }

        private static void skip(String text, int[] at) {
            while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) {
                at[0]++;
            }
        }

        private static String string(String text, int[] at) {
            StringBuilder value = new StringBuilder();
            at[0]++; // opening quote
            while (text.charAt(at[0]) != '"') {
                char c = text.charAt(at[0]++);
                if (c == '\\') {
                    char escaped = text.charAt(at[0]++);
                    switch (escaped) {
                        case 'n': value.append('\n'); break;
                        case 't': value.append('\t'); break;
                        case 'r': value.append('\r'); break;
                        case 'b': value.append('\b'); break;
                        case 'f': value.append('\f'); break;
                        case 'u': value.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                        default: value.append(escaped);
                    }
                } else {
                    value.append(c);
                }
            }
            at[0]++; // closing quote
            return value.toString();
        }
    }

    void log(String message) {
        System.out.println("[cloud stand-in] " + message);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(System.getProperty("cloud.file", DEFAULT_FILE));
        cloud.start(System.getProperty("cloud.host", "127.0.0.1"), Integer.getInteger("cloud.port", DEFAULT_PORT));
        System.out.println("[cloud stand-in] give the app: -Dcloud.domain=" + cloud.baseUrl() + " -Dfirmware.server="
                + cloud.baseUrl() + " -Dwakeup.server=" + cloud.baseUrl() + " -Dpush.server=" + cloud.baseUrl());
        System.out.println("[cloud stand-in] running; stop with Ctrl-C");
        // the server's threads are daemons; the main thread keeps the program alive
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
