// Stand-in for the host platform (no registry serves it): the page cache of one opened form.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
