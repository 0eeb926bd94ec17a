package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
	on writing to the stream it writes:
	-the id
	-the type
	-the number of data bytes
	-the byte array of data bytes
*/
public final class Packet extends DataOutputStream
{
	/**
	 * Ids are handed out in creation order, starting at 0.
	 */
	private static long nextId;
	private ByteArrayOutputStream buffer;
	public long id;
	public byte kind;
	public String url;

	/**
	 * The payload is written through this stream's own write methods into buffer.
	 */
	private Packet(ByteArrayOutputStream out, byte kind)
	{
		super(out);
		this.buffer=out;
		this.kind=kind;
		this.id=nextId;
		nextId++;
	}

	public static Packet create(byte kind)
	{
		return new Packet(new ByteArrayOutputStream(), kind);
	}

	/**
	 * Wire layout: 8-byte id, 1-byte kind, 4-byte length, then the payload. A 3-byte payload gives
	 * 16 bytes.
	 */
	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeLong(id);				//write id
		out.writeByte(kind);			//write type
		byte[] rawBytes=buffer.toByteArray();
		out.writeInt(rawBytes.length);	//number of bytes
		out.write(rawBytes);			//write the bytes
		// Closing a ByteArrayOutputStream has no effect, so writeTo can run again.
		buffer.close();
	}

	public final String toString()
	{
		return super.toString();
	}
	
}
