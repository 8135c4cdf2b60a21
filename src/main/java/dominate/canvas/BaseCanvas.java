/*
 * Full-screen canvas base that records the screen size in Constants when built and paints through
 * drawContent, which is empty here. Its static helpers draw one frame of an image strip from
 * logicMIDlet.images through a clip, and draw the shared background.
 */
package dominate.canvas;

import dominate.Constants;
import dominate.logicMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas extends Canvas {
	public static final int KEY_FIRE=-5;
	public static final int KEY_SOFT_RIGHT=-7;
	public static final int KEY_SOFT_LEFT=-6;
	public static final int KEY_UP=-1;
	public static final int KEY_DOWN=-2;
	public static final int KEY_LEFT=-3;
	public static final int KEY_RIGHT=-4;

	public BaseCanvas() {
		setFullScreenMode(true);
		Constants.screenHeight=getHeight();
		Constants.screenWidth=getWidth();
	}
	public void paint(Graphics g) {
		drawContent(g);
	}
	public void drawContent(Graphics g) {
	}
	/**
	 * sprite holds the image index at [0], the source offset at [2],[3] and the frame size at
	 * [4],[5]. The frame is picked by shifting the strip left that many widths under the clip.
	 */
	public static void drawSprite(Graphics g,int index,int frame, int x,int y,int sprite[]) {
		g.setClip(x, y,sprite[4],sprite[5]);		
		
		if(logicMIDlet.images[sprite[0]] !=null)
			g.drawImage(logicMIDlet.images[sprite[0]],x-sprite[2]-frame*sprite[4],y-sprite[3],0);
		
		
		// Restoring the full-screen clip keeps this frame's clip from cutting off later drawing.
		g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
	}
	/**
	 * type picks the spriteTable entry and, through it, the image; index is the frame.
	 */
	public static void drawAnimFrame(Graphics g,int type,int index,int x,int y) {
		drawSprite(g,type,index,x,y,Constants.spriteTable[type]);
	}
	/**
	 * Slice i, taken at x = xOffset + i * sliceWidth, is created only when i appears among the
	 * first 16 entries of validIndex, so validIndex must hold at least 16; other slots stay null.
	 */
	public Image[] sliceImages(Image img, int length, int xOffset, int yOffset, int sliceHeight, int sliceWidth, byte[] validIndex) throws Exception {
		Image[] imgSlice = new Image[length];
		int i, j;
		boolean valid;
		for (i = 0; i < length; i++) {
			valid = false;
			for (j = 0; j < 16; j++) {
				if (validIndex[j] == i) {
					valid = true;
					break;
				}
			}
			if (valid) {
				imgSlice[i] = Image.createImage(img, xOffset + i * sliceWidth, yOffset, sliceWidth, sliceHeight, 0);
			}
		}		
		return imgSlice;
	}
	public static void drawBackground(Graphics g,int index) {
		
		g.drawImage(logicMIDlet.background, 0,0, Graphics.TOP | Graphics.LEFT);		
	}		
}
