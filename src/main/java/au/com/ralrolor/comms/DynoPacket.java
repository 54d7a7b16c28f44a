/*
 * Common view of every packet the client sends or logs: its size in bytes and its serialized
 * big-endian wire form.
 */
package au.com.ralrolor.comms;

public interface DynoPacket
{
	int size();

	byte[] toStream();
}
