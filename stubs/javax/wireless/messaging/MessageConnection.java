/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API: the connection a message is sent on.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR-120's MessageConnection, this one has no receive, listener or segment-count methods.
 */
public interface MessageConnection extends Connection {
  public static final String TEXT_MESSAGE = "text";

  public Message newMessage(String type);

  public void send(Message msg) throws IOException;
}
