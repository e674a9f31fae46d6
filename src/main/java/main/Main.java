/*
 * Shows the splash, then builds the UI; if the UI constructor throws IOException the splash is
 * disposed, otherwise getSplash still returns it.
 */
package main;

import GUI.UI;

import Splash.Splash_2;

import java.io.IOException;

import javax.swing.JFrame;

public class Main extends JFrame{
	private static Splash_2 splash;
	public static void main( String[] args ){
		System.out.println("Load splash");
		splash = new Splash_2();
		splash.setVisible( true );
		try {
			new UI();
		} catch (IOException e) {
			e.printStackTrace();
			splash.dispose();
		}
	}
	public static Splash_2 getSplash(){return splash;}
}
