// Stand-in for the host platform (no registry serves it): per-user settings, kept in memory.
package kd.bos.servicehelper.user;

import kd.bos.host.HostData;

public class UserConfigServiceHelper {

    /** Null when the user has no setting under that key. */
    public static String getSetting(long userId, String key) {
        return HostData.get().getSettings().get(userId + "/" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        HostData.get().getSettings().put(userId + "/" + key, value);
    }
}
