/*
 * Saves the first command-line argument as the mtb.socket user preference, but only after it
 * parses as a URL; a malformed value is reported as a warning instead.
 */
package cbsw.lhcb.pdmdb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

public class SetPreference
{
  public static void main(String args[])
  {
    // The leading slash makes this path absolute from the user root.
    Preferences pdmdbPrefs = Preferences.userRoot().node("/cbsw/lhcb/pdmdb/JPDMDBDepp");
    // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which this catch does not
    // handle.
    try
    {
      // only stored if it parses as a URL
      @SuppressWarnings("unused")
      URL url=new URL(args[0]);
      pdmdbPrefs.put("mtb.socket", args[0]);
    }
    catch(MalformedURLException e)
    {
      System.err.println("Warning: "+e.getMessage());
    }
  }
}
