/*
 * Defines an object that can write itself to a data stream, read itself back and report a byte
 * type code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Transferable
{
	public void writeTo(DataOutputStream out) throws IOException;

	public void readFrom(DataInputStream in) throws IOException;

	public byte getType();

}
