package c.b.a.message;

/**
 * 消息发布者
 */
public interface MessageSource {

}
