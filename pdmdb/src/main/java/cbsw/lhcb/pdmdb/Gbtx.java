/*
 * Loads the GBTX register layout once, when the class loads, and keeps it in static fields shared
 * by all callers: register descriptors, a name-to-descriptor map, FSM state names and the CSR
 * size. The XML-annotated setters write to those statics, so the instance the unmarshaller builds
 * fills class-wide state. decode prints each described register's value from a CSR bitset, and
 * main dumps the loaded tables.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "gbtx")
class Gbtx {
  public static ArrayList<GbtxRegisterDescriptor> descriptors;
  public static HashMap<String, GbtxRegisterDescriptor> map;
  public static ArrayList<String> fsmStates;
  public static int csrSize;
  
  @XmlAttribute
  public void setCsrSize(int size) {
    csrSize = size;
  }
  
  @XmlElement(name = "register")
  public void setDescriptors(ArrayList<GbtxRegisterDescriptor> gd) {
    descriptors = gd;
  }

  public ArrayList<GbtxRegisterDescriptor> getDescriptors() {
    return descriptors;
  }
  
  @XmlElement(name = "fsmState")
  public void setFsmStates(ArrayList<String> fsmStates) {
    Gbtx.fsmStates = fsmStates;
  }

  public ArrayList<String> getFsmStates() {
    return fsmStates;
  }
  
  static {
    Cbsw.unmarshal("https://config.example/xml/gbtx.xml", Gbtx.class);
    map = new HashMap<String, GbtxRegisterDescriptor>();
    // The name map can only be built after unmarshal has filled descriptors; a repeated register
    // name keeps the last descriptor.
    for (GbtxRegisterDescriptor desc: descriptors) map.put(desc.getName(), desc);
  }
  
  public Gbtx() {}
  
  public static void decode(BitSet csr) {
    if (csr == null) return;
    for (GbtxRegisterDescriptor reg: descriptors) {
      System.out.println(reg.getName() + ": " + reg.get(csr));
    }
  }
  
  public static void main(String[] args) {
    System.out.println(csrSize);
    System.out.println(fsmStates.get(10));
    for (GbtxRegisterDescriptor reg: descriptors) {
      System.out.println(reg.getName());
    }
  }
}
