/*
 * Supplies the launcher's fixed locations: the update server base from the updates.url system
 * property with a built-in fallback, the client jar URL under it, and the install folder and
 * version file in the user's home.
 */
package Client;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Config {

	public static final String UPDATES_URL = System.getProperty("updates.url", "https://www.updates.example");

	public static final URL ClientUpdate() throws MalformedURLException {
		return new URL(UPDATES_URL + "/GameClient.jar");
	}
	
	public static String getClientSystemLocation() {
		return System.getProperty("user.home")+"/2006-nostalgia/";
	}

	public static File ClientVersionCheck() {
		return new File(getClientSystemLocation()+"version.properties");
	}
}
