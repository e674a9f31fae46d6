/*
 * Forms the splash image URL by appending the image path to the assets.url system property or its
 * default.
 */
package main;

import java.net.MalformedURLException;
import java.net.URL;

public class SplashConfig {

	public static final URL SplashScreen() throws MalformedURLException{
		return new URL ( System.getProperty("assets.url", "https://www.client-assets.example") + "/img/logo-splash.png" );
	}

}
