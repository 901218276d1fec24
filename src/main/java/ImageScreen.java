/*
 * Draws the current game image or a plain fallback screen, loads PNG resources by name, stops the
 * current sound on launch, and hands URIs to the platform.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageScreen extends ProductMenuScreen {
	public Image loadImage(String name) {
		try {
			// Names are lowercased into a root PNG path, so "Logo" reads "/logo.png"; an
			// IOException yields null.
			InputStream in = "".getClass().getResourceAsStream(
					"/" + name.toLowerCase() + ".png");
			Image image = Image.createImage(in);
			in.close();
			return image;
		} catch (IOException e) {
			return null;

		}
	}

	public void clearScreen(Graphics g) {

		if (GameState.currentImage() != null) {
			// The image is centred on the fixed point 120,160.
			g.drawImage(GameState.currentImage(), 120, 160, Graphics.HCENTER
					| Graphics.VCENTER);
			
		} else {
			GameState.drawPlainScreen(g, 0);
		}
	}

	protected void onLaunch() {
		SoundManager.stopCurrent();
	}

	protected void onOpenUri(String uri) {
		try {
			SDKMIDlet.instance.platformRequest(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
