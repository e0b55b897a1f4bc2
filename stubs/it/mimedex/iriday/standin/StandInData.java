// Stand-in for the app's server: the data and the work behind StandInServer's endpoints. It starts
// from a data file (stubs/standin-data.json) and keeps what devices send in memory.
package it.mimedex.iriday.standin;

import com.google.gson.Gson;

import it.mimedex.iriday.ServerNotificationsListModels$PrevNotifInput;
import it.mimedex.iriday.serverquery.Models$AppInputData;
import it.mimedex.iriday.serverquery.Models$AppOutputData;
import it.mimedex.iriday.serverquery.Models$AppSettingsData;
import it.mimedex.iriday.serverquery.Models$ApplicationError;
import it.mimedex.iriday.serverquery.Models$AttendanceGeoLocation;
import it.mimedex.iriday.serverquery.Models$AttendanceInput;
import it.mimedex.iriday.serverquery.Models$AttendanceOutput;
import it.mimedex.iriday.serverquery.Models$Document;
import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.Models$ServerNotifOutput;
import it.mimedex.iriday.serverquery.Models$ServerNotifReadOutput;
import it.mimedex.iriday.serverquery.Models$ServerNotifSetAllReadRequest;
import it.mimedex.iriday.serverquery.Models$ServerNotification;
import it.mimedex.iriday.serverquery.Models$ServerNotificationTargetUser;
import it.mimedex.iriday.serverquery.Models$ServerNotificationUserServerData;
import it.mimedex.iriday.serverquery.Models$ToBeDownloadedUserPhotoData;
import it.mimedex.iriday.serverquery.Models$ToBeUploadedUserPhotoData;
import it.mimedex.iriday.serverquery.Models$TokenTicket;
import it.mimedex.iriday.serverquery.Models$User;
import it.mimedex.iriday.serverquery.Models$UserSettingModel;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every change is stamped with a tick of a strictly increasing server clock, and a sync answers
 * what changed after the lastSyncTime the device sends (0 = everything). Data read from the file
 * carries tick 1.
 */
public class StandInData {

    /** Refused token request, answered 400 with {"error": error}. */
    public static class Refused extends RuntimeException {
        public final String error;
        Refused(String error) { super(error); this.error = error; }
    }

    // ---- the data file ----
    static class FileData {
        Company company;
        Login deviceLogin;
        long tokenLifetimeSeconds = 86400;
        Integer maxNotificationsPerUser;
        Models$AppSettingsData settings;
        HashMap<String, String> deviceSettings;
        List<User> users = new ArrayList<>();
        List<UserSetting> userSettings = new ArrayList<>();
        Cover pinCover;
        List<Notification> notifications = new ArrayList<>();
    }
    static class Company { String code; String name; }
    static class Login { String username; String password; }
    static class User { int id; String firstName, lastName, pin, badgeHw; boolean disabled; String photo, photoMime; long photoTimestamp; long changed = 1; }
    static class UserSetting { int id; int userId; String key, value; long changed = 1; }
    static class Cover { String file, mime, title; long timestamp; }
    static class Notification { int id; String title, message; int type, alertType; long showingTimestamp; List<Integer> userIds = new ArrayList<>(); List<Integer> readBy = new ArrayList<>(); }

    // ---- what the server keeps ----
    public static class Device { public String id, name, model, fcmToken; }
    public static class Attendance { public int serverId, userId; public long entry; public Long exit; }
    public static class StoredFile { public int id; public Integer userId; public String syncKey, mime; public long timestamp; public byte[] bytes; public Models$Document document; long changed = 1; }
    static class Target { int notificationId, userId; boolean isRead; Long readTimestamp; long changed = 1; }
    private static class Token { String deviceId; long expiresAt; }

    private final FileData data;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Attendance> attendances = new ArrayList<>();
    private final Map<Integer, Long> attendanceChanged = new HashMap<>();
    private final List<Models$AttendanceGeoLocation> geoLocations = new ArrayList<>();
    private final Map<Integer, StoredFile> photos = new LinkedHashMap<>();      // by user id
    private final Map<String, StoredFile> documents = new LinkedHashMap<>();    // by SyncKey
    private final List<Target> targets = new ArrayList<>();
    private final List<Models$ApplicationError> errors = new ArrayList<>();
    private int nextId = 1000;
    private long lastTick = 1;

