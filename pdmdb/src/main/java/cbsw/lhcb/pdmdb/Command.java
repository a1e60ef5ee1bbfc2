package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One scripted step bound from XML. It calls targetClass.targetMethod(String[]) once per
 * '?'-separated data item, then checks the expected responses.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Command
{
  @XmlAttribute
  public String label;
  @XmlAttribute
  public String targetMethod;
  @XmlAttribute
  public String targetClass;
  @XmlAttribute
  public boolean stopOnFail;
  @XmlAttribute
  public String data;
  @XmlElement(name="response")
  ArrayList<TesterResponse> responseList;
  
  JTextField statusTF;
  JButton button;
  
  /**
   * Do the action of this Command.
   * The action can be any method in the java environment, or the
   * system shell.
   * @throws Exception
   */
  public void go() throws Exception
  {
    try
    {
    	String[] dd;
    	// With no data the method still runs once, with a single empty argument. "a|b?c" runs
    	// twice: with [a,b], then with [c].
    	if(data==null) { dd=new String[]{""}; } else { dd=data.split("\\?"); } 
    	
      if(button != null) button.setBackground(Color.YELLOW);
      for(String d : dd)
      {
        if(statusTF != null && targetClass.equals(PdmdbModuleTester.class.getSimpleName()))
        {
          statusTF.setText( (PdmdbModuleTester.getCmdSeq()+1) + ">");
        }
        
        if(!targetClass.equals(PdmdbModuleTester.class.getSimpleName()))
        {
          TesterSequence.logMessage(">["+LocalTime.now().toString()+"] "+targetClass+"."+targetMethod+"("+d+")\n");
        }
        
        // run method on runnable designated by targetClass, targetMethod, and data
        String ds[] = d.split("\\|");
        // Only classes in this package resolve. A failure in exec, or a null reply at the split
        // below, is wrapped by the outer catch.
        String reply = (String)exec(Class.forName("cbsw.lhcb.pdmdb." + targetClass), targetMethod, ds);
        TesterSequence.logMessage("<["+LocalTime.now().toString()+"] "+reply+"\n");
          
        // verify response
        String statusString=reply.split("\\|")[0];
        // Carries on for OK, or for FAIL when stopOnFail is false. Any other status, or FAIL with
        // stopOnFail set, aborts.
        if(!( statusString.equals("OK") || (statusString.equals("FAIL") && !stopOnFail) ) )
        {
          throw new RuntimeException(reply);
        }

        // read the expected responses
        if(responseList != null)
        {
          if(button != null)
          {
            button.setBackground(Color.ORANGE);
          }
          for(TesterResponse r: responseList)
          {
            // Advanced before reading, so the sequence check below expects the next number.
            if(r.incrementSequenceNumber)
            {
              PdmdbModuleTester.rxSeq++;
            }
            // read response
            String[] rs = PdmdbModuleTester.readResponse(r.timeout);

            // we always need tokens because of the following verifications
            if(rs == null)
            {
              throw new NullPointerException("readResponse() returned null");
            }
            if(rs.length < 2)
            {
              throw new NoSuchElementException("readResponse() returned insufficient tokens ");
            }

            if(statusTF != null) statusTF.setText(statusTF.getText() + "|" + rs[0] + ">" + rs[1]);
            
            // check for sequence number
            if(Integer.parseInt(rs[0]) != PdmdbModuleTester.rxSeq)
              throw new RuntimeException("Out-of-sequence response to targetMethod " + targetMethod + " " + rs[0] + "|" + rs[1]);

            // check for correct command response echo
            if(rs[1].equals("ACK_ERROR"))
            {
              throw new RuntimeException("ACK_ERROR received for targetMethod " + targetMethod);
            }
            if(!rs[1].equals(r.opcode))
            {
              throw new UnsupportedOperationException("Unexpected response " + rs[1] +"!="+ r.opcode);
            }

            // Only the last token is checked for the error status.
            if(rs[rs.length-1].startsWith("TEST_STATUS=ERROR"))
            {
              throw new RuntimeException("TEST_STATUS=ERROR for targetMethod " + targetMethod);
            }
            
            // do post-processing of response
            if(r.postProcessor != null)
            {
              // Post-processors are static TesterSequence methods taking the response tokens.
              // Their status follows the same OK/FAIL rule.
              reply = (String)exec(Class.forName("cbsw.lhcb.pdmdb.TesterSequence"), r.postProcessor, rs);
              statusString = reply.split("\\|")[0];
              if(!( statusString.equals("OK") || (statusString.equals("FAIL") && !stopOnFail) ) )
              {
                throw new RuntimeException(reply);
              }
            }
          }
        }
      }
      if(button != null) button.setBackground(Color.GREEN);
    }
    catch(Exception e)
    {
      // Every failure, including the checks above, is rethrown with method and data appended.
      // Green is set only on success.
      throw new Exception("Command.go(): "+e.toString()+" for "+targetMethod+"[" + data +"]");
    }
  }

  /**
   * Executes a static method in a Java environment.
   * @param runnableClass Class on which the method to be performed resides
   * @param methodName Name of the method to be run
   * @param args Arguments of the method (a single String array)
   * @return Return value of the method
   * @throws RuntimeException if the method is missing or throws, naming its own exception
   */
  public static Object exec(Class<?> runnableClass, String methodName, String[] args)
  {
    Object result=null;
    try
    {
      Method m = runnableClass.getMethod(methodName, String[].class);
      // Without the cast, invoke would take args as its own varargs array. The Class receiver is
      // ignored only because the target is static.
      result = m.invoke(runnableClass, (Object)args); // pass the array as a single argument
    }
    catch(Exception e)
    {
      Throwable t = (e instanceof InvocationTargetException) ? e.getCause() : e;
      throw new RuntimeException(String.format("Command.exec(): %s for %s.%s()", t.toString(),
                                       runnableClass.toString(), methodName), t);
    }
    return(result);
  }
  
  /**
   * Execute one step & return bytes returned from shell command
   * @param command Array of command and arguments (space-separated elements in command line shell)
   * @return Output of the command, or a FAIL string on IOException
   */
  public static String shell(String[] command)
  {
    String result="FAIL|Command.shell";
    
    // Only one read of up to 1024 bytes is taken, so longer output is cut off.
    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    
    try
    {
      Process process = Runtime.getRuntime().exec(command, null, TesterSequence.testDirectory.toFile());
      ReadableByteChannel out = Channels.newChannel(process.getInputStream());
      out.read(byteBuffer);
      // The rest of the output is dropped: the process's streams are closed once it has been read.
      out.close();
      process.getOutputStream().close();
      process.getErrorStream().close();
      
      // flip sets the limit to the bytes read, so data gets exactly that many.
      byteBuffer.flip();
      
      byte[] data = new byte[byteBuffer.limit()];
      byteBuffer.get(data);
      // Decoded with the platform default charset.
      result = new String(data);   
    }
    catch(IOException e)
    {
  	  System.err.println("Command.shell(): "+e.getMessage());
  	  result="FAIL|Command.shell|IOException";
    }
    return(result);
  }
  
  public void setStatusTextField(JTextField tf)
  {
    statusTF = tf;
  }

  public void setButton(JButton b)
  {
    button = b;
  }
  
  public void clearStatus()
  {
    if(statusTF != null) statusTF.setText("");
    // Neutral gray, RGB 220,220,220.
    if(button != null) button.setBackground(new Color(220,220,220));
  }
}
