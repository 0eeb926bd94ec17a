package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PacketInput extends DataInputStream {
	public long timestamp;

	public byte type;

	private PacketInput(long timestamp, ByteArrayInputStream bais, byte type) {
		super(bais);
		this.timestamp = timestamp;
		this.type = type;
	}

	public static PacketInput create(long timestamp, byte[] data, byte type) {
		return new PacketInput(timestamp, new ByteArrayInputStream(data), type);
	}

	public final String toString() {
		return super.toString();
	}
}
