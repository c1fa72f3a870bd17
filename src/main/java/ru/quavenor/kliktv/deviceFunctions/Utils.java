/*
 * Reads the device's network addresses through java.net.NetworkInterface. It returns either the
 * first non-loopback address of the requested IP family or the hardware address of a named
 * interface. Any exception gives an empty string.
 */
package ru.quavenor.kliktv.deviceFunctions;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Сетевые адреса устройства
 */
public class Utils {

  //IP-адрес первого не loopback интерфейса, "" если не найден
  public static String getIPAddress(boolean useIPv4) {
    try {
      for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
          if (addr.isLoopbackAddress()) continue;
          boolean isIPv4 = addr instanceof Inet4Address;
          // The first match in interface order is returned.
          if (useIPv4 && isIPv4) return addr.getHostAddress();
          if (!useIPv4 && !isIPv4) {
            String ip = addr.getHostAddress();
            int scope = ip.indexOf('%');
            // The IPv6 zone suffix is removed and letters upper-cased; e.g. "fe80::1%wlan0" gives
            // "FE80::1".
            return (scope < 0 ? ip : ip.substring(0, scope)).toUpperCase();
          }
        }
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  //MAC-адрес интерфейса в виде "AA:BB:CC:DD:EE:FF", "" если не найден
  public static String getMACAddress(String interfaceName) {
    try {
      for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // A null name accepts the first interface.
        if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
        byte[] mac = intf.getHardwareAddress();
        // The first accepted interface decides the result. A null hardware address gives ""
        // without trying later interfaces.
        if (mac == null) return "";
        StringBuilder buf = new StringBuilder();
        for (byte b : mac) {
          if (buf.length() > 0) buf.append(':');
          // %02X pads each byte to two upper-case hex digits; e.g. 10 becomes "0A".
          buf.append(String.format("%02X", b));
        }
        return buf.toString();
      }
    } catch (Exception ignored) {
    }
    return "";
  }
}
