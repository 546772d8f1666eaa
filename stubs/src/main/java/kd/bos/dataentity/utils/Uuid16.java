// Stand-in for the host platform (no registry serves it): short unique ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    /** A new 16-character id on each call. */
    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
