/*
 * A plain stand-in for the vehicle platform server that the app logs in to, which can't be had here
 * (see ../../README.md). It answers the app's requests from the files in stubs/server/data, as an
 * "808gps" platform or as the other kind (no login "version"), and lists recordings for the video
 * SDK stand-in. Binds 127.0.0.1 only.
 *
 *   java -cp <classes> platformstub.PlatformServer <port> [--808] [--data <dir>]
 */
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request goes to `handle`, which first tries `serveFile` for plain files, uploaded portraits
 * and the recording list, and then `answer` for JSON actions; an unknown path gives 404 and any
 * exception gives 500 with its text. Login checks the account, password and state (result 1, 2, 3
 * or 6 on failure). On success it maps a random session id, sent as the `JSESSIONID` cookie, to
 * the user in memory. Every other action in `ACTIONS` needs that cookie, or it answers
 * `NO_SESSION`. Short-key statuses (`lite`) go to the "Standard" paths and full ones to the
 * others, chosen by path rather than by the 808 setting, which only changes the login answer.
 * Files under the data folder pass through `inside`, so a path leaving its folder gets 404. HEAD
 * requests get headers only.
 */
public final class PlatformServer {

    /** Result of a platform request without a valid session (the app's GViewerApp.RET_SESSION_UNVALID). */
    private static final int NO_SESSION = 2;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "LoginAction_logout.action",
            "StandardLoginAction_getUserVehicleEx.action", "PriviAction_vehicle.action",
            "StandardPositionAction_statusEx.action", "PositionAction_status.action",
            "StandardTrackAction_queryEx.action", "MobileAction_track.action",
            "mobile/alarmList.do", "mobile/alarmHandle.do", "mobile/fileDownload.do", "mobile/driverList.do",
            "driver/portrait.do", "moblie/driverUploadImg.do"));

    private final Data data;
    private final boolean mode808;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Data.User> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private PlatformServer(int port, File dataDir, boolean mode808) throws IOException {
        this.data = new Data(dataDir);
        this.mode808 = mode808;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data in dataDir. */
    public static PlatformServer start(int port, File dataDir, boolean mode808) throws IOException {
        return new PlatformServer(port, dataDir, mode808);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The verCode that login hands out; above the app's versionCode (1) it offers the update. */
    public void setVerCode(int verCode) {
        data.verCode = verCode;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: platformstub.PlatformServer <port> [--808] [--data <dir>]");
            return;
        }
        boolean mode808 = false;
        File dir = new File("data").isDirectory() ? new File("data") : new File("stubs/server/data");
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--808")) {
                mode808 = true;
            } else if (args[i].equals("--data") && i + 1 < args.length) {
                dir = new File(args[++i]);
            }
        }
        PlatformServer s = start(Integer.parseInt(args[0]), dir, mode808);
        System.out.println("platform stand-in (" + (mode808 ? "808gps" : "non-808") + ") on http://127.0.0.1:"
                + s.port() + "/, data " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            if (!serveFile(r)) {
                String json = answer(r);
                if (json == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Files and the recording list, none of which needs a session. */
    private boolean serveFile(Request r) throws IOException {
        String p = r.path;
        if (p.equals("product/mobile/logo.png")) {
            sendFile(r, new File(data.dir, "logo.png"));
        } else if (p.startsWith("product/mobile/android/")) {
            sendFile(r, inside(new File(data.dir, "update"), p.substring("product/mobile/android/".length())));
        } else if (p.equals("client/Map/google-mobile/gmap.html") || p.equals("client/Map/google-mobile/gmap_cn.html")) {
            sendFile(r, data.mapPage);
        } else if (p.startsWith("evidence/")) {
            sendFile(r, inside(new File(data.dir, "evidence"), p.substring("evidence/".length())));
        } else if (p.startsWith("pages/")) {
            sendFile(r, inside(new File(data.dir, "pages"), p.substring("pages/".length())));
        } else if (p.startsWith("portrait/")) {
            byte[] b = data.portrait(p.substring("portrait/".length()));
            if (b == null) {
                send(r.exchange, 404, "text/plain; charset=UTF-8", new byte[0]);
            } else {
                send(r.exchange, 200, contentType(p), b);
            }
        } else if (p.equals("video/recordings")) {
            send(r.exchange, 200, "text/plain; charset=UTF-8", recordings(r).getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
        return true;
    }

    /** The JSON answer to a platform request, or null for an unknown path. */
    private String answer(Request r) {
        if (r.path.equals("LoginAction_loginMobile.action")) {
            return login(r);
        }
        if (!ACTIONS.contains(r.path)) {
            return null;
        }
        String sid = r.cookie("JSESSIONID");
        Data.User user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            return new Json().put("result", NO_SESSION).toString();
        }
        switch (r.path) {
            case "LoginAction_logout.action":
                sessions.remove(sid);
                return new Json().put("result", 0).toString();
            case "StandardLoginAction_getUserVehicleEx.action":
                return vehicles808(r);
            case "PriviAction_vehicle.action":
                return vehicles(r);
            case "StandardPositionAction_statusEx.action":
            case "PositionAction_status.action":
                return status(r, r.path.startsWith("Standard"));
            case "StandardTrackAction_queryEx.action":
            case "MobileAction_track.action":
                return track(r, r.path.startsWith("Standard"));
            case "mobile/alarmList.do":
                return alarmList(r);
            case "mobile/alarmHandle.do":
                return alarmHandle(r, user);
            case "mobile/fileDownload.do":
                return evidence(r);
            case "mobile/driverList.do":
                return driverList();
            case "driver/portrait.do":
                return portraitUpload(r);
            default: // moblie/driverUploadImg.do
                return driverUpdate(r);
        }
    }

    // ---------------------------------------------------------------- login

    private String login(Request r) {
        Data.User u = data.user(r.param("userAccount"));
        int result = u == null ? 1
                : !u.password.equals(r.param("password")) ? 2
                : u.state.equals("expired") ? 3
                : u.state.equals("norights") ? 6 : 0;
        Json j = new Json().put("result", result);
        if (result != 0) {
            return j.toString();
        }
        String sid = new BigInteger(130, random).toString(32);
        sessions.put(sid, u);
        r.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
        if (mode808) {
            j.put("version", "808gps").put("isAdmin", u.isAdmin).put("accountId", u.useid).put("companyId", u.companyId);
        } else {
            j.put("isAdmin", u.isAdmin).put("url", u.url.isEmpty() ? "" : r.host() + "/" + u.url);
        }
        return j.put("useid", u.useid)
                .put("verCode", data.verCode).put("verName", data.verName).put("verFile", data.verFile)
                .put("serverIp", "127.0.0.1").put("serverLanIp", "127.0.0.1").put("serverPort", port())
                .put("priviUserType", u.priviUserType).put("priviUserVal", u.priviUserVal)
                .put("userAlarmShield", u.userAlarmShield).toString();
    }

    // ---------------------------------------------------------------- vehicles

    /** Vehicles whose name or a device number contains the &name= keyword (all without one); null if none does. */
    private List<Data.Vehicle> matching(Request r) {
        String key = r.param("name");
        List<Data.Vehicle> out = new ArrayList<>();
        for (Data.Vehicle v : data.vehicles) {
            boolean match = key == null || key.isEmpty() || contains(v.name, key);
            for (Data.Device d : v.devices) {
                match |= contains(d.idno, key);
            }
            if (match) {
                out.add(v);
            }
        }
        return out.isEmpty() && key != null ? null : out;
    }

    private static boolean contains(String s, String key) {
        return key != null && s.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
    }

    private List<Json> teams() {
        List<Json> out = new ArrayList<>();
        for (Data.Team t : data.teams) {
            out.add(new Json().put("id", t.id).put("parentId", t.parentId).put("name", t.name));
        }
        return out;
    }

    private String vehicles808(Request r) {
        List<Data.Vehicle> found = matching(r);
        if (found == null) {
            return new Json().put("result", 1).toString(); // no device by that name
        }
        List<Json> list = new ArrayList<>();
        for (Data.Vehicle v : found) {
            List<Json> dl = new ArrayList<>();
            for (Data.Device d : v.devices) {
                Data.Point st = data.statuses.get(d.idno);
                dl.add(new Json().put("id", d.idno).put("md", d.module).put("cn", d.chnNames).put("cc", d.chnCount)
                        .put("st", st == null ? null : lite(st)));
            }
            list.add(new Json().put("nm", v.name).put("pid", v.team).put("ic", v.icon).put("dl", dl));
        }
        return new Json().put("result", 0).put("infos", teams()).put("vehicles", list).toString();
    }

    /** Non-808: one entry per device, paged by pageIndex (from 1). */
    private String vehicles(Request r) {
        List<Data.Vehicle> found = matching(r);
        if (found == null) {
            return new Json().put("result", 1).toString(); // no device by that name
        }
        List<Data.Device> all = new ArrayList<>();
        for (Data.Vehicle v : found) {
            all.addAll(v.devices);
        }
        int size = data.vehiclePageSize;
        int from = Math.max(0, r.intParam("pageIndex", 1) - 1) * size;
        List<Json> list = new ArrayList<>();
        for (Data.Device d : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
            Data.Vehicle v = d.vehicle;
            String team = null;
            for (Data.Team t : data.teams) {
                team = t.id == v.team ? t.name : team;
            }
            Data.Point st = data.statuses.get(d.idno);
            String name = v.devices.indexOf(d) == 0 ? v.name : v.name + "/" + d.idno;
            list.add(new Json().put("id", new ArrayList<>(data.devices.values()).indexOf(d) + 1).put("idno", d.idno)
                    .put("devType", d.devType).put("chnCount", d.chnCount).put("chnName", d.chnNames)
                    .put("devGroupId", v.team).put("icon", v.icon).put("module", d.module).put("simCard", d.simCard)
                    .put("driverName", d.driverName).put("driverTele", d.driverTele).put("vehiCompany", team)
                    .put("userAccount", new Json().put("name", name).put("account", d.idno))
                    .put("status", st == null ? null : full(st)));
        }
        return new Json().put("result", 0).put("groups", teams()).put("vehicles", list).toString();
    }

    // ---------------------------------------------------------------- status and track

    private Json lite(Data.Point p) {
        Json j = new Json().put("id", p.devIdno).put("ol", p.online).put("s1", p.status1).put("s2", p.status2)
                .put("s3", 0).put("s4", 0);
        for (int i = 0; i < 4; i++) {
            j.put("t" + (i + 1), p.temps[i]);
        }
        return j.put("sp", p.speed).put("hx", p.heading).put("lng", p.lng).put("lat", p.lat).put("pk", p.parkTime)
                .put("lc", p.mileage).put("gt", TIME.format(data.at(p.sec)))
                .put("mlng", degrees(p.lng)).put("mlat", degrees(p.lat));
    }

    private Json full(Data.Point p) {
        Json j = new Json().put("devIdno", p.devIdno).put("online", p.online).put("status1", p.status1)
                .put("status2", p.status2).put("status3", 0).put("status4", 0);
        for (int i = 0; i < 4; i++) {
            j.put("tempSensor" + (i + 1), p.temps[i]);
        }
        return j.put("speed", p.speed).put("huangXiang", p.heading).put("jingDu", p.lng).put("weiDu", p.lat)
                .put("parkTime", p.parkTime).put("liCheng", p.mileage).put("gpsTime", TIME.format(data.at(p.sec)))
                .put("mapJingDu", degrees(p.lng)).put("mapWeiDu", degrees(p.lat))
                .put("position", p.position == null || p.position.isEmpty() ? null : p.position);
    }

    private static String degrees(int micro) {
        return micro == 0 ? "0.0" : String.format(Locale.ROOT, "%.6f", micro / 1e6);
    }

    /** Statuses of the devices in the form field devIdnos (comma-separated); devices never reported are left out. */
    private String status(Request r, boolean is808) {
        List<Json> list = new ArrayList<>();
        String ids = r.param("devIdnos");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Data.Point p = data.statuses.get(id.trim());
            if (p != null) {
                list.add(is808 ? lite(p) : full(p));
            }
        }
        return new Json().put("result", 0).put("status", list).toString();
    }

    /** Track points in [begintime, endtime], pageRecords per page, page currentPage (from 1). */
    private String track(Request r, boolean is808) {
        LocalDateTime begin, end;
        try {
            begin = LocalDateTime.parse(r.param("begintime").trim(), TIME);
            end = LocalDateTime.parse(r.param("endtime").trim(), TIME);
        } catch (RuntimeException e) {
            return new Json().put("result", 1).toString();
        }
        List<Data.Point> points = new ArrayList<>();
        Data.Vehicle v;
        String devIdno;
        if (is808) {
            v = data.vehicle(r.param("vehiIdno"));
            devIdno = v == null ? null : data.gpsDevice(v).idno;
        } else {
            Data.Device d = data.devices.get(r.param("devIdno"));
            v = d == null ? null : d.vehicle;
            devIdno = r.param("devIdno");
        }
        if (v != null) {
            for (Data.Point p : data.track(v, devIdno)) {
                LocalDateTime t = data.at(p.sec);
                if (!t.isBefore(begin) && !t.isAfter(end)) {
                    points.add(p);
                }
            }
        }
        int pageRecords = Math.max(1, r.intParam("pageRecords", 1000));
        int page = Math.max(1, r.intParam("currentPage", 1));
        int totalPages = (points.size() + pageRecords - 1) / pageRecords;
        List<Json> list = new ArrayList<>();
        for (int i = (page - 1) * pageRecords; i < Math.min(page * pageRecords, points.size()); i++) {
            list.add(is808 ? lite(points.get(i)) : full(points.get(i)));
        }
        return new Json().put("result", 0).put(is808 ? "infos" : "tracks", list)
                .put("pagination", new Json().put("currentPage", page).put("totalPages", totalPages)
                        .put("pageRecords", pageRecords).put("totalRecords", points.size())).toString();
    }

    // ---------------------------------------------------------------- alarms

    private String alarmList(Request r) {
        LocalDateTime begin, end;
        try {
            begin = LocalDateTime.parse(r.param("beginTime").trim(), TIME);
            end = LocalDateTime.parse(r.param("endTime").trim(), TIME);
        } catch (RuntimeException e) {
            return new Json().put("result", 1).toString();
        }
        Set<String> ids = new HashSet<>(Arrays.asList(String.valueOf(r.param("devIdnos")).split(",")));
        List<Data.Alarm> found = new ArrayList<>();
        synchronized (data) {
            for (Data.Alarm a : data.alarms) {
                LocalDateTime t = data.at(a.sec);
                if ((ids.contains(a.vehicle) || ids.contains(a.devIdno)) && !t.isBefore(begin) && !t.isAfter(end)) {
                    found.add(a);
                }
            }
            found.sort(Comparator.comparingInt((Data.Alarm a) -> a.sec).reversed());
            int size = Math.max(1, r.intParam("pageSize", 15));
            int from = (Math.max(1, r.intParam("pageIndex", 1)) - 1) * size;
            List<Json> list = new ArrayList<>();
            for (int i = from; i < Math.min(from + size, found.size()); i++) {
                list.add(alarm(found.get(i)));
            }
            return new Json().put("result", 0).put("list", list).toString();
        }
    }

    private Json alarm(Data.Alarm a) {
        boolean evidence = !a.attachfiledir.isEmpty();
        String status = a.handleflag.equals("2") ? "Handled" : a.handleflag.equals("3") ? "Ignored" : "Unhandled";
        return new Json().put("id", a.id).put("alarmkey", a.id).put("Name", a.type).put("alarmtype", a.type)
                .put("alarmlevel", a.level).put("plateIDNO", a.vehicle).put("devidno", a.devIdno)
                .put("createtime", TIME.format(data.at(a.sec)))
                .put("uploadtime", String.valueOf(Data.millis(data.at(a.sec))))
                .put("vehiclespeed", a.speed).put("lng", degrees(a.lng)).put("lat", degrees(a.lat))
                .put("position", a.position).put("status", status).put("handleflag", a.handleflag)
                .put("handleway", a.handleway).put("handleperson", a.handleperson).put("processtime", a.processtime)
                .put("attachfiledir", evidence ? a.attachfiledir : null).put("attachfileprogress", evidence ? "100" : null);
    }

    /** handleflag 2 confirms, 3 ignores the alarm with that id. */
    private String alarmHandle(Request r, Data.User user) {
        String flag = r.param("handleflag");
        boolean ok = ("2".equals(flag) || "3".equals(flag)) && r.param("id") != null
                && data.handleAlarm(r.param("id"), flag, r.param("handleway"), user.account) != null;
        return new Json().put("result", ok ? 0 : 1).toString();
    }

    /**
     * The image and video files in the alarm's evidence folder, as URLs served by this server. The folder
     * is "evidence/..." or a path in the platform's file store (setting storageRoot), kept under evidence/.
     */
    private String evidence(Request r) {
        String dir = r.param("attachfiledir");
        if (dir != null && !data.storageRoot.isEmpty() && dir.startsWith(data.storageRoot)) {
            dir = "evidence/" + dir.substring(data.storageRoot.length());
        }
        File folder = dir == null || !dir.startsWith("evidence/") ? null
                : inside(new File(data.dir, "evidence"), dir.substring("evidence/".length()));
        String[] names = folder == null ? null : folder.list();
        if (names == null) {
            return new Json().put("result", 1).toString();
        }
        Arrays.sort(names);
        List<String> images = new ArrayList<>();
        List<String> videos = new ArrayList<>();
        for (String n : names) {
            String url = "http://" + r.host() + "/" + dir + "/" + n;
            String type = contentType(n);
            if (type.startsWith("image/")) {
                images.add(url);
            } else if (type.startsWith("video/")) {
                videos.add(url);
            }
        }
        return new Json().put("result", 0).put("image", images).put("video", videos).toString();
    }

    // ---------------------------------------------------------------- drivers

    private String driverList() {
        List<Json> list = new ArrayList<>();
        synchronized (data) {
            for (Data.Driver d : data.drivers) {
                list.add(new Json().put("ID", d.id).put("Name", d.name).put("CardNO", d.cardNo)
                        .put("Telephone", d.telephone).put("IDNO", d.idno).put("Licence", d.licence)
                        .put("OrgName", d.orgName).put("plateIDNO", d.plateIdno).put("DevID", d.devId)
                        .put("UserID", d.userId).put("Effective", d.effective).put("Expiration", d.expiration)
                        .put("birthplace", d.birthplace).put("address", d.address).put("region", d.region)
                        .put("portrait", d.portrait).put("PortraitSource", d.portraitSource));
            }
        }
        return new Json().put("result", 0).put("driverList", list).toString();
    }

    /** Multipart upload (text part userId, file part "file"): stores the picture, answers where it is served. */
    private String portraitUpload(Request r) {
        Request.Part file = r.files.get("file");
        if (file == null || file.data.length == 0) {
            return new Json().put("result", "1").toString();
        }
        String ext = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.') + 1) : "";
        String name = data.addPortrait(ext.matches("[A-Za-z0-9]{1,5}") ? ext.toLowerCase(Locale.ROOT) : "jpg", file.data);
        return new Json().put("result", "0").put("fileUrl", "/portrait/" + name).toString();
    }

    /** Form fields id, userId, driverName, portrait, portraitSource: sets the driver's portrait. */
    private String driverUpdate(Request r) {
        long id;
        try {
            id = Long.parseLong(r.param("id").trim());
        } catch (RuntimeException e) {
            return new Json().put("result", "1").toString();
        }
        String portrait = r.param("portrait");
        boolean ok = portrait != null
                && data.updateDriver(id, portrait, String.valueOf(r.param("portraitSource"))) != null;
        return new Json().put("result", ok ? "0" : "1").toString();
    }

    // ---------------------------------------------------------------- recordings (video SDK stand-in)

    /**
     * One line per recording of devIdno at location overlapping [begin, end] seconds of the day:
     * name;year;month;day;begin;end;devIdno;chn;fileLength;fileType;location;svrId
     */
    private String recordings(Request r) {
        LocalDate day = data.day();
        StringBuilder out = new StringBuilder();
        if (r.intParam("year", 0) != day.getYear() || r.intParam("month", 0) != day.getMonthValue()
                || r.intParam("day", 0) != day.getDayOfMonth()) {
            return "";
        }
        int location = r.intParam("location", 0), fileType = r.intParam("fileType", -1);
        int chn = r.intParam("chn", -1), begin = r.intParam("begin", 0), end = r.intParam("end", 86399);
        List<Data.Recording> found = new ArrayList<>();
        for (Data.Recording rec : data.recordings) {
            if (rec.devIdno.equals(r.param("devIdno")) && rec.location == location
                    && (fileType == -1 || rec.fileType == fileType) && (chn == -1 || chn == 99 || rec.chn == chn)
                    && rec.begin <= end && rec.end >= begin) {
                found.add(rec);
            }
        }
        found.sort(Comparator.comparingInt((Data.Recording x) -> x.begin).thenComparingInt(x -> x.chn));
        for (Data.Recording rec : found) {
            String name = String.format("/record/%s/%s_CH%d_%s.mp4", day.toString().replace("-", ""), rec.devIdno,
                    rec.chn + 1, DateTimeFormatter.ofPattern("HHmmss").format(data.at(rec.begin)));
            out.append(String.join(";", name, String.valueOf(day.getYear()), String.valueOf(day.getMonthValue()),
                    String.valueOf(day.getDayOfMonth()), String.valueOf(rec.begin), String.valueOf(rec.end),
                    rec.devIdno, String.valueOf(rec.chn), String.valueOf(rec.size), String.valueOf(rec.fileType),
                    String.valueOf(rec.location), rec.location == 2 ? "1" : "0")).append('\n');
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- plumbing

    /** base/rel if it stays inside base, else null. */
    private static File inside(File base, String rel) {
        try {
            File f = new File(base, rel).getCanonicalFile();
            return f.getPath().startsWith(base.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void sendFile(Request r, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(r.exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(r.exchange, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
