package cbsw.lhcb.pdmdb;

import java.util.ArrayList;

import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One DTM of the PDMDB: its GBTXs on one SCA I2C bus, and its FPGA on the SCA JTAG channel.
 */
@XmlAccessorType(XmlAccessType.NONE)
class DtmControl {
  @XmlAttribute int id;
  @XmlAttribute int bus;
  @XmlElement(name = "gbtx") ArrayList<GbtxControl> gbtxList;
  @XmlElement(name = "fpga") XilS7Control xilS7;

  public void init (ScaDepp sca) {
    for (GbtxControl g : gbtxList) g.init(sca, id, bus);
    xilS7.init(sca);
  }

  public void holdAllReset () {
    for (GbtxControl g : gbtxList) g.holdReset();
  }

  public JPanel makePanel () {
    JPanel p = new JPanel();
    p.setName("DTM" + id);
    for (GbtxControl g : gbtxList) p.add(g.makePanel());
    p.add(xilS7.makePanel());
    return p;
  }
}
