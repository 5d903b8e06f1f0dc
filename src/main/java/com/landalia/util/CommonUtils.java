/*
 * Static helpers shared across screens, grouped by concern: resource text and spans read through
 * the application object, classification of cloud request results, byte and file helpers for
 * media, alarm and device text, Wi-Fi and system queries, input checks, view tweaks, and session
 * values from the active account. They are independent calls with one piece of shared state: the
 * timestamp behind isFastClick. Most helpers that need a context use MyApp.app, so they work
 * without an Activity.
 */
package com.landalia.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.landalia.data.Contact;
import com.landalia.entity.Account;
import com.landalia.entity.LocalRec;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.libhttp.entity.HttpResult;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

    /**
     * The value returned by isShareEnabled.
     */
    private static final boolean SHARE_ENABLED = true;
    /**
     * Two clicks closer together than this many milliseconds count as a fast click.
     */
    private static final long FAST_CLICK_MS = 500;
    /**
     * Time of the previous isFastClick call; it starts at 0, so the first call is never fast.
     */
    private static long lastClickTime;

    // text and resources

    public static String getString(int res) {
        // Resolved through the application object, so it works from code that holds no Activity.
        return MyApp.app.getString(res);
    }

    public static String formatString(int res, Object arg) {
        // Formats with the default locale and exactly one argument.
        return String.format(getString(res), arg);
    }

    public static String formatWithText(int res, Object arg) {
        // Returns exactly what formatString returns.
        return formatString(res, arg);
    }

    public static String getStringWithArg(int res, Object arg) {
        // Returns exactly what formatString returns.
        return formatString(res, arg);
    }

    /**
     * big in bigPx, then small in smallPx.
     */
    public static CharSequence formatSizedText(String big, String small, int bigPx, int smallPx) {
        // Each span is set on its own SpannableString before appending, so each size covers only
        // its part. For example, "25" at 40px is followed by "°C" at 20px.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString bigText = new SpannableString(big);
        bigText.setSpan(new AbsoluteSizeSpan(bigPx), 0, big.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString smallText = new SpannableString(small);
        smallText.setSpan(new AbsoluteSizeSpan(smallPx), 0, small.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder.append(bigText).append(smallText);
    }

    /**
     * text followed by link in the link colour.
     */
    public static CharSequence buildPromptText(String text, String link) {
        SpannableString linkText = new SpannableString(link);
        // The link colour comes from the core_link colour resource; only the appended link text is
        // coloured.
        linkText.setSpan(new ForegroundColorSpan(MyApp.app.getResources().getColor(R.color.core_link)), 0,
                link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannableStringBuilder(text).append(linkText);
    }

    /**
     * @param year the year in the century (two digits)
     */
    public static String formatDateTime(int year, int month, int day, int hour, int min) {
        // The century is fixed at 20 and every field is zero-padded. For example, (5, 3, 7, 9, 4)
        // gives "2005-03-07 09:04". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "20%02d-%02d-%02d %02d:%02d", year, month, day, hour, min);
    }

    // results of cloud requests

    /**
     * True when there is no result, or the result carries a transport error code; never for the
     * codes the screens switch on ("0", "998", "999", "109xxxxx").
     */
    public static boolean isErrorResult(Object result) {
        // A null or non-HttpResult value counts as an error; otherwise only the code decides.
        return !(result instanceof HttpResult) || isNetErrorCode(((HttpResult) result).getError_code());
    }

    public static String getErrorMessage(Object result) {
        if (!(result instanceof HttpResult)) {
            // Used when there is no HttpResult at all.
            return getString(R.string.core_no_reply);
        }
        // No detail is passed, so the message holds only the formatted code.
        return getErrorMessage(((HttpResult) result).getError_code(), null);
    }

    /**
     * A transport error: no code, a negative code or an HTTP status code.
     */
    public static boolean isNetErrorCode(String code) {
        // A null or empty code counts as a transport error.
        if (TextUtils.isEmpty(code)) {
            return true;
        }
        // Any negative code, such as "-1", is a transport error.
        if (code.startsWith("-")) {
            return true;
        }
        // Matches three-digit codes starting with 4 or 5, so "404" and "503" match. "998" fails on
        // its first digit, and an eight-digit "109…" code fails on length.
        return code.length() == 3 && code.charAt(0) >= '4' && code.charAt(0) <= '5' && isNumeric(code);
    }

    public static String getErrorMessage(String code, String detail) {
        // A null code is shown as an empty string rather than "null"; a non-empty detail is
        // appended after a space.
        String message = formatString(R.string.core_net_error, code == null ? "" : code);
        return TextUtils.isEmpty(detail) ? message : message + " " + detail;
    }

    // numbers, bytes and media

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 3dp
        // at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 4 bytes, little-endian.
     */
    public static int bytesToInt(byte[] data, int offset) {
        // Masking with 0xff stops sign extension of negative bytes. For example, {0x01, 0x02,
        // 0x00, 0x00} gives 513. The array needs four bytes from offset, and a top byte of 0x80 or
        // more gives a negative int.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on it.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycling happens only after compress, because compress still needs the pixels.
        if (recycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /**
     * The LAN packet that sets the initial device password: "accountId|devicePwd".
     */
    public static byte[] buildUdpPacket(String accountId, String devicePwd) {
        // Uses the platform default charset. For example, "u1" and "p9" give the bytes of "u1|p9".
        return (accountId + "|" + devicePwd).getBytes();
    }

    /**
     * A new file VIDEO_DIR/accountId/contactId/time.mp4; its folder is made.
     *
     * @throws NoSuchFieldException when the external storage is not mounted
     */
    public static String getRecordFilePath(String accountId, Contact contact) throws NoSuchFieldException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSuchFieldException("external storage not mounted");
        }
        File dir = new File(AppConstants.StoragePaths.VIDEO_DIR + "/" + accountId + "/" + contact.contactId);
        // The result of mkdirs is not checked; an existing folder is fine.
        dir.mkdirs();
        // The name comes from the current milliseconds, so two calls within the same millisecond
        // return the same path.
        return new File(dir, System.currentTimeMillis() + ".mp4").getPath();
    }

    /**
     * A new file SCREENSHOT_DIR/contactId_time.jpg; its folder is made.
     */
    public static String getScreenshotPath(Contact contact, int type) {
        File dir = new File(AppConstants.StoragePaths.SCREENSHOT_DIR);
        // The folder is created before the name is built.
        dir.mkdirs();
        return new File(dir, contact.contactId + "_" + System.currentTimeMillis() + ".jpg").getPath();
    }

    /**
     * The screenshots of the contact, newest first.
     */
    public static List<String> getCapturePaths(String contactId, int type) {
        List<String> paths = new ArrayList<String>();
        // listFiles returns null when the folder is missing, which gives an empty list.
        File[] files = new File(AppConstants.StoragePaths.SCREENSHOT_DIR).listFiles();
        if (files == null) {
            return paths;
        }
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            // The trailing underscore in the prefix keeps id "12" from matching files of "123".
            if (file.getName().startsWith(contactId + "_")) {
                list.add(file);
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Sorts by descending modification time; Long.compare avoids the overflow that
                // subtracting two longs could cause.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : list) {
            paths.add(file.getPath());
        }
        return paths;
    }

    public static void scanMediaFile(String path) {
        // Asks the media scanner to index the file so gallery apps can see it.
        MyApp.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Tells the album that a screenshot or recording was saved at path.
     */
    public static void refreshAlbum(String path, LocalRec.Type type) {
        Intent intent = new Intent("com.soldedex.PHOTO_NEED_REFRESH");
        // The extra is built by LocalRecLoader.toLocalRec. A video takes its contact id from its
        // parent folder, any other type from the name prefix before the underscore, and the date
        // from the file time.
        intent.putExtra("currentLocalRec", LocalRecLoader.toLocalRec(new File(path), type));
        MyApp.app.sendBroadcast(intent);
    }

    /**
     * The panorama display mode id, -1 for other devices.
     */
    public static int getModeId(Contact contact, int mode) {
        // Returns mode unchanged only for panorama contacts.
        return contact.isPanorama() ? mode : -1;
    }

    /**
     * @param cmd 1 capture, 3 delete
     */
    public static void sendPictureCommand(String deviceId, String password, int cmd, int mode) {
        // Passes the arguments straight to P2PManager.
        P2PManager.getInstance().sendPictureCommand(deviceId, password, cmd, mode);
    }

    // device and alarm text

    public static String getAlarmTypeText(String deviceId, int type, boolean isSupport, int group, int item,
                                          String customMsg) {
        // A non-empty custom message replaces the generated text entirely.
        if (!TextUtils.isEmpty(customMsg)) {
            return customMsg;
        }
        String text = formatString(R.string.core_alarm_type, type);
        if (isSupport) {
            // The item is shown 1-based, so group 2, item 0 is formatted as (2, 1).
            text = text + " " + String.format(getString(R.string.core_alarm_area), group, item + 1);
        }
        return text;
    }

    public static String getDeviceName(String deviceId) {
        Contact contact = ContactCache.getInstance().getContact(deviceId);
        // Falls back to the raw id when the contact is not cached or has an empty name.
        return contact == null || TextUtils.isEmpty(contact.contactName) ? deviceId : contact.contactName;
    }

    // network and system

    public static String getGatewayIp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The gateway int stores the lowest address byte first.
        int ip = wifi.getDhcpInfo().gateway;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void openGpsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isOpenNetwork(ScanResult result) {
        // Null capabilities are treated as empty, so that network counts as open.
        String caps = result.capabilities == null ? "" : result.capabilities;
        // A network is open only when none of the WEP, WPA, PSK or EAP markers appear.
        return !(caps.contains("WEP") || caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP"));
    }

    public static boolean is5GHz(int freqMHz) {
        // Both bounds are exclusive, so 5180 is true and 2412 is false.
        return freqMHz > 4900 && freqMHz < 5900;
    }

    public static boolean isWeChatInstalled(Context context) {
        try {
            // Any installed version counts; a missing package throws NameNotFoundException.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isShareEnabled() {
        return SHARE_ENABLED;
    }

    public static String getPrivacyPolicyUrl() {
        return getString(R.string.core_privacy_policy_url);
    }

    // input checks and lists

    public static boolean isNumeric(String text) {
        // TextUtils.isDigitsOnly returns true for an empty string, so the emptiness check comes
        // first.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    public static boolean isEmail(String text) {
        // The whole string must match Patterns.EMAIL_ADDRESS.
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isPhoneNumber(String text) {
        // Only 5 to 15 ASCII digits match, so a leading "+" or any spaces fail.
        return text != null && text.matches("\\d{5,15}");
    }

    /**
     * One repeated character, or a run of consecutive ascending or descending characters.
     */
    public static boolean isSimplePassword(String password) {
        // All three flags start true, so an empty or single-character password counts as simple.
        // The method throws on null.
        boolean same = true, up = true, down = true;
        for (int i = 1; i < password.length(); i++) {
            // Each step compares neighbouring characters. "aaaa" keeps same, "1234" keeps up,
            // "cba" keeps down, and "1243" clears all three.
            int d = password.charAt(i) - password.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        return same || up || down;
    }

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_MS;
        // Updated on every call, so steady taps every 300 ms keep reporting fast clicks.
        lastClickTime = now;
        return fast;
    }

    public static boolean isSameIds(List<String> a, List<String> b) {
        // Returns false if either list is null, even when both are.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        // Duplicates are not counted, so ["a", "a", "b"] and ["a", "b", "b"] count as the same.
        return a.containsAll(b) && b.containsAll(a);
    }

    public static String listToString(List<String> list) {
        // Items that contain commas are split apart again by stringToList.
        return TextUtils.join(",", list);
    }

    public static List<String> stringToList(String text) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(text)) {
            // split drops trailing empty strings, so "a,b," gives [a, b], while ",a" gives ["",
            // a]. The ArrayList copy keeps the result modifiable.
            list.addAll(Arrays.asList(text.split(",")));
        }
        return list;
    }

    // views

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setCursorToEnd(EditText editText) {
        // Puts the cursor after the last character.
        editText.setSelection(editText.getText().length());
    }

    public static void playClickSound(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
    }

    public static void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) MyApp.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        // Below Lollipop, nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The status bar colour takes effect only while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }

    /**
     * A transparent status bar over the window background drawable.
     */
    public static void setStatusBarDrawable(Activity activity, int drawableRes) {
        // Below Lollipop, nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setBackgroundDrawableResource(drawableRes);
        }
    }

    // session and credentials

    public static String getSavedAccount(Context context) {
        // Returns an empty string when there is no active account.
        Account account = AccountManager.getInstance().getActiveAccount(context);
        if (account == null) {
            return "";
        }
        // Prefers the email and falls back to the phone when the email is empty.
        return TextUtils.isEmpty(account.email) ? account.phone : account.email;
    }

    /**
     * The account store keeps no password, so there is none to fill in.
     */
    public static String getSavedPassword(Context context) {
        return "";
    }

    public static String getUserId(Context context) {
        Account account = AccountManager.getInstance().getActiveAccount(context);
        // The account's three_number field serves as the user id.
        return account == null ? "" : account.three_number;
    }

    public static String getUserToken(Context context) {
        Account account = AccountManager.getInstance().getActiveAccount(context);
        // The session id serves as the token; it is empty when no account is active.
        return account == null ? "" : account.sessionId;
    }
}
