/*
 * Message of type -2 carrying optional text and a list of moves, each a from and to coordinate
 * pair. addMove and clearMoves edit the list, and writeTo and readFrom convert it to and from a
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PlayMessage implements Transferable {
	public String message = null;
	/**
	 * Each element is a byte[4] holding from x, from y, to x, to y.
	 */
	public Vector moves = new Vector(2);
	public Transferable next = null;

	public PlayMessage() {
	}

	public final void addMove(byte xFrom, byte yFrom, byte xTo, byte yTo) {
		moves.addElement(new byte[] { xFrom, yFrom, xTo, yTo });
	}

	public final void clearMoves() {
		moves.removeAllElements();
	}

	// /////////////////////////////////////////////////// Transferable

	public final byte getType() {
		return -2;
	}

	/**
	 * Format: a presence flag, the UTF text if present, a count byte, then four bytes per move in
	 * list order.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
		if (message == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			dos.writeUTF(message);
		}
		// writeByte keeps only the low 8 bits. For example, 130 moves is read back by readFrom as
		// -126, and its loop then reads none.
		dos.writeByte(moves.size());
		if (moves.size() > 0) {
			for (Enumeration e = moves.elements(); e.hasMoreElements();) {
				byte[] move = (byte[]) e.nextElement();
				dos.writeByte(move[0]);
				dos.writeByte(move[1]);
				dos.writeByte(move[2]);
				dos.writeByte(move[3]);
			}
		}
	}

	/**
	 * Appends to the current moves and leaves message unchanged when the flag is false, so a
	 * reused instance keeps its earlier moves unless clearMoves was called.
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		if (dis.readBoolean()) {
			message = dis.readUTF();
		}
		byte nrMoves = dis.readByte();
		for (int j = 0; j < nrMoves; j++) {
			byte[] move = new byte[4];
			move[0] = dis.readByte();
			move[1] = dis.readByte();
			move[2] = dis.readByte();
			move[3] = dis.readByte();
			moves.addElement(move);
		}
	}

	/**
	 * Puts one move per line after the message text, and a null message prints as "null".
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[Play] messageGameOver: " + message + ", ");
		for (Enumeration e = moves.elements(); e.hasMoreElements();) {
			byte[] move = (byte[]) e.nextElement();
			sb.append("from " + move[0] + ", " + move[1] + " to "
					+ move[2] + ", " + move[3]);
			if (e.hasMoreElements()) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