    StandInData(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, FileData.class);
        }
        File dir = dataFile.getAbsoluteFile().getParentFile();
        for (User u : data.users) {
            if (u.photo != null) {
                StoredFile photo = newFile(u.photoMime, Files.readAllBytes(new File(dir, u.photo).toPath()));
                photo.userId = u.id;
                photo.syncKey = "standin-photo-" + u.id;
                photo.timestamp = u.photoTimestamp;
                photos.put(u.id, photo);
            }
        }
        if (data.pinCover != null) {
            StoredFile cover = newFile(data.pinCover.mime, Files.readAllBytes(new File(dir, data.pinCover.file).toPath()));
            Models$Document doc = new Models$Document();
            doc._id = cover.id;
            doc.tableName = "PinCover";
            doc.documentTimestamp = data.pinCover.timestamp;
            doc.fileTitle = data.pinCover.title;
            doc.fileExtension = data.pinCover.file.substring(data.pinCover.file.lastIndexOf('.') + 1);
            doc.fileMime = cover.mime;
            doc.syncKey = "standin-pincover";
            cover.document = doc;
            cover.syncKey = doc.syncKey;
            documents.put(doc.syncKey, cover);
        }
        for (Notification n : data.notifications) {
            for (int userId : n.userIds) {
                Target t = new Target();
                t.notificationId = n.id;
                t.userId = userId;
                t.isRead = n.readBy.contains(userId);
                t.readTimestamp = t.isRead ? n.showingTimestamp : null;
                targets.add(t);
            }
        }
    }

    private StoredFile newFile(String mime, byte[] bytes) {
        StoredFile f = new StoredFile();
        f.id = nextId++;
        f.mime = mime;
        f.bytes = bytes;
        return f;
    }

    /** Strictly increasing server time in milliseconds. */
    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    // ---- /token ----

    /** Login (company_code, username, password given) registers client_id; a refresh needs a registered one. */
    public synchronized Models$TokenTicket token(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) throw new Refused("unsupported_grant_type");
        String clientId = form.get("client_id");
        Device device;
        if (form.containsKey("username")) {
            if (clientId == null || clientId.isEmpty()
                    || !data.company.code.equalsIgnoreCase(form.get("company_code"))
                    || !data.deviceLogin.username.equals(form.get("username"))
                    || !data.deviceLogin.password.equals(form.get("password")))
                throw new Refused("invalid_grant");
            device = new Device();
            device.id = clientId;
            device.name = "Terminal " + (devices.size() + 1);
            device.model = form.get("device_model");
            devices.put(clientId, device);
        } else {
            device = devices.get(clientId);
            if (device == null) throw new Refused("invalid_client");
        }
        Token token = new Token();
        token.deviceId = device.id;
        token.expiresAt = System.currentTimeMillis() + data.tokenLifetimeSeconds * 1000L;
        Models$TokenTicket ticket = new Models$TokenTicket();
        ticket.access_token = UUID.randomUUID().toString();
        ticket.expires_in = data.tokenLifetimeSeconds;
        ticket.companyCode = data.company.code;
        ticket.companyName = data.company.name;
        ticket.deviceName = device.name;
        tokens.put(ticket.access_token, token);
        return ticket;
    }

    /** The device of a valid token, else null. */
    public synchronized String deviceOf(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        return token == null || token.expiresAt < System.currentTimeMillis() ? null : token.deviceId;
    }

    // ---- /api/presenzesync2 ----

    public synchronized Models$AppInputData sync(String deviceId, Models$AppOutputData in) {
        Device device = devices.get(deviceId);
        if (in.fcmToken != null) device.fcmToken = in.fcmToken;
        if (in.deviceModel != null) device.model = in.deviceModel;
        if (in.attendances != null) {
            for (Map.Entry<Integer, ArrayList<Models$AttendanceOutput>> e : in.attendances.entrySet()) {
                for (Models$AttendanceOutput a : e.getValue()) storeAttendance(e.getKey(), a);
                attendanceChanged.put(e.getKey(), tick());
            }
        }
        if (in.attendanceGeoLocations != null) geoLocations.addAll(in.attendanceGeoLocations);

        long since = in.lastSyncTime;
        Models$AppInputData out = new Models$AppInputData();
        if (since == 0 || Boolean.TRUE.equals(in.resyncRemoteSettings)) {
            out.settings = data.settings;
            out.updatedDeviceSettings = data.deviceSettings;
        }
        out.updatedUsers = new ArrayList<>();
        for (User u : data.users) {
            if (u.changed <= since) continue;
            Models$User m = new Models$User();
            m._id = u.id;
            m.firstName = u.firstName;
            m.lastName = u.lastName;
            m.badge = u.pin;
            m.badgeHw = u.badgeHw;
            m.isDisabled = u.disabled;
            out.updatedUsers.add(m);
        }
        out.updatedUserSettings = new ArrayList<>();
        for (UserSetting s : data.userSettings) {
            if (s.changed <= since) continue;
            Models$UserSettingModel m = new Models$UserSettingModel();
            m._id = s.id;
            m.userId = s.userId;
            m.settingKey = s.key;
            m.value = s.value;
            out.updatedUserSettings.add(m);
        }
        // One entry per user: the open attendance, or none (the device then keeps no open one).
        out.attendances = new ArrayList<>();
        for (User u : data.users) {
            Long changed = attendanceChanged.get(u.id);
            Attendance open = openAttendance(u.id);
            if (since == 0 ? open == null : changed == null || changed <= since) continue;
            Models$AttendanceInput m = new Models$AttendanceInput();
            m.userId = u.id;
            if (open != null) {
                m.entryTimestamp = open.entry;
                m.serverAttendanceId = open.serverId;
            }
            out.attendances.add(m);
        }
        out.photosData = new ArrayList<>();
        for (StoredFile p : photos.values()) {
            if (p.changed <= since) continue;
            Models$ToBeDownloadedUserPhotoData m = new Models$ToBeDownloadedUserPhotoData();
            m.documentId = p.id;
            m.syncKey = p.syncKey;
            m.photoTimestamp = p.timestamp;
            m.userId = p.userId;
            out.photosData.add(m);
        }
        out.updatedDocuments = new ArrayList<>();
        for (StoredFile d : documents.values()) {
            if (d.changed > since) out.updatedDocuments.add(d.document);
        }
        if (since == 0) {
            Models$ServerNotifInput notif = notifications(0);
            out.updatedNotifications = notif.updatedNotifications;
            out.updatedNotificationTargetUsers = notif.updatedNotificationTargetUsers;
            out.updatedNotificationUserServerData = notif.updatedNotificationUserServerData;
            out.maxNotificationsPerUser = notif.maxNotificationsPerUser;
        }
        out.updatedUsers = orNull(out.updatedUsers);
        out.updatedUserSettings = orNull(out.updatedUserSettings);
        out.attendances = orNull(out.attendances);
        out.photosData = orNull(out.photosData);
        out.updatedDocuments = orNull(out.updatedDocuments);
        // Asks the device for its notification token while the server has none.
        out.refreshFcmToken = device.fcmToken == null;
        out.serverSyncTime = tick();
        return out;
    }

    private void storeAttendance(int userId, Models$AttendanceOutput a) {
        Attendance row = null;
        for (Attendance r : attendances) {
            boolean sameId = a.serverAttendanceId != null && r.serverId == a.serverAttendanceId;
            if (r.userId == userId && (sameId || r.entry == a.entryTimestamp)) { row = r; break; }
        }
        if (row == null) {
            row = new Attendance();
            row.serverId = nextId++;
            row.userId = userId;
            attendances.add(row);
        }
        row.entry = a.entryTimestamp;
        row.exit = a.exitTimestamp;
    }

    private Attendance openAttendance(int userId) {
        Attendance last = null;
        for (Attendance r : attendances)
            if (r.userId == userId && (last == null || r.entry > last.entry)) last = r;
        return last != null && last.exit == null ? last : null;
    }

    private static <T> ArrayList<T> orNull(ArrayList<T> list) {
        return list.isEmpty() ? null : list;
    }

    // ---- /api/appnotifsync and /api/appnotifprevsync ----

    public synchronized Models$ServerNotifInput notifSync(Models$ServerNotifOutput in) {
        long now = tick();
        if (in.notificationsRead != null) {
            for (Models$ServerNotifReadOutput r : in.notificationsRead) {
                Target t = target(r.notificationId, r.userId);
                if (t != null && t.isRead != r.isRead) {
                    t.isRead = r.isRead;
                    t.readTimestamp = r.readTimestamp;  // the time of the change, read or unread: the app keeps the newer one
                    t.changed = now;
                }
            }
        }
        if (in.setAllReadRequests != null) {
            for (Models$ServerNotifSetAllReadRequest q : in.setAllReadRequests) {
                Notification top = new Notification();
                top.id = q.topNotificationId;
                top.showingTimestamp = q.topShowingTimestamp;
                for (Target t : targets) {
                    if (t.userId == q.userId && !t.isRead && NEWEST_FIRST.compare(notification(t.notificationId), top) >= 0) {
                        t.isRead = true;
                        t.readTimestamp = now;
                        t.changed = now;
                    }
                }
            }
        }
        Models$ServerNotifInput out = notifications(in.lastSyncTime);
        out.serverSyncTime = tick();
        return out;
    }

    /** Notifications for a device that synced at since: on a first sync the newest maxNotificationsPerUser of each user. */
    private Models$ServerNotifInput notifications(long since) {
        boolean first = since == 0;
        Models$ServerNotifInput out = new Models$ServerNotifInput(first, true);
        out.updatedNotifications = new ArrayList<>();
        out.updatedNotificationTargetUsers = new ArrayList<>();
        out.updatedNotificationUserServerData = new ArrayList<>();
        List<Integer> sent = new ArrayList<>();
        for (User u : data.users) {
            List<Target> mine = targetsOf(u.id);
            int count = 0, unreads = 0;
            for (Target t : mine) {
                if (!t.isRead) unreads++;
                boolean send = first ? data.maxNotificationsPerUser == null || count++ < data.maxNotificationsPerUser : t.changed > since;
                if (!send) continue;
                out.updatedNotificationTargetUsers.add(toModel(t, mine));
                if (!sent.contains(t.notificationId)) {
                    sent.add(t.notificationId);
                    out.updatedNotifications.add(toModel(notification(t.notificationId), new Models$ServerNotification()));
                }
            }
            Models$ServerNotificationUserServerData d = new Models$ServerNotificationUserServerData();
            d.userId = u.id;
            d.unreads = unreads;
            out.updatedNotificationUserServerData.add(d);
        }
        out.updatedNotifications = orNull(out.updatedNotifications);
        out.updatedNotificationTargetUsers = orNull(out.updatedNotificationTargetUsers);
        out.maxNotificationsPerUser = first ? data.maxNotificationsPerUser : null;
        return out;
    }

    /** The user's notifications older than (oldestTimestamp, oldestId), newest first, one page. */
    public synchronized List<ServerNotificationsListModels$PrevNotifInput> previousNotifications(int userId, int oldestId, long oldestTimestamp) {
        Notification oldest = new Notification();
        oldest.id = oldestId;
        oldest.showingTimestamp = oldestTimestamp;
        int page = data.maxNotificationsPerUser == null ? 20 : data.maxNotificationsPerUser;
        List<ServerNotificationsListModels$PrevNotifInput> out = new ArrayList<>();
        List<Target> mine = targetsOf(userId);
        for (Target t : mine) {
            if (out.size() >= page) break;
            Notification n = notification(t.notificationId);
            if (NEWEST_FIRST.compare(n, oldest) <= 0) continue;
            ServerNotificationsListModels$PrevNotifInput p = toModel(n, new ServerNotificationsListModels$PrevNotifInput());
            p.userId = t.userId;
            p.isRead = t.isRead;
            p.readTimestamp = t.readTimestamp;
            p.isLast = t == mine.get(mine.size() - 1);
            out.add(p);
        }
        return out;
    }

    /** A new notification for the given users, as the server's back office sends one. */
    public synchronized void post(int id, String title, int type, int alertType, long showingTimestamp, int... userIds) {
        Notification n = new Notification();
        n.id = id;
        n.title = title;
        n.type = type;
        n.alertType = alertType;
        n.showingTimestamp = showingTimestamp;
        data.notifications.add(n);
        long now = tick();
        for (int userId : userIds) {
            Target t = new Target();
            t.notificationId = id;
            t.userId = userId;
            t.changed = now;
            targets.add(t);
        }
    }

    private static final Comparator<Notification> NEWEST_FIRST = Comparator
            .comparingLong((Notification n) -> n.showingTimestamp).thenComparingInt(n -> n.id).reversed();

    private List<Target> targetsOf(int userId) {
        List<Target> mine = new ArrayList<>();
        for (Target t : targets) if (t.userId == userId) mine.add(t);
        mine.sort((a, b) -> NEWEST_FIRST.compare(notification(a.notificationId), notification(b.notificationId)));
        return mine;
    }

    private Target target(int notificationId, int userId) {
        for (Target t : targets) if (t.notificationId == notificationId && t.userId == userId) return t;
        return null;
    }

    private Notification notification(int id) {
        for (Notification n : data.notifications) if (n.id == id) return n;
        throw new IllegalStateException("notification " + id);
    }

    private static <T extends Models$ServerNotification> T toModel(Notification n, T m) {
        m.notificationId = n.id;
        m.title = n.title;
        m.message = n.message;
        m.type = n.type;
        m.alertType = n.alertType;
        m.showingTimestamp = n.showingTimestamp;
        return m;
    }

    private static Models$ServerNotificationTargetUser toModel(Target t, List<Target> ofUser) {
        Models$ServerNotificationTargetUser m = new Models$ServerNotificationTargetUser();
        m.notificationId = t.notificationId;
        m.userId = t.userId;
        m.isRead = t.isRead;
        m.readTimestamp = t.readTimestamp;
        m.isLast = t == ofUser.get(ofUser.size() - 1);
        return m;
    }

    // ---- errors and files ----

    public synchronized void storeErrors(List<Models$ApplicationError> posted) {
        if (posted != null) errors.addAll(posted);
    }

    /** Keeps the newer photo of the user; false for an unknown user. */
    public synchronized boolean storePhoto(Models$ToBeUploadedUserPhotoData meta, String mime, byte[] bytes) {
        boolean known = false;
        for (User u : data.users) known |= meta.userId != null && u.id == meta.userId;
        if (!known) return false;
        StoredFile old = photos.get(meta.userId);
        if (old == null || meta.photoTimestamp >= old.timestamp) {
            StoredFile photo = newFile(mime, bytes);
            photo.userId = meta.userId;
            photo.syncKey = meta.syncKey;
            photo.timestamp = meta.photoTimestamp;
            photo.changed = tick();
            photos.put(meta.userId, photo);
        }
        return true;
    }

    public synchronized void storeDocument(Models$Document meta, String mime, byte[] bytes) {
        StoredFile doc = newFile(mime, bytes);
        meta._id = doc.id;
        doc.document = meta;
        doc.syncKey = meta.syncKey;
        doc.timestamp = meta.documentTimestamp;
        doc.changed = tick();
        documents.put(meta.syncKey, doc);
    }

    public synchronized StoredFile photo(int id) {
        for (StoredFile p : photos.values()) if (p.id == id) return p;
        return null;
    }

    public synchronized StoredFile document(int id) {
        for (StoredFile d : documents.values()) if (d.id == id) return d;
        return null;
    }

    // ---- for tests: what devices have sent ----

    public synchronized List<Device> devices() { return new ArrayList<>(devices.values()); }
    public synchronized List<Attendance> attendances() { return new ArrayList<>(attendances); }
    public synchronized List<Models$AttendanceGeoLocation> geoLocations() { return new ArrayList<>(geoLocations); }
    public synchronized List<Models$ApplicationError> errors() { return new ArrayList<>(errors); }
    public synchronized StoredFile photoOfUser(int userId) { return photos.get(userId); }
    public synchronized boolean isRead(int notificationId, int userId) { return target(notificationId, userId).isRead; }
}
