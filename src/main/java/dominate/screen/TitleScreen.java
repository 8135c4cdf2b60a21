/*
 * Shows a title image and starts SoundPlayer's title playback. Any key drops the image, stops that
 * playback and replaces the screen with a new GameScreen main menu. If the image fails to load,
 * the exception is swallowed and playTitle is skipped, but keys still work.
 */
package dominate.screen;

import dominate.SoundPlayer;
import dominate.logicMIDlet;
import dominate.canvas.BaseCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends BaseCanvas {
	private logicMIDlet midlet = null;
	private Image titleImage;
	private SoundPlayer soundPlayer;

	public TitleScreen(logicMIDlet midletRef) {
		midlet = midletRef;
		
		try {
			titleImage = Image.createImage("/title.png");
			SoundPlayer.getInstance().playTitle();

		} catch (Exception e) {
		}
	}

	public void drawContent(Graphics g) {
		try {
			g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
		}
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	private void dismiss() {
		titleImage = null;
		SoundPlayer.getInstance().stopTitle();
		soundPlayer = null;
		System.gc();
		midlet.setScreen(new GameScreen(midlet, true, true, false));
	}
}
