package c.b.a.message;

/**
 * MessageListener
 * 消息监听接口，通过给 {@link android.os.Message#what} 字段赋值对响应的进行区分
 */
public interface MessageListener {

    /**
     * 消息回调
     * @param messageId 消息标志位
     */
    void onMessage(int messageId, int arg1, int arg2, Object extras);

}
