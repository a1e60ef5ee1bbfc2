package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One expected MTB reply of a Command, bound from a "response" element. Command.go reads it with
 * the given timeout in ms, advancing the receive sequence number first if incrementSequenceNumber
 * is set, checks its opcode, and passes its tokens to the TesterSequence postProcessor, if any.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TesterResponse
{
  @XmlAttribute
  String opcode;
  @XmlAttribute
  int timeout;
  @XmlAttribute
  boolean incrementSequenceNumber;
  @XmlAttribute
  String postProcessor;
}
