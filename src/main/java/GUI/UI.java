/*
 * Builds the fixed-size launcher window and runs the update when the player clicks the play image.
 * The background, play button and loading bar sit on separate layers of the frame's layered pane,
 * so the bar, hidden at first, can appear where the button was. A click hides the button and
 * starts UpdateWorker, which refreshes the cache through CacheManager, then downloads, updates or
 * launches the client through Client_2. Both report progress by rewriting the two status labels
 * and resizing the red inner bar.
 */
package GUI;

import Client.CacheManager;
import Client.Client_2;
import Client.Config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import main.Main;

public class UI extends JFrame{

	private ImageIcon BG;
	private JLabel bgLabel;
	private ImageIcon Favicon;
	JButton playButton = new JButton();
	/**
	 * The label pair forms shadowed text, a white label over a black copy offset by one pixel;
	 * each status change in this class sets both.
	 */
	JLabel statusLabel = new JLabel("Loading...",JLabel.CENTER);
	JLabel statusLabelShadow = new JLabel("Loading...",JLabel.CENTER);
	JPanel loadingPanel = new JPanel();
	JPanel loadingInsidePanel = new JPanel();
	/**
	 * Frame size in pixels; the bar and button positions below are computed from it.
	 */
	int Width = 480;
	int Height = 600;
	public UI() throws IOException{
		System.out.println("Init UI");
		initialize();
	}
	public void initialize() throws IOException {
		
		
        // getResource looks the images up next to this class's package, so the PNG files must ship
        // beside it.
        Favicon = new ImageIcon(getClass().getResource("favicon.png"));
		BG = new ImageIcon(getClass().getResource("FrameBG.png"));
		
		this.setIconImage(Favicon.getImage());
		bgLabel = new JLabel(BG);
		bgLabel.setSize(Width,Height);
		
		System.out.println("Set images");
		
		JLayeredPane layeredPane = getLayeredPane();
		layeredPane.add(bgLabel, JLayeredPane.DEFAULT_LAYER);
		
		loadingPanel.setBackground(Color.BLACK);
		// Centres the 360-pixel bar horizontally, 480/2-180 = 60, and places its top 180 pixels
		// above the frame's bottom edge.
		loadingPanel.setBounds(Width/2-180, Height-180, 360, 34);
		loadingPanel.setVisible(false);
		loadingInsidePanel.setBackground(new Color(140,17,17));
		// The inner bar starts 1 pixel wide at a 2-pixel inset; updateStatus widens it up to 356,
		// filling the 360-pixel panel with 2 pixels spare on each side.
		loadingInsidePanel.setBounds(2,2,1,30);
		loadingInsidePanel.setVisible(false);
		loadingPanel.setLayout(null);
		System.out.println("Loading panel");
		loadingPanel.setBorder(BorderFactory.createLineBorder(new Color(140,17,17),1));
		
		try {
			BufferedImage img = ImageIO.read(getClass().getResource("World1.png"));
			// Scales the play image to 150 by 118 by drawing it into a new ARGB image, which keeps
			// transparency.
			BufferedImage scaledImg = new BufferedImage(150, 118, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = scaledImg.createGraphics();
			g2d.drawImage(img, 0, 0, 150, 118, null);
			g2d.dispose();
			playButton.setIcon(new ImageIcon(scaledImg));
			// x = 480/2-75-2 = 163 centres the 150-pixel button, shifted two pixels left.
			playButton.setBounds(Width/2-75-2, Height-230, 150, 118);
			playButton.setContentAreaFilled(false);
			playButton.setBorderPainted(false);
			playButton.setOpaque(false);
			layeredPane.add(playButton, JLayeredPane.PALETTE_LAYER);
		}
		catch(Exception ex) {
			System.out.println(ex);
		}
		layeredPane.add(loadingPanel, JLayeredPane.MODAL_LAYER);
		statusLabel.setText("Checking files...");
		statusLabelShadow.setText("Checking files...");
		statusLabel.setFont(new Font("Helvetica", Font.BOLD, 13));
		statusLabelShadow.setFont(new Font("Helvetica", Font.BOLD, 13));
		statusLabel.setForeground(Color.WHITE);
		statusLabelShadow.setForeground(Color.BLACK);
		statusLabel.setBounds(0,0,360,34);
		statusLabelShadow.setBounds(1,1,360,34);
		// With a null layout, components added earlier paint on top, so the white label goes
		// before its shadow and the inner bar last, beneath both.
		loadingPanel.add(statusLabel);
		loadingPanel.add(statusLabelShadow);
		loadingPanel.add(loadingInsidePanel);
		statusLabel.setVisible(false);
		statusLabelShadow.setVisible(false);
		
		playButton.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		        // Hide the play button when clicked
		        playButton.setVisible(false);
		        statusLabel.setVisible(true);
		        statusLabelShadow.setVisible(true);
		        loadingPanel.setVisible(true);
		        loadingInsidePanel.setVisible(true);
		        // SwingWorker runs doInBackground off the event thread, so the window keeps
		        // repainting during downloads.
		        new UpdateWorker().execute();
		    }
		});

	
		System.out.println("Loaded frame");
		this.setTitle("2006 Nostalgia Launcher");
		this.setSize(Width,Height);
		this.setLayout(null);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);
		this.setResizable(false);
		this.setVisible(true);
		// The splash is closed only once the window is visible.
		Main.getSplash().dispose();
	
	}
	public void updateStatus(String status) {
	    statusLabel.setText(status);
	    statusLabelShadow.setText(status);
	}
	public void updateStatus(String status, int percent) {
	    statusLabel.setText(status);
	    statusLabelShadow.setText(status);
	    // Example: 50 percent gives 0.5 × 356 = 178 pixels; 100 gives the full 356.
	    loadingInsidePanel.setBounds(2, 2, (int) ((percent / 100.0) * 356), 30); // Update progress bar
	}
    private class UpdateWorker extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            // This will run in the background, allowing the UI to remain responsive.
            Client_2 client = new Client_2();
            
            // Check and update cache files in the background
            CacheManager.checkAndUpdateCache(UI.this);
            
            // Loads version.properties into the shared properties; isClientOutdated loads it again
            // before comparing.
            client.loadProperties();

            client.setProgressListener(new Client_2.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    // Same text and bar-width rule as updateStatus; e.g. 25 percent gives an
                    // 89-pixel bar.
                    statusLabel.setText("Downloading: " + percent + "%");
                    statusLabelShadow.setText("Downloading: " + percent + "%");
                    loadingInsidePanel.setBounds(2, 2, (int) ((percent / 100.0) * 356), 30);
                }
            });

            // Download the client if its folder is missing or it is outdated, otherwise launch it
            File file = new File(Config.getClientSystemLocation());
            // Existence of the install folder marks a first install; an existing folder with a
            // different or unreadable version goes through the same run path.
            if (!file.exists()) {
                statusLabel.setText("Starting download...");
                statusLabelShadow.setText("Starting download...");
                new File(Config.getClientSystemLocation()).mkdirs();
                // run is called directly, not start, so download, tidy-up and launch happen in
                // order on this worker thread.
                client.run(); // Start the update process
            } else if (client.isClientOutdated()) {
                statusLabel.setText("Client is outdated! Starting update...");
                statusLabelShadow.setText("Client is outdated! Starting update...");
                client.run(); // Start the update process
            } else {
                statusLabel.setText("Loading client..");
                statusLabelShadow.setText("Loading client..");
                // The bar is set to full width because there is nothing to download.
                loadingInsidePanel.setBounds(2, 2, 356, 30);
                client.launchJar(); // Launch game if up to date
            }
            return null;
        }

        /**
         * Left empty, so an exception from doInBackground stays inside the SwingWorker and is not
         * shown.
         */
        @Override
        protected void done() {
        }
    }

}
