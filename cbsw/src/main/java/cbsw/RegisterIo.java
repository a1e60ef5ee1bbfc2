/*
 * Declares register access by address: put writes bytes or a ByteBuffer, get fills a byte array,
 * and failures raise RegisterIoException.
 */
package cbsw;

import java.nio.ByteBuffer;

public interface RegisterIo {

	public void put(int address, int offset, byte data[]) throws RegisterIoException;

	public void put(int address, ByteBuffer data) throws RegisterIoException;

	public void get(int address, int offset, byte data[]) throws RegisterIoException;

	public void get(int address, byte data[]) throws RegisterIoException;

}
