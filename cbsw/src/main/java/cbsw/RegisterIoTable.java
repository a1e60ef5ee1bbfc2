/*
 * Shows a block of device registers as rows of hex in a Swing table. JAXB fills the attributes,
 * and init(io) then sets the device link and allocates the cache. makePanel builds the table and
 * the Decode button, cache reads csrSize bytes from the device, and updateStatusTable renders
 * them. init must come before cache, and makePanel before updateStatusTable or addDecodeAction.
 * The static makePanel places several tables side by side.
 */
package cbsw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class RegisterIoTable {

	RegisterIo io;

	@XmlAttribute
	String title;

	@XmlAttribute
	int baseAddress;

	@XmlAttribute
	int csrAddress;

	@XmlAttribute
	int csrSize;

	@XmlAttribute
	int tableDataDisplayWidth;

	String[] tableColumnNames = { "Addr", "Data" };

	Object[][] tableData;
	
	JScrollPane tableSP;

	JTable statusTable;

	/**
	 * Holds the last csrSize bytes read by cache; init allocates it.
	 */
	byte[] csrCache;

	JButton decodeButton;
	
	public String getTitle() {
		return title;
	}

	public void init(RegisterIo io) {
		this.io = io;
		csrCache = new byte[csrSize];
	}

	public JTable getStatusTable() {
		return statusTable;
	}

	/**
	 * Needs tableDataDisplayWidth above zero; rows is csrSize divided by it rounded up, e.g. 10
	 * bytes at width 4 gives 3 rows starting at 0, 4 and 8.
	 */
	public JPanel makePanel() {		
		int rows = (csrSize + tableDataDisplayWidth - 1) / tableDataDisplayWidth;
		tableData = new Object[rows][];
		for (int i = 0; i < csrSize; i = i + tableDataDisplayWidth) {
			int row = i / tableDataDisplayWidth;
			tableData[row] = new Object[2];
			tableData[row][0] = i;
			tableData[row][1] = "";
		}
		statusTable = new JTable(tableData, tableColumnNames);
		statusTable.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		// Allows 40 pixels for the address and 16 for each displayed byte.
		statusTable.setPreferredScrollableViewportSize(new Dimension(40 + 16 * tableDataDisplayWidth, 200));
		statusTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		statusTable.getColumnModel().getColumn(1).setPreferredWidth(16 * tableDataDisplayWidth);
		JScrollPane tablePanel = new JScrollPane(statusTable);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(tablePanel, BorderLayout.NORTH);
		mainPanel.setBorder(BorderFactory.createTitledBorder(title));
		decodeButton = new JButton("Decode");
		mainPanel.add(decodeButton, BorderLayout.SOUTH);
		return mainPanel;
	}
	
	/**
	 * makePanel must have run first, or decodeButton is null.
	 */
	public void addDecodeAction(ActionListener a) {
		decodeButton.addActionListener(a);
	}

	/**
	 * Write failures are passed on to the caller.
	 */
	public void writeArray(byte[] data) throws RegisterIoException {
		try {
			io.put(baseAddress, csrAddress, data);
		} catch (RegisterIoException e) {
			throw e;
		}
	}

	/**
	 * Fills the cache from csrAddress under baseAddress; a read failure becomes an unchecked
	 * RuntimeException.
	 */
	public void cache() {
		try {
			io.get(baseAddress, csrAddress, csrCache);
		} catch (RegisterIoException e) { throw new RuntimeException("RegisterIoTable.cache(): " + e.getMessage()); }
	}

	public byte[] getCache() {
		return csrCache;
	}


	public void updateStatusTable() {
		for (int i = 0; i < csrSize; i = i + tableDataDisplayWidth) {
			int row = i / tableDataDisplayWidth;
			String s = "";
			for (int j = 0; j < tableDataDisplayWidth; j++) {
				// the last row may be only partly filled
				if (i + j < csrSize) {
					// Each byte is prepended, so the highest address in a row shows leftmost:
					// bytes 01 02 03 04 render as 04030201, and a negative byte still prints two
					// digits, e.g. ff.
					s = String.format("%1$02x", csrCache[i + j]) + s;
				}
			}
			statusTable.setValueAt(s, row, 1);
		}
	}

	/**
	 * Builds each table's panel and adds them left to right in one row, each with weight 1 so
	 * extra space is shared equally.
	 */
	public static JPanel makePanel(ArrayList<RegisterIoTable> al) {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(1, 1, 1, 1);
		constraints.weightx = 1;
		constraints.weighty = 1;
		// Replaces the VERTICAL fill set above, so the panels stretch both ways.
		constraints.fill = GridBagConstraints.BOTH;
		for (RegisterIoTable t : al) {
			JPanel tp = t.makePanel();
			constraints.gridwidth = 1;
			mainPanel.add(tp, constraints);
		}
		return mainPanel;
	}

}
