/*
 * Part of a plain stand-in for the vehicle platform server, which can't be had here (see ../../README.md).
 * Reads the data files of stubs/server/data (formats described at the top of each file) and keeps
 * the state that requests change (handled alarms, driver portraits) in memory.
 */
package platformstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Loads `server.properties` and then each semicolon-separated file in the data folder through
 * `rows`, which skips blank and `#` lines and trims every field; unknown status flag names stop
 * the load with an exception. Rows of `vehicles.csv` that share a name become devices of one
 * `Vehicle`. Times are kept as seconds of the day and become date-times on `day()`, which is the
 * configured day or else today. `track` builds a point every `trackStep` seconds by straight-line
 * interpolation between a vehicle's waypoints, taking speed and heading from a flat-earth distance
 * and bearing. Alarm handling, portraits and driver updates are `synchronized` on this object,
 * which the server also locks while it lists alarms and drivers.
 */
final class Data {

    static final class User {
        String account, password, priviUserVal, userAlarmShield, state, url;
        long useid;
        int isAdmin, companyId, priviUserType;
    }

    static final class Team {
        int id, parentId;
        String name;
    }

    static final class Device {
        String idno, chnNames, simCard, driverName, driverTele;
        int devType, module, chnCount;
        Vehicle vehicle;
    }

    static final class Vehicle {
        String name;
        int team, icon;
        final List<Device> devices = new ArrayList<>();
    }

    /** A status or one track point: speed in 0.1 km/h, coordinates in degrees x 1e6, mileage in m. */
    static final class Point {
        String devIdno, position;
        int online, status1, status2, speed, heading, lng, lat, parkTime, sec;
        long mileage;
        Integer[] temps = new Integer[4];
    }

    static final class Alarm {
        String id, vehicle, devIdno, type, level, speed, position, attachfiledir;
        String handleflag, handleway, handleperson, processtime;
        int sec, lng, lat;
    }

    static final class Driver {
        long id, devId, userId, effective, expiration;
        String name, cardNo, telephone, idno, licence, orgName, plateIdno, birthplace, address, region;
        String portrait = "", portraitSource = "";
    }

    static final class Recording {
        String devIdno;
        int chn, begin, end, fileType, location;
        long size;
    }

    private static final class Waypoint {
        int sec, lng, lat;
    }

    final File dir;
    volatile int verCode;
    final String verName, verFile, storageRoot;
    private final LocalDate fixedDay;
    final int vehiclePageSize, trackStep;
    final File mapPage;

    final List<User> users = new ArrayList<>();
    final List<Team> teams = new ArrayList<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Point> statuses = new LinkedHashMap<>();
    private final Map<String, List<Waypoint>> waypoints = new LinkedHashMap<>();
    final List<Alarm> alarms = new ArrayList<>();
    final List<Driver> drivers = new ArrayList<>();
    final List<Recording> recordings = new ArrayList<>();
    /** Uploaded portraits by file name, served at /portrait/<name>. */
    final Map<String, byte[]> portraits = new LinkedHashMap<>();

    private static final List<String> STATUS1_FLAGS = Arrays.asList("gps", "acc", "left", "right", "brake",
            "forward", "reverse", "antenna", "disk", "", "", "", "", "park", "overspeed");
    private static final List<String> STATUS2_FLAGS = Arrays.asList("fenceIn", "fenceOut");

