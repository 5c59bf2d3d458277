// Stand-in for the TapDB analytics SDK (outside code, not served by any registry): writes each call
// to the log, with the user set last on each event. Only the members the SDK calls.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class TapDB {
    private static final String TAG = "TapDB";

    private static String clientId;
    private static String userId;

    private TapDB() {
    }

    public static synchronized void init(Context context, String clientId, String channel, String gameVersion,
                                         boolean isCN, JSONObject properties) {
        TapDB.clientId = clientId;
        Log.i(TAG, "init " + clientId + " channel=" + channel + " version=" + gameVersion + " cn=" + isCN
                + " properties=" + properties);
    }

    public static synchronized void setOAIDCert(String cert) {
        Log.i(TAG, "setOAIDCert");
    }

    public static synchronized void setCustomOAID(String oaid) {
        Log.i(TAG, "setCustomOAID " + oaid);
    }

    public static synchronized void setUser(String userId) {
        TapDB.userId = userId;
        Log.i(TAG, "setUser " + userId);
    }

    public static synchronized void setRole(String roleId, String roleName, String serverId, int level) {
        Log.i(TAG, "setRole " + roleId + " " + roleName + " server=" + serverId + " level=" + level);
    }

    /**
     * Events sent before init are dropped, as an analytics SDK without its client id would.
     */
    public static synchronized void trackEvent(String eventName, JSONObject properties) {
        if (clientId == null) {
            Log.w(TAG, "trackEvent " + eventName + " before init, dropped");
            return;
        }
        Log.i(TAG, "trackEvent " + eventName + " user=" + userId + " " + properties);
    }
}
