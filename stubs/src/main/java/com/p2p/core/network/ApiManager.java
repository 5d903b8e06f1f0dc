// Stand-in for the vendor's cloud server and its client: an in-memory cloud in this process. It keeps
// accounts (password, bound WeChat/Facebook identities, session), each account's device list (device
// sync), device masters with their visitors, invite codes, device locations, the published app
// release and the feedback it gets, so what one call stores a later call returns. Every call answers
// asynchronously: onStart() at once, then onNext(result) posted on the main looper, with error_code
// "0" on success. All calls but sign-in, password reset and the app-update check need the session of
// the last successful thirdPartyLogin, else "10902012".
// Setting: system property "cloud.url" (default http://127.0.0.1:8080) is the base of the share links,
// the mall and help page URLs and the app download URL it hands out.
package com.p2p.core.network;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landalia.global.MyApp;
import com.libhttp.entity.AppUpdateResult;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.GetGuestListResult;
import com.libhttp.entity.GetInviteCodeResult;
import com.libhttp.entity.GetSharedDeviceInfoResult;
import com.libhttp.entity.HttpResult;
import com.libhttp.entity.LoadDeviceResult;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.entity.ModifyVisitorPermissionResult;
import com.libhttp.entity.OptionDeviceResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.request.MasterDeviceSync;
import com.libhttp.subscribers.SubscriberListener;
import com.libhttp.utils.DeviceInfoCastUtils;
import com.p2p.core.P2PManager;
import com.p2p.core.utils.PasswordEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ApiManager {

    static final String OK = "0";
    static final String NOT_FOUND = "10901004";
    static final String IDENTITY_NOT_BOUND = "10902002";
    static final String ACCOUNT_NOT_EXIST = "10902004";
    static final String WRONG_PASSWORD = "10902005";
    static final String NEED_COUNTRY_CODE = "10902007";
    static final String SESSION_INVALID = "10902012";
    static final String LIST_UNCHANGED = "1090200E";
    static final String BOUND_BY_OTHER = "10905001";
    static final String DEVICE_LOCKED = "10905004";
    static final String LINK_INVALID = "10905008";
    static final String ALREADY_MASTER = "10905009";

    /** Visitors one device may have. */
    static final int MAX_GUESTS = 5;
    /** How long lockDeviceBindMaster keeps other accounts from binding the device. */
    static final long LOCK_MILLIS = 10 * 60 * 1000L;
    /** A new visitor's permission bits: bit 0 (watch) only; 0 would mean owner. */
    static final String DEFAULT_GUEST_PERMISSION = "1";

    private static ApiManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    /** Client side: the session of the last successful thirdPartyLogin. */
    private String sessionId;

    private int nextUserId = 1000001;
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, double[]> locations = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private String[] release;

    private static class User {
        String userId;
        String email = "";
        String phone = "";
        String countryCode = "";
        String password;
        String autoAllotId;
        String verifyCode1;
        String verifyCode2;
        String session;
        int upgradeFlag;
        final LinkedHashMap<String, DeviceSync> devices = new LinkedHashMap<>();
    }

    private static class Device {
        String master;
        String token;
        String lockedBy;
        long lockTime;
        /** guest user id -> {createTime, permission bits} */
        final LinkedHashMap<String, String[]> guests = new LinkedHashMap<>();
    }

    private static class Invite {
        String deviceId;
        String sharer;
        String usedBy;
    }

    private interface Request<T> {
        T handle();
    }

    public static synchronized ApiManager getInstance() {
        if (instance == null)
            instance = new ApiManager();
        return instance;
    }

    /**
     * Seeding hook: drops the whole cloud state and the client session.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Seeding hook (no screen registers accounts): creates an account named by an e-mail or a phone
     * number "+cc-number", with a plain password. Returns its user id, or null if the name is taken.
     */
    public synchronized String registerAccount(String account, String password) {
        String key = account.trim().toLowerCase(Locale.ROOT);
        if (usersByAccount.containsKey(key))
            return null;
        User user = newUser();
        if (key.contains("@")) {
            user.email = key;
        } else {
            int dash = key.indexOf('-');
            user.countryCode = key.substring(0, Math.max(dash, 0)).replace("+", "");
            user.phone = key.substring(dash + 1);
        }
        user.password = new PasswordEncoder().encode(password);
        usersByAccount.put(key, user);
        return user.userId;
    }

    /**
     * Seeding hook: publishes an app release; checkAppUpdate offers it to older apps, with the URL
     * cloud.url + "/static/app/" + fileName.
     */
    public synchronized void publishAppUpdate(String versionNO, String versionMsg, String fileName) {
        release = new String[]{versionNO, versionMsg, fileName};
    }

    /**
     * loginType "1" signs in with an identity already bound; "2" binds the identity to the account
     * with that (encoded) password first; "3" registers a new account for an unbound identity.
     */
    public void thirdPartyLogin(final String loginType, final String unionId, final String account,
                                final String password, SubscriberListener<ThirdPartyLoginResult> listener)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final String session = digest(unionId + ":" + System.nanoTime() + ":" + random.nextLong());
        send(listener, new Request<ThirdPartyLoginResult>() {
            @Override
            public ThirdPartyLoginResult handle() {
                ThirdPartyLoginResult r = signIn(loginType, unionId, account, password, session);
                if (OK.equals(r.getError_code()))
                    sessionId = session;
                return r;
            }
        });
    }

    /**
     * The sign-in itself, shared with NetManager, which passes a null session (it only checks, binds
     * or registers).
     */
    synchronized ThirdPartyLoginResult signIn(String loginType, String unionId, String account,
                                              String password, String session) {
        ThirdPartyLoginResult r = new ThirdPartyLoginResult();
        User user = usersById.get(identities.get(unionId));
        if ("2".equals(loginType)) {
            String key = account.trim().toLowerCase(Locale.ROOT);
            user = usersByAccount.get(key);
            if (user == null && !key.isEmpty() && !key.contains("@") && !key.contains("-"))
                return reply(r, NEED_COUNTRY_CODE);
            if (user == null)
                return reply(r, ACCOUNT_NOT_EXIST);
            if (!user.password.equals(password))
                return reply(r, WRONG_PASSWORD);
            identities.put(unionId, user.userId);
        } else if ("3".equals(loginType)) {
            if (user == null) {
                user = newUser();
                identities.put(unionId, user.userId);
            }
        } else if (user == null) {
            return reply(r, IDENTITY_NOT_BOUND);
        }
        if (session != null) {
            sessions.remove(user.session);
            user.session = session;
            sessions.put(session, user.userId);
            r.setSessionID(session);
            r.setSessionID2(Long.toHexString(random.nextLong()));
            r.setMallUrl(baseUrl() + "/mall");
            r.setHelpUrl(baseUrl() + "/help");
        }
        r.setUserID(user.userId);
        r.setEmail(user.email);
        r.setPhoneNO(user.phone);
        r.setCountryCode(user.countryCode);
        r.setAutoAllotID(user.autoAllotId);
        r.setP2PVerifyCode1(user.verifyCode1);
        r.setP2PVerifyCode2(user.verifyCode2);
        return reply(r, OK);
    }

    /**
     * Reserves the device for this account's bind. guestKey is the visitor key of an earlier bind by
     * the same master, else "".
     */
    public void lockDeviceBindMaster(final String deviceId, SubscriberListener<LockDeviceBindMasterResult> listener) {
        send(listener, new Request<LockDeviceBindMasterResult>() {
            @Override
            public LockDeviceBindMasterResult handle() {
                LockDeviceBindMasterResult r = new LockDeviceBindMasterResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                Device d = device(deviceId);
                if (d.master != null && !d.master.equals(me))
                    return reply(r, BOUND_BY_OTHER);
                if (lockedByOther(d, me))
                    return reply(r, DEVICE_LOCKED);
                d.lockedBy = me;
                d.lockTime = System.currentTimeMillis();
                if (me.equals(d.master))
                    r.setGuestKey(d.token);
                return reply(r, OK);
            }
        });
    }

    public void bindLockDeviceMaster(String deviceId, SubscriberListener<LockDeviceBindMasterResult> listener) {
        lockDeviceBindMaster(deviceId, listener);
    }

    /**
     * Makes this account the device's master, keeps the visitor token and adds the device to the
     * account's device list.
     */
    public void deviceBindMaster(final MasterDeviceSync request, SubscriberListener<DeviceBindMasterResult> listener) {
        send(listener, new Request<DeviceBindMasterResult>() {
            @Override
            public DeviceBindMasterResult handle() {
                DeviceBindMasterResult r = new DeviceBindMasterResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                DeviceSync ds = request.getDeviceSync();
                Device d = device(ds.getDeviceID());
                if (d.master != null && !d.master.equals(me))
                    return reply(r, BOUND_BY_OTHER);
                if (lockedByOther(d, me))
                    return reply(r, DEVICE_LOCKED);
                d.master = me;
                d.token = request.getToken();
                d.lockedBy = null;
                r.setLastUpgradeFlag(String.valueOf(saveDevice(usersById.get(me), ds)));
                return reply(r, OK);
            }
        });
    }

    public void getGuestList(final String deviceId, SubscriberListener<GetGuestListResult> listener) {
        send(listener, new Request<GetGuestListResult>() {
            @Override
            public GetGuestListResult handle() {
                GetGuestListResult r = new GetGuestListResult();
                Device d = devices.get(deviceId);
                String error = ownerError(d);
                if (error != null)
                    return reply(r, error);
                List<GetGuestListResult.GuestListBean> list = new ArrayList<>();
                for (Map.Entry<String, String[]> guest : d.guests.entrySet()) {
                    list.add(new GetGuestListResult.GuestListBean(guest.getKey(), guest.getValue()[0]));
                }
                r.setGuestList(list, MAX_GUESTS - list.size());
                return reply(r, OK);
            }
        });
    }

    /**
     * A new invite code for the device; the first visitor who opens it owns it.
     */
    public void getInviteCode(final String deviceId, String type, SubscriberListener<GetInviteCodeResult> listener) {
        send(listener, new Request<GetInviteCodeResult>() {
            @Override
            public GetInviteCodeResult handle() {
                GetInviteCodeResult r = new GetInviteCodeResult();
                Device d = devices.get(deviceId);
                String error = ownerError(d);
                if (error != null)
                    return reply(r, error);
                String code;
                do {
                    code = Long.toString(random.nextLong() >>> 1, 36);
                } while (invites.containsKey(code));
                Invite invite = new Invite();
                invite.deviceId = deviceId;
                invite.sharer = d.master;
                invites.put(code, invite);
                r.setShareLink(baseUrl() + "/share?deviceId=" + encode(deviceId)
                        + "&sharerName=" + encode(displayName(usersById.get(d.master)))
                        + "&inviteCode=" + code);
                return reply(r, OK);
            }
        });
    }

    /**
     * Opens an invite code for the signed-in visitor: adds them as a guest and hands out the visitor
     * password encoded for their own user id.
     */
    public void getSharedDeviceInfo(final String inviteCode, SubscriberListener<GetSharedDeviceInfoResult> listener) {
        send(listener, new Request<GetSharedDeviceInfoResult>() {
            @Override
            public GetSharedDeviceInfoResult handle() {
                GetSharedDeviceInfoResult r = new GetSharedDeviceInfoResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                Invite invite = invites.get(inviteCode);
                Device d = invite == null ? null : devices.get(invite.deviceId);
                if (d == null || !invite.sharer.equals(d.master))
                    return reply(r, LINK_INVALID);
                if (me.equals(d.master))
                    return reply(r, ALREADY_MASTER);
                String[] guest = d.guests.get(me);
                if ((invite.usedBy != null && !invite.usedBy.equals(me))
                        || (guest == null && d.guests.size() >= MAX_GUESTS))
                    return reply(r, LINK_INVALID);
                String plain = P2PManager.getInstance().decodeGuestKey(d.master, d.token, 128);
                if (TextUtils.isEmpty(plain) || "0".equals(plain))
                    return reply(r, LINK_INVALID);
                if (guest == null) {
                    guest = new String[]{now(), DEFAULT_GUEST_PERMISSION};
                    d.guests.put(me, guest);
                }
                invite.usedBy = me;
                DeviceSync masterCopy = usersById.get(d.master).devices.get(invite.deviceId);
                r.setGuestKey(P2PManager.getInstance().encodeGuestKey(me, plain, 128));
                r.setDeviceID(invite.deviceId);
                r.setPermission(guest[1]);
                r.setDeviceRemarkName(masterCopy == null ? invite.deviceId : masterCopy.getRemarkName());
                return reply(r, OK);
            }
        });
    }

    public void deleteGuest(final String deviceId, final String guestId, SubscriberListener<HttpResult> listener) {
        send(listener, new Request<HttpResult>() {
            @Override
            public HttpResult handle() {
                HttpResult r = new HttpResult();
                Device d = devices.get(deviceId);
                String error = ownerError(d);
                if (error != null)
                    return reply(r, error);
                return reply(r, d.guests.remove(guestId) == null ? NOT_FOUND : OK);
            }
        });
    }

    public void modifyVisitorPermission(final String deviceId, final String guestId, final String permission,
                                        SubscriberListener<ModifyVisitorPermissionResult> listener) {
        send(listener, new Request<ModifyVisitorPermissionResult>() {
            @Override
            public ModifyVisitorPermissionResult handle() {
                ModifyVisitorPermissionResult r = new ModifyVisitorPermissionResult();
                Device d = devices.get(deviceId);
                String error = ownerError(d);
                if (error != null)
                    return reply(r, error);
                String[] guest = d.guests.get(guestId);
                if (guest == null)
                    return reply(r, NOT_FOUND);
                guest[1] = permission;
                r.setPermission(permission);
                return reply(r, OK);
            }
        });
    }

    /**
     * updateFlag 1 when the published release is newer than the installed app.
     */
    public void checkAppUpdate(SubscriberListener<AppUpdateResult> listener) {
        send(listener, new Request<AppUpdateResult>() {
            @Override
            public AppUpdateResult handle() {
                AppUpdateResult r = new AppUpdateResult();
                String installed = installedVersion();
                if (release == null) {
                    r.setVersionNO(installed);
                    r.setVerionMsg("");
                    r.setURL("");
                } else {
                    r.setUpdateFlag(compareVersions(release[0], installed) > 0 ? 1 : 0);
                    r.setVersionNO(release[0]);
                    r.setVerionMsg(release[1]);
                    r.setURL(baseUrl() + "/static/app/" + release[2]);
                }
                return reply(r, OK);
            }
        });
    }

    /**
     * Stores "deviceId|lat|lon" entries, comma-separated.
     */
    public void postDeviceLocations(final String deviceLocations, SubscriberListener<HttpResult> listener) {
        send(listener, new Request<HttpResult>() {
            @Override
            public HttpResult handle() {
                HttpResult r = new HttpResult();
                if (currentUser() == null)
                    return reply(r, SESSION_INVALID);
                for (String entry : deviceLocations.split(",")) {
                    String[] f = entry.split("\\|");
                    if (f.length == 3)
                        locations.put(f[0], new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2])});
                }
                return reply(r, OK);
            }
        });
    }

    /**
     * One page of the account's device list, after the device lastId ("0" = from the start).
     * "1090200E" when upgradeFlag is the list's current flag (nothing changed), "10901004" when no
     * device follows lastId.
     */
    public void loadDevices(final String lastId, final int pageSize, final int upgradeFlag, String localIds,
                            SubscriberListener<LoadDeviceResult> listener) {
        send(listener, new Request<LoadDeviceResult>() {
            @Override
            public LoadDeviceResult handle() {
                LoadDeviceResult r = new LoadDeviceResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                User user = usersById.get(me);
                r.setLastUpgradeFlag(String.valueOf(user.upgradeFlag));
                if (upgradeFlag != 0 && upgradeFlag == user.upgradeFlag)
                    return reply(r, LIST_UNCHANGED);
                List<DeviceSync> all = new ArrayList<>(user.devices.values());
                int from = 0;
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getDeviceID().equals(lastId))
                        from = i + 1;
                }
                if (from >= all.size())
                    return reply(r, NOT_FOUND);
                List<DeviceSync> page = all.subList(from, Math.min(from + pageSize, all.size()));
                r.setDeviceInfo(DeviceInfoCastUtils.toDeviceInfo(page));
                r.setResponeCount(String.valueOf(page.size()));
                return reply(r, OK);
            }
        });
    }

    public void addDevice(DeviceSync deviceSync, SubscriberListener<OptionDeviceResult> listener) {
        addDevices(Collections.singletonList(deviceSync), listener);
    }

    public void updateDevice(DeviceSync deviceSync, SubscriberListener<OptionDeviceResult> listener) {
        addDevices(Collections.singletonList(deviceSync), listener);
    }

    /**
     * Adds or replaces each device in the account's device list.
     */
    public void addDevices(final List<DeviceSync> deviceSyncs, SubscriberListener<OptionDeviceResult> listener) {
        send(listener, new Request<OptionDeviceResult>() {
            @Override
            public OptionDeviceResult handle() {
                OptionDeviceResult r = new OptionDeviceResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                int flag = 0;
                for (DeviceSync ds : deviceSyncs) {
                    flag = saveDevice(usersById.get(me), ds);
                }
                r.setLastUpgradeFlag(String.valueOf(flag));
                return reply(r, OK);
            }
        });
    }

    public void deleteDevice(final String deviceId, String modifyTime, SubscriberListener<OptionDeviceResult> listener) {
        send(listener, new Request<OptionDeviceResult>() {
            @Override
            public OptionDeviceResult handle() {
                OptionDeviceResult r = new OptionDeviceResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                User user = usersById.get(me);
                if (user.devices.remove(deviceId) != null)
                    user.upgradeFlag++;
                r.setLastUpgradeFlag(String.valueOf(user.upgradeFlag));
                return reply(r, OK);
            }
        });
    }

    /**
     * Asks for a password-reset link for the account (sent to its e-mail or phone).
     */
    public void resetPassword(final String account, SubscriberListener<HttpResult> listener) {
        send(listener, new Request<HttpResult>() {
            @Override
            public HttpResult handle() {
                HttpResult r = new HttpResult();
                User user = usersByAccount.get(account.trim().toLowerCase(Locale.ROOT));
                return reply(r, user == null ? ACCOUNT_NOT_EXIST : OK);
            }
        });
    }

    /**
     * Keeps a feedback text of the signed-in account.
     */
    public void sendFeedback(final String content, SubscriberListener<HttpResult> listener) {
        send(listener, new Request<HttpResult>() {
            @Override
            public HttpResult handle() {
                HttpResult r = new HttpResult();
                String me = currentUser();
                if (me == null)
                    return reply(r, SESSION_INVALID);
                feedback.add(me + ": " + content);
                return reply(r, OK);
            }
        });
    }

    /**
     * Inspection hook: the last location reported for a device, {lat, lon}, or null.
     */
    public synchronized double[] getDeviceLocation(String deviceId) {
        return locations.get(deviceId);
    }

    /**
     * Inspection hook: the feedback received, as "userId: text".
     */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * onStart() now; the request is handled and onNext called later on the main looper.
     */
    private <T> void send(final SubscriberListener<T> listener, final Request<T> request) {
        listener.onStart();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                T result;
                synchronized (ApiManager.this) {
                    result = request.handle();
                }
                listener.onNext(result);
            }
        });
    }

    private static <T extends HttpResult> T reply(T result, String code) {
        result.setError_code(code);
        return result;
    }

    private String currentUser() {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /**
     * Null when the signed-in account is the device's master, else the error code.
     */
    private String ownerError(Device d) {
        String me = currentUser();
        if (me == null)
            return SESSION_INVALID;
        if (d == null || d.master == null)
            return NOT_FOUND;
        return me.equals(d.master) ? null : BOUND_BY_OTHER;
    }

    private Device device(String deviceId) {
        Device d = devices.get(deviceId);
        if (d == null) {
            d = new Device();
            devices.put(deviceId, d);
        }
        return d;
    }

    private boolean lockedByOther(Device d, String me) {
        return d.lockedBy != null && !d.lockedBy.equals(me)
                && System.currentTimeMillis() - d.lockTime < LOCK_MILLIS;
    }

    /**
     * Stores a copy as it went over the wire; returns the list's new upgrade flag.
     */
    private int saveDevice(User user, DeviceSync ds) {
        DeviceSync copy = DeviceInfoCastUtils.getDevices(
                DeviceInfoCastUtils.toDeviceInfo(Collections.singletonList(ds))).get(0);
        user.devices.put(copy.getDeviceID(), copy);
        return ++user.upgradeFlag;
    }

    private User newUser() {
        User user = new User();
        user.userId = String.valueOf(nextUserId++);
        user.autoAllotId = String.valueOf(usersById.size() + 1);
        user.verifyCode1 = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        user.verifyCode2 = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        usersById.put(user.userId, user);
        return user;
    }

    private static String displayName(User user) {
        if (!user.email.isEmpty())
            return user.email;
        return user.phone.isEmpty() ? user.userId : "+" + user.countryCode + "-" + user.phone;
    }

    private static String baseUrl() {
        return System.getProperty("cloud.url", "http://127.0.0.1:8080");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String digest(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String installedVersion() {
        try {
            String name = MyApp.app.getPackageManager().getPackageInfo(MyApp.app.getPackageName(), 0).versionName;
            return name == null ? "0" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9").
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? leadingNumber(pa[i]) : 0;
            long y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
            end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
