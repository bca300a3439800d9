package app.callback;

/**
 * Callback that receives a raw string result; parsing it is left to the implementer.
 */
public interface RequestTracker {
    /**
     * Receives data and interprets it.
     *
     * @param data Data to be parsed.
     */
    void onResult(String data);
}
