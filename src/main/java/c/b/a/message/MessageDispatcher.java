/*
 * Singleton that delivers integer-tagged messages to registered listeners through a Handler. send
 * packs an ID, two ints and an object into a Message and queues it; handleMessage later runs on
 * the Handler's thread and calls each listener in registration order. new Handler(this) binds to
 * the Looper of the thread that first calls getInstance, so that thread needs a Looper, and
 * delivery comes after send returns even when sending from that thread.
 */
package c.b.a.message;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息分发器，通过 Handler 将消息回调给已注册的监听者
 */
public class MessageDispatcher implements MessageSource, Handler.Callback {

    private Handler handler;
    private static MessageDispatcher instance;
    /**
     * addListener keeps null and duplicates out of this list.
     */
    private List<MessageListener> listeners;

    private MessageDispatcher() {
        handler = new Handler(this);
        listeners = new ArrayList<>();
    }

    /**
     * The first call decides which thread's Looper runs delivery.
     */
    public static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    public void addListener(MessageListener listener){
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MessageListener listener){
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (listeners != null) {
            // A copy is walked, so a listener that removes itself during delivery skips no other.
            List<MessageListener> current = new ArrayList<>(listeners);
            int count = current.size();
            for (int i = 0; i < count; i++) {
                MessageListener listener = current.get(i);
                // An exception from one listener is reported; the rest still get the message.
                try {
                    listener.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Returning true marks the message handled.
        return true;
    }

    public void send(int messageID) {
        send(messageID, 0, 0, null);
    }

    public void send(int messageID, int arg1, int arg2, Object obj) {
        Message message = new Message();
        message.what = messageID;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        handler.sendMessage(message);
    }
}
