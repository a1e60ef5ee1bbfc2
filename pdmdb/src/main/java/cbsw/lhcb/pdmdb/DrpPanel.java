/*
 * Builds a panel with address and value fields and Read and Write buttons. Each action first
 * writes the address word at baseAddress. It then reads or writes the data word at baseAddress+2.
 * Both fields take any text Integer.decode accepts, such as 0x hex or plain decimal. A device
 * error is printed and the action ends; the panel keeps no state beyond its fields and connection.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIoException;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Reads and writes one DRP register indirectly: the 16-bit address goes at baseAddress and the
 * 16-bit data at baseAddress+2, both little-endian.
 */
@XmlAccessorType(XmlAccessType.NONE)
class DrpPanel {
  @XmlAttribute int baseAddress;
  JniAdeptDepp depp;
  JTextField addressTF;
  JTextField valueTF;

  public void init (JniAdeptDepp depp) {
    this.depp = depp;
  }

  public JPanel makePanel () {
    JPanel p = new JPanel();
    addressTF = new JTextField("0x0000", 8);
    p.add(GuiJPanel.addBorder(addressTF, "Address"));
    valueTF = new JTextField("0x0000", 8);
    p.add(GuiJPanel.addBorder(valueTF, "Value"));
    JButton b = new JButton("Read");
    b.addActionListener(e -> read());
    p.add(b);
    b = new JButton("Write");
    b.addActionListener(e -> write());
    p.add(b);
    return p;
  }

  /**
   * Keeps the low 16 bits, low byte first, so "0x1234" gives {0x34, 0x12}. Text that
   * Integer.decode rejects throws NumberFormatException out of read or write.
   */
  static byte[] word (String text) {
    int v = Integer.decode(text);
    return new byte[] {(byte) (v & 0xff), (byte) ((v >> 8) & 0xff)};
  }

  public void read () {
    byte[] data = new byte[2];
    try {
      depp.put(baseAddress, 0, word(addressTF.getText()));
      depp.get(baseAddress + 2, 0, data);
    } catch (RegisterIoException e) {
      System.err.println("DrpPanel.read(): " + e.getDescription());
    }
    // High byte first, so data {0x34, 0x12} shows "0x1234". If the address write fails, data stays
    // zero and the field shows 0x0000.
    valueTF.setText(String.format("0x%02X%02X", data[1], data[0]));
  }

  public void write () {
    try {
      depp.put(baseAddress, 0, word(addressTF.getText()));
      depp.put(baseAddress + 2, 0, word(valueTF.getText()));
    } catch (RegisterIoException e) {
      System.err.println("DrpPanel.write(): " + e.getDescription());
    }
  }
}
