package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One GBT-SCA command of the SCATX or SCARX table. channel is one number for Integer.decode, or
 * for I2C the comma-separated list of bus channels. code is read like channel, so 0x hex works.
 * data is the data byte map described in ScaDescriptor.
 */
@XmlAccessorType(XmlAccessType.NONE)
class ScaCommandDescriptor {
	@XmlAttribute
	String name;

	@XmlAttribute
	String group;

	@XmlAttribute
	String channel;

	@XmlAttribute
	String code;

	@XmlAttribute
	int length;

	@XmlAttribute
	String data;

	public String getName() { return name; }

	public String getGroup() { return group; }

	public String getChannel() { return channel; }

	// Only the low 8 bits are kept, so "0xD1" gives (byte)0xD1.
	public byte getCode() { return (byte)(int)Integer.decode(code); }

	public int getLength() { return length; }

	public String getData() { return data; }
}
