/*
 * Binds a power sensor's id and ADC channel from XML attributes; init stores the ScaDepp and
 * clears that channel's current source, and getAdc reads the channel through it, so init must run
 * first.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
class PdmdbPowerSensor {
  ScaDepp sca;
  @XmlAttribute(name="id") String name;
  @XmlAttribute(name = "adc") int adc;
  public void init (ScaDepp sca) {
    this.sca = sca;
    sca.adcCurrentSource.clear(adc);
  }
  public void setName (String name) { this.name = name; }
  public String getName () { return name; }
  public PdmdbPowerSensor () {}
  public int getAdc () { return sca.getAdc(adc); }
}
