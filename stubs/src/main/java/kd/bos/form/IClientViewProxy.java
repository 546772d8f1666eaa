// Stand-in for the host platform (no registry serves it): what the form sends to the client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object data);

    void invokeControlMethod(String key, String method, Object... args);
}
