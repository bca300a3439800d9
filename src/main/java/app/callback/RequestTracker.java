package app.callback;

/**
 * Keeps track of the requests in flight; a request removes itself by its key when it ends.
 */
public interface RequestTracker {
    /**
     * Forgets the request with this key (url plus encoded params).
     */
    void removeRequest(String key);
}
