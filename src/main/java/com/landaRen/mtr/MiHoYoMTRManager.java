/*
 * Runs MTR and URL-usage checks through MiHoYoMTRInterface and reports DNS servers. DoMTR and
 * CheckUrlUsage each take a task ID up front, run the blocking call on a new thread and pass the
 * string result to an optional callback. The ID they return is what StopMTRTask or
 * StopUrlUsageTask takes. GetDNSInfo works synchronously on the calling thread and builds a JSON
 * string from the system's network list.
 */
package com.landaren.mtr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiHoYoMTRManager {

  /** 设置是否打开调试日志 */
  public static void EnableDebugLogger(boolean bEnable) {
    MiHoYoMTRInterface.EnableDebugLogger(bEnable);
  }

  /** 设置MTR config */
  public static void SetMTRConfig(String strConfig) {
    MiHoYoMTRInterface.SetMTRConfig(strConfig);
  }

  /** 设置配置信息 */
  public static void SetUrlCheckConfig(String strUserConfig) {
    MiHoYoMTRInterface.SetUrlCheckConfig(strUserConfig);
  }

  /** 在新线程中执行MTR，结果通过回调返回 */
  public static int DoMTR(
      final String strHost,
      final int nTimeIntervalMillisec,
      final int nMTRCount,
      final float fTimeoutMillisec,
      final int nAbortTimeoutCount,
      final int nMaxTTL,
      final MiHoYoMTRCallback callback) {
    // The ID is taken on the caller's thread before the worker starts, so the caller can cancel
    // the task right away with StopMTRTask.
    final int nTaskID = MiHoYoMTRInterface.RequestMTRTaskID();
    Runnable runnable =
        new Runnable() {
          @Override
          public void run() {
            String mtr =
                MiHoYoMTRInterface.DoMTRSync(
                    nTaskID,
                    strHost,
                    nTimeIntervalMillisec,
                    nMTRCount,
                    fTimeoutMillisec,
                    nAbortTimeoutCount,
                    nMaxTTL);
            // A null callback is allowed; the result string is then discarded.
            if (callback != null) {
              callback.MTRCallback(nTaskID, mtr);
            }
          }
        };

    // Each call starts its own unpooled thread, and the callback runs on that thread, not on the
    // caller's.
    Thread t = new Thread(runnable);
    t.start();
    return nTaskID;
  }

  public static void StopMTRTask(int nTaskID) {
    MiHoYoMTRInterface.StopMTRTask(nTaskID);
  }

  /** 该函数结束后会露出回调，最终带上结果回调上去 */
  public static int CheckUrlUsage(
      final String strUrl,
      final String strDestIP,
      final int nTimeIntervalMillisec,
      final int nCount,
      final float fTimeoutMillisec,
      final int nAbortTimeoutCount,
      final boolean bCheckAllIP,
      final MiHoYoMTRCallback callback) {
    // As in DoMTR, the ID is ready before the work begins and is the handle for StopUrlUsageTask.
    final int nTaskID = MiHoYoMTRInterface.RequestUrlUsageTaskID();
    Runnable runnable =
        new Runnable() {
          @Override
          public void run() {
            String mtr =
                MiHoYoMTRInterface.CheckUrlUsageSync(
                    nTaskID,
                    strUrl,
                    strDestIP,
                    nTimeIntervalMillisec,
                    nCount,
                    fTimeoutMillisec,
                    nAbortTimeoutCount,
                    bCheckAllIP);
            if (callback != null) {
              // Unlike DoMTR, the result goes to UrlUsageCallback.
              callback.UrlUsageCallback(nTaskID, mtr);
            }
          }
        };

    Thread t = new Thread(runnable);
    t.start();
    return nTaskID;
  }

  public static void StopUrlUsageTask(int nTaskID) {
    MiHoYoMTRInterface.StopUrlUsageTask(nTaskID);
  }

  /** 获取同步的DNS信息 */
  public static String GetDNSInfo(Context context) {
    // Stays empty when context is null, when no ConnectivityManager is available, or when any
    // exception is thrown while collecting.
    String jret = "";
    if (context != null) {
      try {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
          JSONObject jdns = new JSONObject();
          JSONArray jArray = new JSONArray();
          Set<String> dns = new HashSet<>();
          for (Network netw : connectivityManager.getAllNetworks()) {
            if (netw != null) {
              LinkProperties prop = connectivityManager.getLinkProperties(netw);
              if (prop != null) {
                for (InetAddress addr : prop.getDnsServers()) {
                  if (addr != null) {
                    String host = addr.getHostAddress();
                    if (host != null) {
                      if (!dns.contains(host)) {
                        jArray.put(host);
                        dns.add(host);
                        Log.d("GetDNSInfo", "add " + host);
                      } else {
                        Log.d("GetDNSInfo", host + " is added.");
                      }
                    }
                  }
                }
              }
            }
          }
          // The result looks like {"DNSs":["a","b"]}. With no networks it is {"DNSs":[]}. If this
          // put failed, the output would be "{}".
          try {
            jdns.put("DNSs", jArray);
          } catch (JSONException jse) {
          }

          jret = jdns.toString();
        }
      } catch (Exception e) {
        Log.d("GetDNSInfo", "Exception is:" + e.toString());
      }
    }
    return jret;
  }
}
