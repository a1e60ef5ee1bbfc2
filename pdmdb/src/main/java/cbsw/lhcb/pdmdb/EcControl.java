package cbsw.lhcb.pdmdb;

import javax.swing.JPanel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One EC of the PDMDB: its number and the CLAROs it carries.
 */
@XmlAccessorType(XmlAccessType.NONE)
class EcControl {
  @XmlAttribute int id;
  @XmlElement ClaroControl claro;

  public void init (ScaDepp sca) {
    claro.init(sca, id);
  }

  public JPanel makePanel () {
    JPanel p = claro.makePanel();
    p.setName("EC" + id);
    return p;
  }
}
