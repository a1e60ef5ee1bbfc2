package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ScaTest {

  static final int TX = 64, RX = 192;

  /** Bytes the SCA transmit buffer holds in the device, from offset 0. */
  static byte[] tx (int n) throws Exception {
    byte[] b = new byte[n];
    Rig.depp.get(TX, 0, b);
    return b;
  }

  static byte[] bytes (int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
    return b;
  }

  static void assertBytes (byte[] actual, int from, int... expected) {
    for (int i = 0; i < expected.length; i++) assertEquals((byte) expected[i], actual[from + i], "byte " + (from + i));
  }

  static <T extends Component> List<T> all (Container c, Class<T> type, List<T> found) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      if (k instanceof Container) all((Container) k, type, found);
    }
    return found;
  }

  static void click (Container c, String label) throws Exception {
    JButton b = Rig.find(c, JButton.class, label);
    SwingUtilities.invokeAndWait(b::doClick);
  }

  @Test
  void setupChecksTheInterfacesAndReadsTheId () throws Exception {
    Rig.start();
    // Replies of the three NC reads (frames 3..5, read from offset 48) and of the NC_R_ID read.
    byte[] enable = new byte[48];
    enable[7] = 0x3E; enable[39] = 0x38;
    Rig.depp.put(RX, 48, enable);
    Rig.depp.put(RX, 0, bytes(0, 0, 0, 0, 0, 0, 0x01, 0, 0x03, 0x02));

    TesterSequence.prepareTests(null);
    String ok = ScaControl.setup(new String[0]);
    TesterSequence.endOfTests(null);
    assertEquals("OK|ScaControl.setup|scaId=0x010203", ok);
    assertTrue(Files.readString(TesterSequence.testDirectory.resolve("TestSummary.xml")).contains("<sca id=\"0x010203\"/>"));

    // reset() restarts at id 1 and sequence 0; 6 + 8 frames later readId's frame has id 15 and
    // sequence 6. Its 21-byte batch leaves setup()'s later slots in place: slot 3 is SPI_W_FREQ
    // (id 10, sequence 1) carrying 20000/1000 - 1 = 19 in the "2301" order.
    byte[] b = tx(68);
    assertBytes(b, 0, 0x11, 0x00, 0x00, 0x80, 9 << 3, 0, 0xCC, 15, 0x14, 1, 0xD1, 0, 0);
    assertBytes(b, 52, 11 << 3, 0, 0x22, 10, 0x01, 4, 0x50, 0, 0, 19, 0);

    enable[36] = 1; // CRD read reports an error
    Rig.depp.put(RX, 48, enable);
    assertEquals("FAIL|ScaControl.setup", ScaControl.setup(new String[0]));
  }

  @Test
  void gpioControlAnswersTheInputBits () throws Exception {
    ScaDepp sca = Rig.start().muDaq.pdmdbMaster.sca;
    BitSet direction = (BitSet) sca.gpioDirection.clone(), out = (BitSet) sca.gpioOut.clone();
    // GPIO_R_DATAIN is frame 2; its slot bytes 6..9 hold data bytes 2,3,0,1: bits 20 and 31 high.
    Rig.depp.put(RX, 32, bytes(0, 0, 0, 0, 0, 0, 0x10, 0x80, 0xFF, 0xFF));
    try {
      assertEquals("OK|ScaDepp.gpioControl|1|0|1",
          ScaDepp.gpioControl(new String[] {"20", "out", "1", "25", "OUT", "0", "0x1f", "in", "1"}));
      assertTrue(sca.gpioDirection.get(20) && sca.gpioDirection.get(25) && !sca.gpioDirection.get(31));
      assertTrue(sca.gpioOut.get(20) && !sca.gpioOut.get(25) && sca.gpioOut.get(31));
    } finally {
      sca.gpioDirection.clear(); sca.gpioDirection.or(direction);
      sca.gpioOut.clear(); sca.gpioOut.or(out);
    }
  }

  @Test
  void getAdcAnswersFailOnBadArguments () {
    assertEquals("FAIL|ScaDepp.getAdc|Invalid argument", ScaDepp.getAdc("2|x|0.0|1.0|0.1".split("\\|")));
    assertEquals("FAIL|ScaDepp.getAdc|Invalid argument", ScaDepp.getAdc("2|1|0.0|1.0".split("\\|")));
  }

  @Test
  void i2cChannelIsBusPlusThree () {
    assertEquals(5, Sca.getDescriptor("I2C_W_CTRL/2").channel);
    assertEquals(0x30, Sca.getDescriptor("I2C_W_CTRL/2").code);
    assertEquals(5, ScaRx.getDescriptor("I2C_R_DAT0/2").channel);
    assertEquals("2301", ScaRx.getDescriptor("I2C_R_DAT0/2").data);
    assertEquals(0x13, Sca.getDescriptor("JTAG_GO").channel);
  }

  @Test
  void masterLinkScaButtons () throws Exception {
    JFrame link = Rig.start().muDaq.getMasterLinkJF();
    click(link, "Connect");
    assertBytes(tx(8), 0, 0x11, 0x00, 0x00, 0x80, 0x18, 0x00, 0x2f, 0);
    click(link, "Reset");
    assertBytes(tx(8), 4, 0x18, 0x00, 0x8f, 0);
    click(link, "Setup");
    // The last batch is setup()'s eight frames; slot 7 is I2C_W_CTRL on bus 2.
    byte[] b = tx(133);
    assertBytes(b, 0, 0x81, 0x00, 0x00, 0x80);
    assertBytes(b, 4 + 4, 0x02, 4, 0x10);
    assertBytes(b, 4 + 7 * 16 + 4, 5, 1, 0x30, 0, 0);
  }

  @Test
  void expertPanelSendsPickedAndRawFrames () throws Exception {
    ScaControl control = Rig.start().muDaq.pdmdbMaster.scaControl;
    JFrame expert = control.scaExpertFrame;
    List<JComboBox> boxes = all(expert.getContentPane(), JComboBox.class, new ArrayList<>());
    List<JTextField> fields = all(expert.getContentPane(), JTextField.class, new ArrayList<>());
    JTextArea text = all(expert.getContentPane(), JTextArea.class, new ArrayList<>()).get(0);
    JCheckBox enableText = Rig.find(expert, JCheckBox.class, "Enable text");
    try {
      SwingUtilities.invokeAndWait(() -> {
        boxes.get(0).setSelectedItem("I2C");
        boxes.get(1).setSelectedItem("I2C_W_CTRL");
        boxes.get(2).setSelectedItem("5");
        fields.get(0).setText("0x15A");
        fields.get(4).setText("00112233");
        enableText.doClick();
      });
      click(expert, "Send");
      // Channel 5 goes out as bus 2 and back to 5; data byte 0 (low 8 bits) sits second.
      assertBytes(tx(13), 8, 5, 1, 0x30, 0, 0x5A);
      assertTrue(text.getText().contains(" I2C_W_CTRL/2 "), text.getText());
      click(expert, "Send raw");
      assertBytes(tx(10), 0, 0x11, 0x00, 0x00, 0x00, 5 << 3, 0x00, 0x11, 0x22, 0x33, 0);
    } finally {
      SwingUtilities.invokeAndWait(() -> { if (enableText.isSelected()) enableText.doClick(); });
    }
  }

  @Test
  void stepsWriteOneFrameEach () throws Exception {
    Rig.start();
    // DAC_W_2 with the value cut to 8 bits, in data byte 1 of "-0".
    assertEquals("OK|ScaControl.setDac", ScaControl.setDac(new String[] {"2", "0x1A5"}));
    assertBytes(tx(13), 8, 0x15, 1, 0x30, 0, 0xA5);

    // Bit 21 is in data byte 2, sent first; any value other than 1 clears the bit.
    assertEquals("OK|ScaControl.setGpio", ScaControl.setGpio(new String[] {"21", "1"}));
    assertEquals(0x20, tx(15)[11] & 0x20);
    ScaControl.setGpio(new String[] {"21", "2"});
    assertBytes(tx(11), 8, 0x02, 4, 0x10);
    assertEquals(0, tx(15)[11] & 0x20);

    // Bit 26 is in data byte 3, sent second.
    assertEquals("OK|ScaControl.setGpioDirection", ScaControl.setGpioDirection(new String[] {"26", "1"}));
    assertBytes(tx(11), 8, 0x02, 4, 0x20);
    assertEquals(0x04, tx(15)[12] & 0x04);
    ScaControl.setGpioDirection(new String[] {"26", "0"});

    // Channel 3 is in data byte 0, sent third.
    assertEquals("OK|ScaControl.setAdcCurrentSource", ScaControl.setAdcCurrentSource(new String[] {"3", "1"}));
    assertBytes(tx(11), 8, 0x14, 4, 0x60);
    assertEquals(0x08, tx(15)[13] & 0x08);
    ScaControl.setAdcCurrentSource(new String[] {"3", "0"});
  }
}
