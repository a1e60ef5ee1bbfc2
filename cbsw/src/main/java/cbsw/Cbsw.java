package cbsw;

import java.io.File;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 * Common helpers of the cbsw programs.
 */
public class Cbsw {

	/**
	 * Unmarshals the description at location. A readable file in the working directory named
	 * after the last path segment of location is read in its place. Returns null, and says why
	 * on stderr, when loading fails.
	 */
	public static Object unmarshal(String location, Class<?>... classes) {
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(classes).createUnmarshaller();
			File file = new File(location.substring(location.lastIndexOf('/') + 1));
			return file.canRead() ? unmarshaller.unmarshal(file) : unmarshaller.unmarshal(new URL(location));
		} catch (Exception e) {
			System.err.println("Cbsw.unmarshal(): cannot load " + location + ": " + e);
			return null;
		}
	}

}
