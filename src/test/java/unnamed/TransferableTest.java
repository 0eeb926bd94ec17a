/*
 * Round-trips both kinds of Transferable through a byte stream: a type byte followed by the
 * object's own writeTo output, read back by creating the object from that byte and calling
 * readFrom. A PlayMessage must keep its moves and its optional text. A ChatMessage must keep its
 * sender, recipient, text and send time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class TransferableTest {

	/** Writes as Games.sendTransferableToOponent does, reads as Games.handleTransferables does. */
	private static Transferable roundTrip(Transferable t) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(t.getType());
		t.writeTo(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// A HumanMatch is built here just to call createPacket, which turns the type byte into an
		// empty Transferable of the right class.
		Transferable read = new HumanMatch(null, 127, new ConnectFourBoard(), 60).createPacket(in.readByte());
		read.readFrom(in);
		// End of stream here shows that readFrom consumed exactly the bytes writeTo produced;
		// reading too many would have thrown instead.
		assertEquals(-1, in.read());
		return read;
	}

	@Test
	public void playMessageKeepsItsMovesAndText() throws IOException {
		PlayMessage m = new PlayMessage();
		m.addMove((byte) -1, (byte) -1, (byte) 0, (byte) 4);
		PlayMessage read = (PlayMessage) roundTrip(m);
		// A message never set stays null after the round trip rather than coming back as an empty
		// string.
		assertNull(read.message);
		assertEquals(1, read.moves.size());
		byte[] move = (byte[]) read.moves.elementAt(0);
		assertEquals(4, move[3]);
		assertEquals(-1, move[0]);

		m.message = "You won";
		// The same object is written again with text, so this round trip covers the case where the
		// message is present.
		assertEquals("You won", ((PlayMessage) roundTrip(m)).message);
	}

	@Test
	public void chatMessageKeepsSenderRecipientTextAndTime() throws IOException {
		ChatMessage read = (ChatMessage) roundTrip(new ChatMessage("ann", "bob", "hi", new Date(1234L)));
		assertEquals("ann", read.sender);
		assertEquals("bob", read.recipient);
		assertEquals("hi", read.text);
		assertEquals(1234L, read.sentAt.getTime());
	}
}
