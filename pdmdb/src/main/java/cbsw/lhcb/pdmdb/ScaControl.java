/*
 * Builds the GBT-SCA control panel and its hidden expert window on top of a ScaDepp, and offers
 * static string commands that drive a separately set ScaDepp. On the instance side, init must run
 * before makePanel, because the expert panel built inside makePanel hands its text area to sca at
 * once. On the static side, setStaticSca must run first. Each static command decodes its string
 * arguments with Integer.decode, calls staticSca and returns a result line such as
 * "OK|ScaControl.setGpio"; setup can also return a FAIL line.
 */
package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScaControl {
  ScaDepp sca;
  JFrame scaExpertFrame;
  static ScaDepp staticSca;
  public GuiJPanel makePanel () {
    GuiJPanel panel =
            new GuiJPanel(Preferences.userNodeForPackage(ScaControl.class).node("SCA"), "");
    // The expert frame is built and packed here but stays hidden until the Expert button toggles
    // it.
    scaExpertFrame = GuiJPanel.makeFrame(new ScaExpert().makePanel(), "SCA expert panel");
    scaExpertFrame.pack();
    panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA commands"));
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(1,1,1,1);
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    JButton button = new JButton("Connect");
    // The button actions read the sca field when clicked, so a later init call redirects them.
    button.addActionListener((ActionEvent e) -> sca.connect());
    c.gridwidth = 1;
    panel.add(button, c);
    button = new JButton("Reset");
    button.addActionListener((ActionEvent e) -> sca.reset());
    c.gridwidth = 1;
    panel.add(button, c);
    button = new JButton("Setup");
    button.addActionListener((ActionEvent e) -> {
      // The result of enableInterfaces is not checked here, unlike in the static setup below.
      sca.enableInterfaces();
      sca.setup();
    });
    c.gridwidth = 1;
    panel.add(button, c);
    button = new JButton("Expert");
    button.addActionListener((ActionEvent e) -> {
      scaExpertFrame.setVisible(!scaExpertFrame.isVisible());
    });
    c.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(button, c);
    return panel;
  }
  public void init (ScaDepp sca) { this.sca = sca; }

  static public void setStaticSca (ScaDepp sca) { staticSca = sca; }
  /**
   * Runs reset, enableInterfaces, setup and readId in that order and stops with FAIL if the
   * interfaces cannot be enabled. It then writes the ID as an sca element to the test summary. If
   * that write fails, the result is "FAIL|ScaControl.setup|scaId=" followed by the ID.
   */
  static public String setup (String[] args) {
    staticSca.reset();
    if (!staticSca.enableInterfaces()) {
      return "FAIL|ScaControl.setup";
    }
    staticSca.setup();
    String id = staticSca.readId();
    try {
      TesterSequence.testSummaryXml.write(String.format("<sca id=\"%s\"/>\n", id));
    } catch (IOException e) {
      return "FAIL|ScaControl.setup|scaId=" + id;
    }
    return "OK|ScaControl.setup|scaId=" + id;
  }

  static public String setDac (String[] args) {
    // The first argument is passed as an int, and the second is cut to a byte, so "0x80" becomes
    // -128 and "0x1FF" becomes -1; a missing or non-numeric argument throws instead of returning
    // FAIL.
    staticSca.setDac(Integer.decode(args[0]), (byte) (int) Integer.decode(args[1]));
    return "OK|ScaControl.setDac";
  }
  static public String setGpio (String[] args) {
    staticSca.setGpio(Integer.decode(args[0]), Integer.decode(args[1]));
    return "OK|ScaControl.setGpio";
  }
  static public String setGpioDirection (String[] args) {
    staticSca.setGpioDirection(Integer.decode(args[0]), Integer.decode(args[1]));
    return "OK|ScaControl.setGpioDirection";
  }
  static public String setAdcCurrentSource (String[] args) {
    staticSca.setAdcCurrentSource(Integer.decode(args[0]), Integer.decode(args[1]));
    return "OK|ScaControl.setAdcCurrentSource";
  }

  /**
   * The class is not static, so it uses the enclosing ScaControl's sca field.
   */
  class ScaExpert {
    JComboBox<String> groupCB;
    JComboBox<String> commandCB;
    JComboBox<String> channelCB;
    JTextField[] dataTF;
    JTextField rawTF;
    JTextArea textArea;
    JScrollPane textSP;
    public ScaExpert() { }
    public GuiJPanel makePanel () {
      GuiJPanel panel =
              new GuiJPanel(Preferences.userNodeForPackage(ScaControl.class).node("SCA"), "");
      panel.setBorder(BorderFactory.createTitledBorder("GBT-SCA expert commands"));
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(1,1,1,1);
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      JButton button = new JButton("Send");
      button.addActionListener((ActionEvent e) -> { sendCommand();});
      c.gridwidth = 1;
      panel.add(button, c);
      groupCB = new JComboBox<>();
      // These names must match the keys in Sca.map, because updateCommandCB looks up the selected
      // one there.
      groupCB.addItem("NC");
      groupCB.addItem("I2C");
      groupCB.addItem("SPI");
      groupCB.addItem("GPIO");
      groupCB.addItem("JTAG");
      groupCB.addItem("DAC");
      groupCB.addItem("ADC");
      // Changing the group rebuilds the command and channel lists.
      groupCB.addActionListener((ActionEvent e) -> { updateCommandCB();});
      c.gridwidth = 1;
      panel.add(GuiJPanel.addBorder(groupCB, "Group"), c);
      commandCB = new JComboBox<>();
      c.gridwidth = 1;
      panel.add(GuiJPanel.addBorder(commandCB, "Command"), c);
      channelCB = new JComboBox<>();
      c.gridwidth = 1;
      panel.add(GuiJPanel.addBorder(channelCB, "Channel"), c);
      // The first group added, NC, is already selected, so this fills the command and channel
      // lists before the panel is shown.
      updateCommandCB();
      JPanel dataPanel = new JPanel();
      dataPanel.setBorder(BorderFactory.createTitledBorder("D[0..3]"));
      dataTF = new JTextField[4];
      for (int i = 0; i < 4; i++) {
        // On Send each field is read with Integer.decode, so hexadecimal, octal and decimal text
        // all work, as the tooltip says.
        dataTF[i] = new JTextField("0x00");
        dataTF[i].setToolTipText("Prefix 0x, 0X or # for hexadecimal, 0 for octal");
        dataPanel.add(dataTF[i]);
      }
      c.gridwidth = GridBagConstraints.REMAINDER;
      panel.add(dataPanel, c);
      rawTF = new JTextField(20);
      c.gridwidth = 1;
      panel.add(rawTF, c);
      button = new JButton("Send raw");
      // The raw text goes to sca exactly as typed, without parsing here.
      button.addActionListener((ActionEvent e) -> sca.sendRaw(rawTF.getText()));
      c.gridwidth = 1;
      panel.add(button, c);
      JCheckBox checkBox = new JCheckBox("Enable text");
      checkBox.addActionListener((ActionEvent e) -> sca.setDebug(checkBox.isSelected()));
      c.gridwidth = GridBagConstraints.REMAINDER;
      panel.add(checkBox, c);
      textArea = new JTextArea(4, 10);
      textArea.setEditable(false);
      textArea.setFont(new Font("Monospaced",Font.PLAIN, 12));
      textSP = new JScrollPane(textArea);
      c.gridwidth = GridBagConstraints.REMAINDER;
      // The text area stretches only sideways, not vertically.
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add(textSP, c);
      sca.setTextArea(textArea);
      return panel;
    }
    public void sendCommand () {
      byte[] data = new byte[4];
      int i = 0;
      try {
        for (JTextField tf : dataTF) {
          // Only the low 8 bits are kept, so 0x100 becomes 0.
          data[i++] = (byte) (int) Integer.decode(tf.getText());
        }
      } catch (NumberFormatException e) {
        // a bad field is shown in the text area and nothing is sent
        sca.showText("Send: not a number: " + e.getMessage());
        return;
      }
      // The buffers are sized for one command before infoTx and putBytes(0, true) use entry 0.
      sca.allocateTxRxBuffers(1);
      if (((String) commandCB.getSelectedItem()).split("_")[0].equals("I2C")) {
        String channel = (String) channelCB.getSelectedItem();
        // Reverses the +3 in Sca.getDescriptor: channel "5" gives bus 2 and the name
        // "I2C_<cmd>/2", which that method maps back to channel 5.
        int bus = Integer.decode(channel) - 3;
        sca.infoTx(commandCB.getSelectedItem() + "/" + bus, data);
      } else {
        sca.infoTx((String) commandCB.getSelectedItem(), data);
      }
      sca.putBytes(0, true);
    }
    public void updateCommandCB () {
      commandCB.removeAllItems();
      // A group with no commands leaves no selection, c becomes null and c.getChannel() below
      // throws.
      HashMap<String, ScaCommandDescriptor> commandMap = Sca.map.get(groupCB.getSelectedItem());
      // HashMap key order is unspecified, so the commands are not listed in any fixed order.
      Set<String> ks = commandMap.keySet();
      for (String s : ks) commandCB.addItem(s);
      ScaCommandDescriptor c = commandMap.get(commandCB.getSelectedItem());
      channelCB.removeAllItems();
      // The descriptor's channel text is a comma-separated list, and each part becomes one choice.
      for (String s : c.getChannel().split(",")) channelCB.addItem(s);
    }
  }

}
