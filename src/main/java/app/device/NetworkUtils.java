/*
 * Static network queries: whether the active network is connected or is Wi-Fi, the Wi-Fi IP
 * formatted as text, and the first non-loopback interface address that passes isIpv4Address. The
 * system service names come from decoded strings, and the results are cast to ConnectivityManager
 * or WifiManager.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import strings.StringDecoder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    /**
     * 判断网络是否可用
     *
     * @param context context
     * @return 是否可用
     */

    public static boolean isNetworkConnected(Context context) {
        // The active network counts as usable only when it exists and reports both available and
        // connected; with no active network the result is false.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(StringDecoder.decode("", ""));
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isAvailable()
                && networkinfo.isConnected();

    }

    /**
     * 获取通过WIFI连接互联网的IP地址
     *
     * @param context context
     */
    public static String getWifiIpAddress(final Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(
                        StringDecoder.decode("", ""));
        // Stays null when Wi-Fi is disabled, so callers must handle a null result.
        String strIp = null;
        // 判断wifi是否开启
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // The int holds the lowest octet first, so 0x04030201 yields 1, 2, 3, 4 in that order;
            // masking with 0xff keeps each part within 0 to 255 even after the sign-extending
            // shift.
            strIp = (ipAddress & 0xff) + StringDecoder.decode("", "") + (ipAddress >> 8 & 0xff)
                    + StringDecoder.decode("", "") + (ipAddress >> 16 & 0xff)
                    + StringDecoder.decode("", "") + (ipAddress >> 24 & 0xff);
        }
        return strIp;
    }


    /**
     * 判断当前活动网络是否为 wifi
     *
     * @param context context
     * @return false, true
     */
    public static boolean isWifiConnected(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(StringDecoder.decode("", ""));
        NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 获取本地IP
     */
    public static String getLocalIpAddress() {
        try {
            // Walks interfaces and their addresses in enumeration order and returns the first
            // match, so which address wins depends on the order the system reports.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    // Loopback addresses are skipped, and the host-address text must also pass
                    // isIpv4Address.
                    if (!inetAddress.isLoopbackAddress() && isIpv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            return null;
        }

        // Reached when no interface has a matching address.
        return null;
    }

    /**
     * Text-only check: true only when the string lacks one decoded marker, contains another and
     * splits into exactly four parts; ip must not be null.
     */
    public static boolean isIpv4Address(String ip) {
        boolean flag = false;
        if (!ip.contains(StringDecoder.decode("", ""))) {
            if (ip.contains(StringDecoder.decode("", ""))) {
                // String.split treats the decoded separator as a regular expression and drops
                // trailing empty parts, which affects the count of four.
                if (ip.split(StringDecoder.decode("", "")).length == 4) {
                    flag = true;
                }
            }
        }
        return flag;
    }


}
