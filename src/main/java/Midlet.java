/*
 * Owns the MIDlet lifecycle and the frame loop. startApp builds the game canvas and queues run on
 * the display thread. Each run sleeps out the rest of the frame, asks the canvas to repaint and
 * queues itself again until paused. Static accessors share the state the canvas reads and writes:
 * stage, pending key, frame rate, pause flag and screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {

	/**
	 * Defaults that stay in place until the canvas's first paint overwrites them with its real
	 * size, with the smaller side taken as the width.
	 */
	static int SCREEN_WIDTH = 240;
	static int SCREEN_HEIGHT = 320;
    private int frameRate = 7;
    /**
     * Replaced by 1 when the canvas is built in startApp.
     */
    private int stage = 2;
    private int pendingKey = 0;
    private boolean paused = false;
    private Canvas canvas;
    private long lastFrameTime = -1L;

    public static boolean isSoundPlaying() {
        return SoundManager.isTrackPlaying();
    }

    public Midlet() {
        SoundManager.init(this);
    }

    public void startApp() {
        this.paused = false;
        this.canvas = new GameView(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(this.canvas);
        display.callSerially(this);
    }

    public void pauseApp() {
        this.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        this.paused = true;
    }

    public void run() {
        Display display = Display.getDisplay(this);
        // Sets the frame delay: 142 ms at 7 frames per second, 33 ms at 30.
        int frameDelay = (int)(1000.0D / this.frameRate);
        long now = System.currentTimeMillis();
        if(this.lastFrameTime < 0L) {
            this.lastFrameTime = now;
        }
        // elapsed is the time since the last paint began, clamped to 0 to delay - 1, so the sleep
        // lasts between 1 ms and the full delay.
        long elapsed = now - this.lastFrameTime;
        if(elapsed < 0L) {
            elapsed = 0L;
        }

        if(elapsed > frameDelay) {
            elapsed = frameDelay - 1;
        }

        try {
            Thread.sleep(frameDelay - elapsed);
        } catch (InterruptedException e) {
            ;
        }

        this.canvas.repaint();
        // Stops queuing itself once paused, so pauseApp, destroyApp and quit all end the loop.
        if(!this.paused) {
            display.callSerially(this);
        }

    }

    // Up/right raise the volume, down/left lower it.
    static void updateVolume(Midlet midlet) {
        // pendingKey is the raw code of the last key press and is cleared after each paint, so one
        // press moves the volume one step.
        if(mapKeyToAction(midlet.pendingKey) == 5 || mapKeyToAction(midlet.pendingKey) == 2) {
            SoundManager.volumeUp();
        } else if(mapKeyToAction(midlet.pendingKey) == 4 || mapKeyToAction(midlet.pendingKey) == 3) {
            SoundManager.volumeDown();
        }
    }

    // 1 fire, 2 up, 3 down, 4 left, 5 right, 6 and 7 soft keys; the keypad digits 5, 2, 8, 4, 6 act as fire and arrows.
    protected static int mapKeyToAction(int keyCode) {
        switch(keyCode) {
            case -7:
                return 7;
            case -6:
                return 6;
            case -5:
            case Canvas.KEY_NUM5:
                return 1;
            case -4:
            case Canvas.KEY_NUM6:
                return 5;
            case -3:
            case Canvas.KEY_NUM4:
                return 4;
            case -2:
            case Canvas.KEY_NUM8:
                return 3;
            case -1:
            case Canvas.KEY_NUM2:
                return 2;
            default:
                return 0;
        }
    }

    static int setPendingKey(Midlet midlet, int keyCode) {
        midlet.pendingKey = keyCode;
        return keyCode;
    }

    static int setStage(Midlet midlet, int stage) {
        midlet.stage = stage;
        return stage;
    }

    static int setFrameRate(Midlet midlet, int frameRate) {
        midlet.frameRate = frameRate;
        return frameRate;
    }

    static int getPendingKey(Midlet midlet) {
        return midlet.pendingKey;
    }

    static long setLastFrameTime(Midlet midlet, long time) {
        midlet.lastFrameTime = time;
        return time;
    }

    static boolean isPaused(Midlet midlet) {
        return midlet.paused;
    }

    static void quit(Midlet midlet) {
        midlet.paused = true;
        midlet.notifyDestroyed();
    }

    static int getStage(Midlet midlet) {
        return midlet.stage;
    }

}
