/* Stand-in for the platform's proxy of a form's client: what the server sends to the page's controls. */
package kd.bos.form;

public interface IClientViewProxy {

    Object getViewState(String key);

    void invokeControlMethod(String key, String methodName, Object... args);
}
