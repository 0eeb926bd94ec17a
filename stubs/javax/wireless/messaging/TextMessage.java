/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API: a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
  public void setPayloadText(String data);
}
