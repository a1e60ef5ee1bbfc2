/*
 * Loads the receive-side command list from an XML document when the class is first used, indexes
 * each entry by group and name, and turns a command name into a ScaDescriptor. Unmarshalling
 * stores the list through setDescriptors before the static block builds map with seven fixed
 * groups. getDescriptor splits a name to pick the group and, for I2C, the bus.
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
class ScaRx
{
	 public static ArrayList<ScaCommandDescriptor> descriptors;
	 public static HashMap<String,HashMap<String,ScaCommandDescriptor>> map;
	 
	 static
	 {
		 Cbsw.unmarshal("https://commands.example/lhcb/PDMDB/sca/SCARXCommands.xml",ScaRx.class);
        
		 ScaRx.map = new HashMap<String,HashMap<String,ScaCommandDescriptor>>();
		 ScaRx.map.put("NC",new HashMap<String,ScaCommandDescriptor>());	
		 ScaRx.map.put("I2C",new HashMap<String,ScaCommandDescriptor>());	
		 ScaRx.map.put("SPI",new HashMap<String,ScaCommandDescriptor>());	
		 ScaRx.map.put("GPIO",new HashMap<String,ScaCommandDescriptor>());
		 ScaRx.map.put("JTAG",new HashMap<String,ScaCommandDescriptor>());
		 ScaRx.map.put("DAC",new HashMap<String,ScaCommandDescriptor>());
         ScaRx.map.put("ADC",new HashMap<String,ScaCommandDescriptor>());
		 
		 for (ScaCommandDescriptor a: ScaRx.descriptors)
		 {
			 // A descriptor whose group is not among the seven gets null from map.get, throwing
			 // NullPointerException during class initialization.
			 ScaRx.map.get(a.getGroup()).put(a.getName(),a);
		 }		 
	 }

	 @XmlElement(name="SCACommand")
	 public void setDescriptors(ArrayList<ScaCommandDescriptor> value)
	 {
		 ScaRx.descriptors = value;
	 }
	 
	 public ArrayList<ScaCommandDescriptor> getDescriptors()
	 {
		 return ScaRx.descriptors;
	 }
	 
	 public ScaRx()
	 {

	 }
	 
     public static HashMap<String,ScaCommandDescriptor> getGroup(String group)
	 {
		 return ScaRx.map.get(group);
	 }
	 
	 public static ScaDescriptor getDescriptor(String name)
	 {
		 byte ch;
		 byte code;
		 byte len;
		 
		 String[] tokens = name.split("[_/]");
		 // For "I2C_W_CTRL/1" the tokens are I2C, W, CTRL, 1 and keyAndBus is I2C_W_CTRL, 1,
		 // giving channel 4.
		 String[] keyAndBus = name.split("/");
		 
		 HashMap<String,ScaCommandDescriptor> group = ScaRx.map.get(tokens[0]);
		 ScaCommandDescriptor d;
		 if (tokens[0].equals("I2C"))
		 {
		     // I2C channel number is the bus index plus 3
		     d = group.get(keyAndBus[0]);
		     ch = (byte)(0x3+Integer.decode(keyAndBus[keyAndBus.length-1]));
		 }
		 else
		 {
			 // Other names are looked up whole; an unknown name leaves d null and throws
			 // NullPointerException.
			 d = group.get(name);
		     // Integer.decode accepts decimal or 0x-prefixed channel strings.
		     ch = (byte)(int)Integer.decode(d.getChannel());
		 }
		
		 code=d.getCode();
		 len=(byte)d.getLength();
		 return new ScaDescriptor(ch,code,len,d.getData());
	 }
	 
	 public static void main(String[] args)
	 {
		 for (ScaCommandDescriptor s: ScaRx.descriptors)
		 {
			 System.out.println(s.getName());
		 }
	 }
}
