/*
 * Runs the game as a MIDlet: it creates the canvas once, shows it and runs it on its own thread.
 * It also keeps a static instance so that reportError can show an alert from anywhere.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet {
	public static Main instance;
	private GameCanvas canvas;

	public Main() {
		instance = this;
	}

	protected final void startApp() throws MIDletStateChangeException {
		// startApp runs again after a pause, and this return keeps a single canvas and thread.
		if (canvas != null) {
			return;
		}
		try {
			canvas = new GameCanvas();
		} catch (Exception e) {
			e.printStackTrace();
			throw new MIDletStateChangeException(e.toString());
		}
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	// shows the error to the player, then returns to the game
	public static void reportError(Exception e) {
		Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// When the alert is dismissed, the display returns to the game canvas.
		Display.getDisplay(instance).setCurrent(alert, instance.canvas);
	}
}
