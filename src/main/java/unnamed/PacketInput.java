/*
 * A DataInputStream over a byte array that also carries a request id and a type byte; the private
 * constructor means create is the only way to build one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PacketInput extends DataInputStream {
	public long requestId;

	public byte type;

	private PacketInput(long requestId, ByteArrayInputStream bais, byte type) {
		super(bais);
		this.requestId = requestId;
		this.type = type;
	}

	public static PacketInput create(long requestId, byte[] data, byte type) {
		return new PacketInput(requestId, new ByteArrayInputStream(data), type);
	}

	public final String toString() {
		return super.toString();
	}
}
