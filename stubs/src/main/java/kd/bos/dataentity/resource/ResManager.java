// Stand-in for the host platform (no registry serves it): resource texts.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text as given; the host would look up its translation by resId. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
