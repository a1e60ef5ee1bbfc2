/*
 * Loads the SCA command descriptors from an XML file when the class is first used and indexes them
 * by group and name, so callers need no setup call before lookups. getDescriptor turns a command
 * name into a ScaDescriptor that carries a channel, code, length and data.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="scacommands")
class Sca {

  static public ArrayList<ScaCommandDescriptor> descriptors;
  static public HashMap<String, HashMap<String, ScaCommandDescriptor>> map;

  static {
    // unmarshalling fills the static descriptors list through setDescriptors
    Cbsw.unmarshal("https://testdata.example/lhcb/PDMDB/sca/SCATXCommands.xml", Sca.class);
    map = new HashMap<>();
    map.put("NC",   new HashMap<String, ScaCommandDescriptor>());
    map.put("I2C",  new HashMap<String, ScaCommandDescriptor>());
    map.put("SPI",  new HashMap<String, ScaCommandDescriptor>());
    map.put("GPIO", new HashMap<String, ScaCommandDescriptor>());
    map.put("JTAG", new HashMap<String, ScaCommandDescriptor>());
    map.put("DAC",  new HashMap<String, ScaCommandDescriptor>());
    map.put("ADC",  new HashMap<String, ScaCommandDescriptor>());
    // A descriptor whose group is not one of the seven keys above makes map.get return null and
    // the put throw, which fails class initialisation; a repeated name within a group keeps the
    // last one read.
    for (ScaCommandDescriptor d : descriptors) map.get(d.getGroup()).put(d.getName(), d);
  }

  /**
   * JAXB calls this setter with the SCACommand elements, which is how the static list is filled
   * during the static block.
   */
  @XmlElement(name="SCACommand")
  public void setDescriptors (ArrayList<ScaCommandDescriptor> d) { descriptors = d; }
  public ArrayList<ScaCommandDescriptor> getDescriptors () { return descriptors; }
  public Sca () { }

  static public HashMap<String, ScaCommandDescriptor> getGroup (String group) {
    return map.get(group);
  }
  static public ScaDescriptor getDescriptor(String name) {
    // For "I2C_<cmd>/2", cmds[0] is "I2C", keyAndBus[0] "I2C_<cmd>" is the lookup key, and the
    // trailing 2 plus 3 gives channel 5.
    String[] cmds = name.split("[_/]");
    String[] keyAndBus = name.split("/");
    // An unknown group, or for a non-I2C name an unknown command, leaves a null that throws below.
    HashMap<String, ScaCommandDescriptor> group = map.get(cmds[0]);
    ScaCommandDescriptor command;
    int channel;
    if (cmds[0].equals("I2C")) {
      command = group.get(keyAndBus[0]);
      channel = Integer.decode(keyAndBus[keyAndBus.length - 1]) + 3;
    } else {
      command = group.get(name);
      // The channel text goes through Integer.decode, so both "0x0C" and "12" are accepted.
      channel = Integer.decode(command.getChannel());
    }
    // Channel and length are cast to byte, keeping only their low eight bits.
    return new ScaDescriptor((byte) channel, command.getCode(), (byte) command.getLength(), command.getData());
  }

  /**
   * Reading descriptors here triggers the static block, so this prints every loaded command name.
   */
  static public void main (String[] args) {
    for (ScaCommandDescriptor d : descriptors) {
      System.out.println(d.getName());
    }
  }

}
