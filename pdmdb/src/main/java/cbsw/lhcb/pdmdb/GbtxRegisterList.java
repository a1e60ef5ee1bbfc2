/*
 * Converts configuration images between files and bit sets and looks up register descriptors by
 * name. A file holds hex byte tokens separated by whitespace, which read packs into a csrSize byte
 * array; write saves the image one two-digit byte per line, so the two round-trip.
 */
package cbsw.lhcb.pdmdb;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Formatter;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GbtxRegisterList  {

	public GbtxRegisterList() {
	}
	
	static public BitSet read(String fileName) {

		// CSR address
		int idx=0;
		// CSR data for write operation
		byte[] d_w = new byte[Gbtx.csrSize];

		try (Scanner s = new Scanner(new File(fileName)))
		{
			// Get data to write
			while (s.hasNext())
			{
				// nextInt(16) accepts the token and the cast keeps its low 8 bits, so "ff" becomes
				// -1.
				int val = s.nextInt(16);
				d_w[idx++]= (byte) val;
			}
			
		}

		catch (IOException e)
		{
			System.out.println("GbtxRegisterList::read(): IOException");
			System.out.println(e.getMessage());
			// A missing or unreadable file gives an empty image rather than failing.
			return new BitSet();
		}

		return BitSet.valueOf(d_w);

	}
	
	static public void write(BitSet bitSet) {
		byte[] b=Arrays.copyOfRange(bitSet.toByteArray(), 0, Gbtx.csrSize);

		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("GBTX configuration (GBT)", "gbt"));
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
		{	

			try 
			{
				Formatter out = new Formatter(fc.getSelectedFile());

				for (byte v : b) {
					// %02x prints a negative byte unsigned, so -1 becomes "ff", which read turns
					// back into -1.
					out.format("%02x\n", v);
				}
				out.close();
					
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		}
	}
  
	static public GbtxRegisterDescriptor get(String name) {
		return Gbtx.map.get(name);
	}
	
}
