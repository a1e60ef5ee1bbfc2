/*
 * Builds one read-only field per power sensor, titled with the sensor's name. A Read button fills
 * each field with that sensor's ADC value as a decimal integer.
 */
package cbsw.lhcb.pdmdb;

import cbsw.gui.GuiJPanel;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The board's power sensors, read through the SCA ADC. Only the sensors come from the XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
class PdmdbControl {
  @XmlElement(name = "powerSensor") ArrayList<PdmdbPowerSensor> sensors;
  ArrayList<JTextField> sensorTFs = new ArrayList<>();

  public void init (ScaDepp sca) {
    for (PdmdbPowerSensor s : sensors) s.init(sca);
  }

  public JPanel makePanel () {
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createTitledBorder("Power sensors"));
    for (PdmdbPowerSensor s : sensors) {
      JTextField tf = new JTextField(6);
      tf.setEditable(false);
      // Fields are added in sensor order, so sensorTFs index i matches sensors.get(i) in the Read
      // handler, as long as makePanel runs once.
      sensorTFs.add(tf);
      p.add(GuiJPanel.addBorder(tf, s.getName()));
    }
    JButton b = new JButton("Read");
    b.addActionListener(e -> {
      for (int i = 0; i < sensors.size(); i++) sensorTFs.get(i).setText(Integer.toString(sensors.get(i).getAdc()));
    });
    p.add(b);
    return p;
  }
}