    Data(File dir) throws IOException {
        this.dir = dir;
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "server.properties")),
                StandardCharsets.UTF_8)) {
            p.load(r);
        }
        verCode = Integer.parseInt(p.getProperty("verCode", "1").trim());
        verName = p.getProperty("verName", "").trim();
        verFile = p.getProperty("verFile", "").trim();
        storageRoot = p.getProperty("storageRoot", "").trim();
        String day = p.getProperty("day", "").trim();
        fixedDay = day.isEmpty() ? null : LocalDate.parse(day);
        vehiclePageSize = Integer.parseInt(p.getProperty("vehiclePageSize", "6").trim());
        trackStep = Integer.parseInt(p.getProperty("trackStep", "30").trim());
        mapPage = new File(dir.getAbsoluteFile().getParentFile(),
                p.getProperty("mapPage", "../../src/main/assets/baidu/baidu.html").trim());

        for (String[] f : rows("users.csv")) {
            User u = new User();
            u.account = f[0];
            u.password = f[1];
            u.useid = Long.parseLong(f[2]);
            u.isAdmin = Integer.parseInt(f[3]);
            u.companyId = Integer.parseInt(f[4]);
            u.state = f[5];
            u.priviUserType = Integer.parseInt(f[6]);
            u.priviUserVal = f[7];
            u.userAlarmShield = f[8];
            u.url = f[9];
            users.add(u);
        }
        for (String[] f : rows("teams.csv")) {
            Team t = new Team();
            t.id = Integer.parseInt(f[0]);
            t.parentId = Integer.parseInt(f[1]);
            t.name = f[2];
            teams.add(t);
        }
        Map<String, Vehicle> byName = new LinkedHashMap<>();
        for (String[] f : rows("vehicles.csv")) {
            Vehicle v = byName.get(f[0]);
            if (v == null) {
                v = new Vehicle();
                v.name = f[0];
                v.team = Integer.parseInt(f[1]);
                v.icon = Integer.parseInt(f[2]);
                byName.put(v.name, v);
                vehicles.add(v);
            }
            Device d = new Device();
            d.idno = f[3];
            d.devType = Integer.parseInt(f[4]);
            d.module = Integer.parseInt(f[5]);
            d.chnNames = f[6];
            d.chnCount = f[6].isEmpty() ? 0 : f[6].split(",").length;
            d.simCard = f[7];
            d.driverName = f[8];
            d.driverTele = f[9];
            d.vehicle = v;
            v.devices.add(d);
            devices.put(d.idno, d);
        }
        for (String[] f : rows("status.csv")) {
            Point s = new Point();
            s.devIdno = f[0];
            s.online = Integer.parseInt(f[1]);
            s.sec = seconds(f[2]);
            s.lng = micro(f[3]);
            s.lat = micro(f[4]);
            s.speed = (int) Math.round(Double.parseDouble(f[5]) * 10);
            s.heading = Integer.parseInt(f[6]);
            s.parkTime = Integer.parseInt(f[7]);
            s.mileage = Math.round(Double.parseDouble(f[8]) * 1000);
            s.status1 = flags(f[9], STATUS1_FLAGS);
            s.status2 = flags(f[10], STATUS2_FLAGS);
            String[] temps = f[11].isEmpty() ? new String[0] : f[11].split(",");
            for (int i = 0; i < temps.length && i < 4; i++) {
                s.temps[i] = (int) Math.round(Double.parseDouble(temps[i]) * 10);
            }
            s.position = f[12];
            statuses.put(s.devIdno, s);
        }
        for (String[] f : rows("track.csv")) {
            Waypoint w = new Waypoint();
            w.sec = seconds(f[1]);
            w.lng = micro(f[2]);
            w.lat = micro(f[3]);
            waypoints.computeIfAbsent(f[0], k -> new ArrayList<>()).add(w);
        }
        for (String[] f : rows("alarms.csv")) {
            Alarm a = new Alarm();
            a.id = f[0];
            a.vehicle = f[1];
            a.devIdno = f[2];
            a.sec = seconds(f[3]);
            a.type = f[4];
            a.level = f[5];
            a.speed = f[6];
            a.lng = micro(f[7]);
            a.lat = micro(f[8]);
            a.position = f[9];
            a.attachfiledir = f[10];
            a.handleflag = f[11];
            alarms.add(a);
        }
        for (String[] f : rows("drivers.csv")) {
            Driver d = new Driver();
            d.id = Long.parseLong(f[0]);
            d.name = f[1];
            d.cardNo = f[2];
            d.telephone = f[3];
            d.idno = f[4];
            d.licence = f[5];
            d.orgName = f[6];
            d.plateIdno = f[7];
            Device dev = devices.get(f[8]);
            d.devId = dev == null ? 0 : Long.parseLong(dev.idno);
            d.userId = Long.parseLong(f[9]);
            d.effective = millis(LocalDate.parse(f[10]).atStartOfDay());
            d.expiration = millis(LocalDate.parse(f[11]).atStartOfDay());
            d.birthplace = f[12];
            d.address = f[13];
            d.region = f[14];
            drivers.add(d);
        }
        for (String[] f : rows("recordings.csv")) {
            Recording r = new Recording();
            r.devIdno = f[0];
            r.chn = Integer.parseInt(f[1]);
            r.begin = seconds(f[2]);
            r.end = seconds(f[3]);
            r.fileType = Integer.parseInt(f[4]);
            r.location = Integer.parseInt(f[5]);
            r.size = Long.parseLong(f[6]);
            recordings.add(r);
        }
    }

    /** The day the data's times of day belong to. */
    LocalDate day() {
        return fixedDay != null ? fixedDay : LocalDate.now();
    }

    LocalDateTime at(int sec) {
        return day().atStartOfDay().plusSeconds(sec);
    }

    User user(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    Vehicle vehicle(String name) {
        for (Vehicle v : vehicles) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** The device whose status carries the vehicle's position: the first one that reports a status. */
    Device gpsDevice(Vehicle v) {
        for (Device d : v.devices) {
            if (statuses.containsKey(d.idno)) {
                return d;
            }
        }
        return v.devices.get(0);
    }

    /**
     * The vehicle's track on the data day: one point every trackStep seconds, interpolated between
     * its waypoints; a waypoint repeated at the same place is a stop.
     */
    List<Point> track(Vehicle v, String devIdno) {
        List<Point> out = new ArrayList<>();
        List<Waypoint> wps = waypoints.get(v.name);
        if (wps == null) {
            return out;
        }
        double mileage = 0;
        int heading = 0, parkStart = wps.get(0).sec;
        for (int i = 0; i < wps.size(); i++) {
            Waypoint a = wps.get(i);
            Waypoint b = i + 1 < wps.size() ? wps.get(i + 1) : a;
            int dt = b.sec - a.sec;
            double dist = meters(a.lng, a.lat, b.lng, b.lat);
            if (dist > 0) {
                heading = bearing(a, b);
            } else if (i > 0 && meters(wps.get(i - 1).lng, wps.get(i - 1).lat, a.lng, a.lat) > 0) {
                parkStart = a.sec;
            }
            int speed = dt > 0 ? (int) Math.round(dist / dt * 36) : 0;
            for (int t = a.sec; t < b.sec || (i + 1 == wps.size() && t == a.sec); t += trackStep) {
                double f = dt > 0 ? (t - a.sec) / (double) dt : 0;
                Point p = new Point();
                p.devIdno = devIdno;
                p.online = 1;
                p.sec = t;
                p.lng = (int) Math.round(a.lng + f * (b.lng - a.lng));
                p.lat = (int) Math.round(a.lat + f * (b.lat - a.lat));
                p.speed = speed;
                p.heading = heading;
                p.mileage = Math.round(mileage + f * dist);
                p.parkTime = speed == 0 ? t - parkStart : 0;
                p.status1 = 1 | 2 | 128 | (speed == 0 ? 1 << 13 : 1 << 5);
                out.add(p);
            }
            mileage += dist;
        }
        return out;
    }

    synchronized Alarm handleAlarm(String id, String flag, String way, String person) {
        for (Alarm a : alarms) {
            if (a.id.equals(id)) {
                a.handleflag = flag;
                a.handleway = way;
                a.handleperson = person;
                a.processtime = LocalDateTime.now().withNano(0).toString().replace('T', ' ');
                return a;
            }
        }
        return null;
    }

    synchronized String addPortrait(String ext, byte[] data) {
        String name = (portraits.size() + 1) + "." + ext;
        portraits.put(name, data);
        return name;
    }

    synchronized byte[] portrait(String name) {
        return portraits.get(name);
    }

    synchronized Driver updateDriver(long id, String portrait, String source) {
        for (Driver d : drivers) {
            if (d.id == id) {
                d.portrait = portrait;
                d.portraitSource = source;
                return d;
            }
        }
        return null;
    }

    static long millis(LocalDateTime t) {
        return t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] f = line.split(";", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                out.add(f);
            }
        }
        return out;
    }

    private static int seconds(String hms) {
        return LocalTime.parse(hms).toSecondOfDay();
    }

    private static int micro(String deg) {
        return deg.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(deg) * 1e6);
    }

    private static int flags(String names, List<String> bits) {
        int v = 0;
        for (String n : names.split(" +")) {
            if (!n.isEmpty()) {
                int bit = bits.indexOf(n);
                if (bit < 0) {
                    throw new IllegalArgumentException("unknown status flag " + n);
                }
                v |= 1 << bit;
            }
        }
        return v;
    }

    private static double meters(int lng1, int lat1, int lng2, int lat2) {
        double k = Math.PI / 180 / 1e6;
        double x = (lng2 - lng1) * k * Math.cos((lat1 + lat2) / 2.0 * k);
        double y = (lat2 - lat1) * k;
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static int bearing(Waypoint a, Waypoint b) {
        double k = Math.PI / 180 / 1e6;
        double x = (b.lng - a.lng) * Math.cos((a.lat + b.lat) / 2.0 * k);
        double y = b.lat - a.lat;
        return (int) Math.round((Math.toDegrees(Math.atan2(x, y)) + 360) % 360);
    }
}
