package c.b.a.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {

    @Test
    public void deliversOnTheMainLooperOnceToEachListener() {
        List<String> got = new ArrayList<>();
        MessageListener listener = (id, arg1, arg2, extras) -> got.add(id + "/" + arg1 + "/" + arg2 + "/" + extras);
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.addListener(listener);
        // A second add of the same listener must not double delivery.
        dispatcher.addListener(listener);
        dispatcher.send(2, 1, 0, "com.example.app");
        // Nothing yet, since send only posts to the main looper.
        assertEquals(0, got.size());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("2/1/0/com.example.app"), got);
        dispatcher.removeListener(listener);
        // After removal this message reaches no one, so the list stays at one.
        dispatcher.send(4);
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
    }

    @Test
    public void aListenerThatLeavesOrFailsKeepsNoOtherFromTheMessage() {
        List<Integer> got = new ArrayList<>();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        MessageListener leaving = new MessageListener() {
            @Override
            public void onMessage(int id, int arg1, int arg2, Object extras) {
                // Removing itself during delivery must not skip the next listener.
                dispatcher.removeListener(this);
            }
        };
        MessageListener failing = (id, arg1, arg2, extras) -> {
            throw new IllegalStateException("listener " + id);
        };
        MessageListener listener = (id, arg1, arg2, extras) -> got.add(id);
        dispatcher.addListener(leaving);
        dispatcher.addListener(listener);
        dispatcher.send(4);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(4), got);

        dispatcher.removeListener(listener);
        // failing comes before listener, so its exception must not stop delivery to listener.
        dispatcher.addListener(failing);
        dispatcher.addListener(listener);
        dispatcher.send(19);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(4, 19), got);
        // The dispatcher is a shared instance, so listeners are removed for later tests to start
        // without them.
        dispatcher.removeListener(failing);
        dispatcher.removeListener(listener);
    }
}
