/*
 * Collects device, SIM, network, memory and package facts for the SDK as static helpers, mostly
 * returning strings with a fallback such as "unknown" when the platform gives nothing back. There
 * is no shared state. Each method queries a system service, PackageManager, a /proc file or the
 * provinces.txt asset directly. getProvice chains two steps: getProvideId cuts a code out of the
 * SIM serial according to the carrier type from CarriersUtil, and that code is then looked up line
 * by line in the asset. Installed and running non-system apps are reported as a JSON object whose
 * keys run app1, app2 and so on, in discovery order.
 */
package com.ck.sdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceUtil {
    private static final String TAG = DeviceUtil.class.getSimpleName();

    private static final String ANDROID_OS = "1=";

    public static String getAndroidId(Context context) {
        // ANDROID_ID is read from Settings.Secure, and null or empty is mapped to "unknown" so
        // callers never receive null.
        String AndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(AndroidId) ? "unknown" : AndroidId;
    }

    public static String getIMSI(Context context) {
        String IMSI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        // A null or empty subscriber id, for example with no SIM present, becomes "unknown". The
        // other TelephonyManager getters below do the same.
        return TextUtils.isEmpty(IMSI) ? "unknown" : IMSI;
    }

    public static String getSIM(Context context) {
        String SIM = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        // getProvideId tests for this exact "unknown" sentinel before slicing the serial.
        return TextUtils.isEmpty(SIM) ? "unknown" : SIM;
    }

    public static String getIMEI(Context context) {
        String IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        return TextUtils.isEmpty(IMEI) ? "unknown" : IMEI;
    }

    /**
     * 获取本机第一个非回环的 IPv4 地址
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(hostAddress)) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Returned both when no IPv4 address exists and when enumeration throws SocketException.
        return "0.0.0.0";
    }

    public static String getMobileModel() {
        String brand = Build.MODEL;
        // A null or whitespace-only model yields the literal "unknow".
        return brand != null && !brand.trim().equals("") ? brand : "unknow";
    }

    public static String getOS() {
        return "android";
    }

    public static String getMobileOS() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getMobileOSLevel() {
        // For example, SDK_INT 23 gives "Android23".
        return "Android" + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取已安装应用信息
     *
     * @param context
     * @return
     */
    public static String getOtherApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pi = pm.getInstalledPackages(0);
        JSONObject otherAppObject = new JSONObject();
        int index = 1;
        for (int i = 0; i < pi.size(); i++) {
            PackageInfo pii = pi.get(i);
            // getInstalledPackages(0) lists every package, and the FLAG_SYSTEM test keeps only
            // those not part of the system image.
            if ((pii.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                try {
                    otherAppObject.put("app" + index, pii.applicationInfo.loadLabel(pm).toString());
                    // index advances only after a successful put, so keys stay gapless: three user
                    // apps give app1, app2 and app3. Duplicate labels survive because each one
                    // gets its own key.
                    index++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return otherAppObject.toString();
    }

    public static String getRunningApps(Context context) {
        // The installed-application list is taken once up front, so each running process is
        // matched against it without another PackageManager query per process.
        PackagesInfo appPackages = new PackagesInfo(context);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
                .getRunningAppProcesses();
        PackageManager pm = context.getPackageManager();

        int index = 1;
        JSONObject appobj = new JSONObject();

        for (ActivityManager.RunningAppProcessInfo ra : runningProcesses) {
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = appPackages.getInfo(ra.processName);
                // A process is reported only when its name equals some application's processName.
                // System apps are dropped just as in getOtherApps.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    appobj.put("app" + index, applicationInfo.loadLabel(pm).toString());
                    index++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return appobj.toString();

    }

    /**
     * Snapshot of installed applications taken at construction and searched linearly by getInfo.
     */
    private static class PackagesInfo {

        private List<ApplicationInfo> appList;

        /**
         * 读取已安装应用列表
         *
         * @param context
         */
        public PackagesInfo(Context context) {
            // GET_UNINSTALLED_PACKAGES also includes applications that were uninstalled but still
            // have data directories.
            appList = context.getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }

        /**
         * 根据进程名找到对应的应用信息
         */
        public ApplicationInfo getInfo(String packageName) {
            // A null name, or a name matching no application, returns null.
            if (packageName != null) {
                for (ApplicationInfo app : appList) {
                    if (packageName.equals(app.processName))
                        return app;
                }
            }
            return null;
        }
    }

    /**
     * 获取CPU信息
     */
    public static String getCpuInfo() {
        String[] cpuInfo = {"", ""};  //2 arrays of info
        String[] arrayOfString;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            // The first line of /proc/cpuinfo is split on whitespace, and tokens from index 2 on
            // are joined with trailing spaces. For example, "Processor : ARMv7 rev 1" gives "ARMv7
            // rev 1 ".
            arrayOfString = localBufferedReader.readLine().split("\\s+");
            for (int i = 2; i < arrayOfString.length; i++) {
                cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
            }
            arrayOfString = localBufferedReader.readLine().split("\\s+");
            cpuInfo[1] += arrayOfString[2];
            localBufferedReader.close();
        } catch (IOException e) {
            // On IOException, whatever was built so far (possibly "") is returned.
            LogUtil.e(TAG, e.getMessage());
        }
        return cpuInfo[0];
    }

    public static String getGpuInfo() {
        return "";
    }

    public static String getlanCountry(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Language and country are joined with no separator, so "zh" and "CN" give "zhCN".
        return locale.getLanguage() + locale.getCountry();
    }

    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getTypeName yields names such as "WIFI" or "MOBILE". With no active network the result
        // is "unknown".
        return (ni != null ? ni.getTypeName() : "unknown");
    }

    public static String getResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // A display 1080 wide and 1920 high gives "1080*1920".
        return width + "*" + height;
    }

    public static String getTotalMemory(Context context) {
        String str1 = "/proc/meminfo";
        String str2;
        String[] arrayOfString;
        long initial_memory = 0;

        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();

            // The first /proc/meminfo line is expected to look like "MemTotal: 2048000 kB". Token
            // 1 is the size in kB, so that line becomes 2048000 * 1024L = 2097152000 bytes. The
            // long multiplier keeps large values from overflowing int.
            arrayOfString = str2.split("\\s+");

            //total Memory
            initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;

            localBufferedReader.close();

        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }

        // If reading fails, initial_memory stays 0 and the formatted zero size is returned.
        // Formatter turns bytes into a localized human-readable size.
        return Formatter.formatFileSize(context, initial_memory);
    }

    public static String getCurrAppUsageMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        DecimalFormat df = new DecimalFormat("#.##");
        //当前应用程序使用的内存
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        // Only this process's pid is queried. The four dirty counts are in kB and are divided by
        // 1024.0 for megabytes, so 10000 kB gives "9.77m".
        return df.format((memoryInfoArray[0].nativePrivateDirty
                + memoryInfoArray[0].nativeSharedDirty
                + memoryInfoArray[0].dalvikPrivateDirty
                + memoryInfoArray[0].dalvikSharedDirty) / 1024.0) + "m";
    }

    public static String getVersionName(Context context) {
        String pkName = context.getPackageName();
        String versionName = "";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("CKSDK", "CarriersUtil getVersion() NameNotFoundException:", e);
        } catch (Throwable e) {
            Log.i("CKSDK", "CarriersUtil getVersion() Throwable:", e);
        }

        // Stays "" when the package lookup fails.
        return versionName;
    }


    /**
     * 判断SD卡是否存在
     *
     * @return true代表存在,false代表不存在
     */
    public static boolean isExistSDCard() {
        // True only for exactly MEDIA_MOUNTED, so read-only or unmounted storage counts as absent.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }

    }

    public static boolean isNetWorkAvailable(Context context) {

        // 获取手机所有连接管理对象（包括对wi-fi,net等连接 的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // An active network must exist and also report itself available. Otherwise the method logs
        // and returns false.
        if (null != networkInfo && networkInfo.isAvailable()) {
            return true;

        } else {
            LogUtil.i(TAG, "PostHttpAsyncTask.doInBackground() No network connection");
        }

        return false;

    }

    public static String getSignMd5(Context context) {
        // Only the first signature is hashed. A missing package or an empty signature array gives
        // null instead.
        Signature[] sigs = getRawSignature(context, context.getPackageName());
        if (sigs == null || sigs.length == 0) {
            return null;
        }
        return MD5.getMessageDigest(sigs[0].toByteArray());
    }

    /**
     * 获取签名
     *
     * @return
     */
    public static Signature[] getRawSignature(Context context, String packageName) {
        // A null or empty name, an unknown package or a null PackageInfo all return null instead
        // of throwing.
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pis;
        try {
            pis = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (pis == null) {
            return null;
        }
        return pis.signatures;
    }

    /**
     * 根据运营商从 SIM 卡序列号中截取省份编码
     */
    public static String getProvideId(Context context) {
        String iccid = DeviceUtil.getSIM(context);
        LogUtil.iT("iccid", iccid);
        String provinceCode = iccid;
        // If the serial is "unknown" or empty, it is returned unchanged as the code.
        if (!TextUtils.isEmpty(iccid) && !"unknown".equals(iccid)) {

            // Only the carrier-type prefix matters. Any other prefix leaves the full serial as the
            // code.
            String currApp = CarriersUtil.getCarriersType(context, null);
            if (currApp.startsWith("CMCC")) {
                // substring(8, 10) keeps the two characters at indexes 8 and 9. The CUCC branch
                // keeps indexes 9 and 10, and the CTCC branch keeps three characters at 9 to 11.
                provinceCode = iccid.substring(8, 10);
            } else if (currApp.startsWith("CUCC")) {
                provinceCode = iccid.substring(9, 11);
            } else if (currApp.startsWith("CTCC")) {
                provinceCode = iccid.substring(9, 12);
            }

        }
        return provinceCode;
    }

    /**
     * 获取归属地省份
     */
    public static String getProvice(Context context) {
        String provideId = getProvideId(context);
        LogUtil.iT("_province", provideId);
        // Delegates to the overload that takes the code and a Context.
        return getProvice(provideId, context);
    }

    /**
     * 根据省份编码查找省份名称，未找到时返回编码本身
     */
    public static String getProvice(String provinceCode, Context context) {
        // Starts as the code itself, so an unmatched code or an IOException returns the code
        // unchanged.
        String mLicenseCode = provinceCode;
        // 根据归属地号段取得归属地省份名称
        InputStream provicesIs = null;
        try {
            provicesIs = context.getResources().getAssets().open("provinces.txt");
            BufferedReader br = null;
            if (provicesIs != null) {
                br = new BufferedReader(new InputStreamReader(provicesIs,
                        "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (!"".equals(line.trim())) {
                        // Each non-blank line is split on "&&" into at least three fields.
                        // Matching field 0 or field 1 yields field 2, so a line "a&&b&&c" with
                        // code "b" gives "c".
                        String provinces[] = line.split("&&");
                        // 判定号码所属的位置
                        if (provinceCode.equals(provinces[0])
                                || provinceCode.equals(provinces[1])) {
                            mLicenseCode = provinces[2]; // 获取到归属地
                            // The first matching line wins.
                            break;
                        }
                    }
                }
                br.close();
            } else {
                LogUtil.e("DeviceUtil", "provinces.txt....文件不存在");
                mLicenseCode = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mLicenseCode;
    }
}
