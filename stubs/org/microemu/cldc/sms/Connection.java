/*
 * Device stand-in for the phone's SMS carrier. MicroEmulator's Connector opens it for sms://
 * addresses; "sending" a text message writes the number and the text on one line of standard
 * output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  private String number;

  public javax.microedition.io.Connection open(String name) throws IOException {
    number = name.substring("sms://".length());
    return this;
  }

  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message msg) throws IOException {
    System.out.println("SMS to " + number + ": " + ((Text) msg).text);
    System.out.flush();
  }

  public void close() {
  }

  private static class Text implements TextMessage {
    private String text;

    public void setPayloadText(String data) {
      text = data;
    }
  }
}
