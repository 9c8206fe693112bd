/*
 * Builds the single shared GameCanvas and makes it the current display. The MIDlet lifecycle
 * callbacks are forwarded to that canvas. It also holds static helpers for logging and for
 * little-endian decoding that other classes use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame extends MIDlet {

	private static boolean initialized = false;
	private static boolean debugLog = true;

	public static GameCanvas gameCanvas;

	public BJGame() {
		initialized = false;
		// The canvas goes into a static field so that SpriteSheet can reach it as
		// BJGame.gameCanvas.
		gameCanvas = new GameCanvas(this);
		if (!initialized) {
			initialized = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}

	public void startApp() {
		gameCanvas.resume();
	}

	public void pauseApp() {
		gameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.pause();
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public static void log(String message) {
		if (debugLog) {
			System.out.println(message);
		}
	}
  
    // Little-endian: b1 is the low byte, b2 the high byte.
    public static int bytesToShort(byte b1,byte b2){
      // Masking with 0xff stops sign extension, so the result is always 0..65535; e.g. b1 0x34 and
      // b2 0x12 give 0x1234 = 4660.
      return  ( b2& 0xff)<<8|(b1&0xff);
    }
      
    
}
