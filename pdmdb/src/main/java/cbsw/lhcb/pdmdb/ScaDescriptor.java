/*
 * Holds one command's channel, code, length and byte-selection string.
 */
package cbsw.lhcb.pdmdb;

public class ScaDescriptor
{
	byte channel;
	byte code;
	byte length;
	String data;

	ScaDescriptor(byte channel,byte code, byte length, String data)
	{
		this.channel = channel;
		this.code = code;
		this.length = length;
		this.data = data;
	}
}
