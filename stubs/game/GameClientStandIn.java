// Stand-in for the game client that the launcher downloads as GameClient.jar and starts with java -jar:
// it only opens a small window that says what it is.
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GameClientStandIn {
	public static void main(String[] args) {
		JFrame frame = new JFrame("Game client stand-in");
		frame.add(new JLabel("Game client stand-in", JLabel.CENTER));
		frame.setSize(320, 120);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
