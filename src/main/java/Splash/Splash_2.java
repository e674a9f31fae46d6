/*
 * Shows an undecorated, always-on-top, fixed-size window centred on screen, holding the image read
 * from the URL SplashConfig builds. If reading fails or yields no image, the window is 500 by 500
 * and empty.
 */
package Splash;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import main.SplashConfig;

public class Splash_2 extends JFrame{
	private BufferedImage img;
	
	private ImageIcon splashImg;
	private JLabel splashLbl;
	
	public Splash_2 () {
		super("2006 Nostalgia Client Updater");
		init();
	}
	
	private void init(){
		try {
			img = ImageIO.read( SplashConfig.SplashScreen() );
			if(img != null) {
				splashImg = new ImageIcon( img );
				splashLbl = new JLabel( splashImg );
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Splash loaded");
		setResizable( false );
		setAlwaysOnTop( true );
		if(img != null)
			setSize( splashImg.getIconWidth(), splashImg.getIconHeight() ); 
		else setSize(500,500);
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		setLocationRelativeTo( null );
		// setUndecorated only works before the frame is shown, which holds because Main calls
		// setVisible after this constructor returns.
		setUndecorated( true );
		setBackground( new Color(0,0,0,0) );
		
		if(img != null)
			splashLbl.setBounds( 0, 0, splashImg.getIconWidth(), splashImg.getIconHeight() );
		// With no layout manager, the label appears only because setBounds gave it the image's
		// size at the origin.
		getContentPane().setLayout( null );
		if(img != null)
			getContentPane().add( splashLbl );
	}
}
