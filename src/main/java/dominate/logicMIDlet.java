/*
 * Application entry point: startApp loads the shared images, restores settings and shows the title
 * screen. The static instance set by the constructor lets exitApp end the application from
 * anywhere. loadState and saveState move the unlocked level and two audio flags through record 1
 * of SaveStore.
 */
package dominate;

import dominate.screen.SaveStore;
import dominate.screen.TitleScreen;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class logicMIDlet extends MIDlet{
	private static logicMIDlet instance;
	public static Image[] images=new Image[4];
	public static Image background;
	public static Image[] sprites;
	private static Random r=new Random();
	
	public logicMIDlet() {
		 instance = this;
	}
	public void startApp() {
		// A failed load leaves that image and every later one in this block null; drawSprite skips
		// null images.
		try {		    
			images[0]=Image.createImage("/f.png");
			images[1]=Image.createImage("/f2.png");
			images[2]=Image.createImage("/support.png");
			background=Image.createImage("/bg.png");
		} 
		catch(Exception e) {}
	    loadState();
        TitleScreen titleScreen = new TitleScreen(this);
	    setScreen(titleScreen);			
	}

	public void pauseApp() { }
	public void destroyApp(boolean unconditional) { }
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}	
	public void setScreen(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}
	public static void loadState() {
		try {
			SaveStore ss = SaveStore.getInstance();
			SaveStore.openStore();
			String s=ss.readRecord(1);	
			SaveStore.closeStore();

			// Byte 0 is the level; bytes 1 and 2 are true only when 1, matching saveState, which
			// writes 1 or 2. Any failure leaves the current Constants values.
			byte[] b=s.getBytes();
			Constants.unlockedLevel=b[0];
			Constants.audioOptions[0]=b[1]==1;
			Constants.audioOptions[1]=b[2]==1;
		}
		catch(Exception e) {}
		
    }
	public static void saveState() {
		byte[] b={(byte)Constants.unlockedLevel,Constants.audioOptions[0]?(byte) 1:(byte)2,Constants.audioOptions[1]?(byte) 1:(byte)2};
		
		try {
			SaveStore ss = SaveStore.getInstance();
			SaveStore.openStore();
			ss.writeRecord(1,new String(b));
			SaveStore.closeStore();
		}
		catch(Exception e) { e.printStackTrace(); }
		
    }		
}
