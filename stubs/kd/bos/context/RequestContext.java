/*
 * Stand-in for the platform's request context: the current user, which a run sets.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getGlobalSessionId() {
        return "session" + userId;
    }

    /** The org the user works in; the stand-in's runs choose none (0). */
    public long getOrgId() {
        return 0L;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }
}
