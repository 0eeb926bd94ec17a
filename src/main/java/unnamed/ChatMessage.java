/*
 * Holds a chat message and writes it as three UTF strings (sender, recipient, text) followed by
 * the send time in milliseconds. readFrom reads the fields back in the same order. recordId and
 * read are not written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class ChatMessage implements Transferable
{
	public String sender="";
	public String recipient="";
	public String text="";
	public Date sentAt;
	public int recordId;
	public boolean read;

	public ChatMessage()
	{
		sentAt=new Date();
	}

	public ChatMessage(String from, String to, String txt, Date at)
	{
		sender=from;
		recipient=to;
		text=txt;
		sentAt=at;
	}

	public final void writeTo(DataOutputStream out) throws IOException	
	{
		out.writeUTF(sender);
		out.writeUTF(recipient);
		out.writeUTF(text);
		out.writeLong(sentAt.getTime());
	}

	public final void readFrom(DataInputStream in) throws IOException	
	{
		sender=in.readUTF();
		recipient=in.readUTF();
		text=in.readUTF();
		sentAt=new Date(in.readLong());
	}

	public final byte getType()
	{
		// Type code -1 for chat messages.
		return -1;
	}
	
	public final String toString()
	{
		return "["+sentAt+"] "+sender+" -> "+recipient+": "+text;
	}
	

}
