/*
 * Repaints a canvas's whole screen area in a loop on its own thread, forcing each paint before
 * waiting out the rest of the interval. stop clears the thread reference, and the loop ends at its
 * next check. interval is static, so all instances share the last value set.
 */
package dominate.screen;

import dominate.Constants;

import javax.microedition.lcdui.Canvas;

public class RepaintThread implements Runnable {
	private volatile Thread thread = null;
	private final Canvas canvas;

	public static int interval;

	public RepaintThread(Canvas theCanvas, int interval) {
		RepaintThread.interval = interval;
		canvas = theCanvas;
	}

	public void setInterval(int ms) {
		interval = ms;
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	public boolean isRunning() {
		return (this.thread != null);
	}

	public void run() {
		Thread t = Thread.currentThread();
		try {
			while (t == thread) {
				long start = System.currentTimeMillis();
				repaintCanvas(canvas);
				long d = System.currentTimeMillis() - start;

				if (d < interval) {
					synchronized (this) {
						// A frame that took longer than interval is followed by the next one at
						// once.
						wait(interval - d);
					}
				}
			}

		} catch (InterruptedException e) {
		}
	}

	public static void repaintCanvas(Canvas theCanvas) {
		theCanvas.repaint(0, 0, Constants.screenWidth, Constants.screenHeight);
		theCanvas.serviceRepaints();
	}

}
