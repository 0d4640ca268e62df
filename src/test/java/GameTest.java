/*
 * Drives one game through the emulator's windowless host as a chain of steps: start and title,
 * spin, two shots, volume, quit. The steps share the static midlet and view, so JUnit must run
 * them in name order. Each step presses keys through Host, then polls the game's stage or private
 * fields until the expected state appears or a timeout fails the test. The last step starts two
 * fresh games: pausing one ends it, while one paused behind a call screen resumes at the title.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Plays one game in the host, a job a step, in order; the last step starts two more games to pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Set by the first step and reused by the later ones; NAME_ASCENDING keeps step1 to step6 in
     * sequence only while the step numbers stay single digit.
     */
    private static Midlet midlet;
    private static GameView view;

    @Test
    public void step1Start() throws Exception {
        midlet = Host.start();
        view = (GameView) Host.get(midlet, "canvas");
        assertEquals(1, Midlet.getStage(midlet));
        // Held here because the view clears titleImage once the next pictures have loaded, as the
        // later null check shows.
        SpriteImage title = (SpriteImage) Host.get(view, "titleImage");
        SpriteImage roadeo = (SpriteImage) Host.get(view, "roadeoImage");

        Host.waitForStage("the title", midlet, 2, 5000);
        long titleShown = System.currentTimeMillis();
        assertNotNull(title.image);
        assertNotNull(roadeo.image);
        // The loader field goes null once its queue is done, and by then the stage-2 pictures such
        // as the gun are in.
        Host.waitFor("the next pictures to load", 5000, () -> Host.get(view, "loader") == null);
        assertEquals(2, Midlet.getStage(midlet));
        assertNull(Host.get(view, "titleImage"));
        assertTrue(Midlet.isSoundPlaying());
        assertNotNull(((SpriteImage) Host.get(view, "pressToLoadImage")).image);
        assertNotNull(((SpriteImage) Host.get(view, "gunImage")).image);

        Host.waitForStage("the cylinder after the intro", midlet, 3, 15000);
        // The intro holds stage 2 for at least nine seconds from the moment the title appeared.
        assertTrue(System.currentTimeMillis() - titleShown >= 9000);
        // Key 48 at the cylinder changes neither the stage nor spinning.
        Host.press(midlet, 48);
        assertEquals(3, Midlet.getStage(midlet));
        assertEquals(false, Host.get(view, "spinning"));
    }

    @Test
    public void step2Spin() throws Exception {
        long pressed = System.currentTimeMillis();
        Host.press(midlet, 53);
        // While spinning the game runs at 30 frames a second; reaching the gun drops it to 7.
        assertEquals(true, Host.get(view, "spinning"));
        assertEquals(30, Host.get(midlet, "frameRate"));
        assertTrue(Midlet.isSoundPlaying());
        Host.waitForStage("the gun", midlet, 4, 5000);
        // The spin lasts at least 1700 ms before the gun stage comes up.
        assertTrue(System.currentTimeMillis() - pressed >= 1700);
        assertEquals(7, Host.get(midlet, "frameRate"));
    }

    @Test
    public void step3Shoot() throws Exception {
        // A survival passes through stage 8 back to 3. A loss passes through pang 6 and dead 7
        // back to 3, so its waits are longer.
        shoot(true);
        Host.waitForStage("the survived screen", midlet, 8, 5000);
        Host.waitForStage("the next round", midlet, 3, 10000);

        // At the cylinder, -5 starts the next spin, which ends at the gun.
        Host.press(midlet, -5);
        Host.waitForStage("the gun", midlet, 4, 5000);
        shoot(false);
        Host.waitForStage("the pang frames", midlet, 6, 5000);
        Host.waitForStage("the dead screen", midlet, 7, 8000);
        Host.waitForStage("the next round", midlet, 3, 15000);
    }

    /** Fires on the gun with the round's outcome set as given. */
    private static void shoot(boolean survive) throws Exception {
        // Setting survived before the press fixes the outcome of this shot.
        Host.set(view, "survived", survive);
        Host.press(midlet, -5);
        assertEquals(true, Host.get(view, "shotFired"));
    }

    @Test
    public void step4Volume() throws Exception {
        // Each up key adds 10 and each down key takes 10: from 50 the four ups give 60, 70, 80,
        // 90.
        int[] up = {-1, -4, 50, 54};
        int[] down = {-2, -3, 56, 52};
        Host.set(SoundManager.class, "volume", 50);
        for (int i = 0; i < up.length; i++) {
            Host.press(midlet, up[i]);
            assertEquals(60 + 10 * i, Host.get(SoundManager.class, "volume"));
        }
        // These presses show the cap: 90 goes to 100 and the second press leaves it at 100. The
        // downs then give 90, 80, 70, 60.
        Host.press(midlet, -1);
        Host.press(midlet, -1);
        assertEquals(100, Host.get(SoundManager.class, "volume"));
        for (int i = 0; i < down.length; i++) {
            Host.press(midlet, down[i]);
            assertEquals(90 - 10 * i, Host.get(SoundManager.class, "volume"));
        }
        // At zero a down press keeps zero, and none of the volume keys moves the game off stage 3.
        Host.set(SoundManager.class, "volume", 0);
        Host.press(midlet, -2);
        assertEquals(0, Host.get(SoundManager.class, "volume"));
        assertEquals(3, Midlet.getStage(midlet));
    }

    @Test
    public void step5Quit() throws Exception {
        // Key 49 ends the game.
        Host.press(midlet, 49);
        assertGameEnded(midlet);
    }

    @Test
    public void step6Pause() throws Exception {
        Midlet paused = Host.start();
        // Waiting for a drawn frame makes sure the game loop is running before it is paused.
        Host.waitFor("the first frame", 2000, () -> (Long) Host.get(paused, "lastFrameTime") > 0);
        MIDletBridge.getMIDletAccess(paused).pauseApp();
        assertGameEnded(paused);

        // A call screen hides the game and pauses it, so no frame ends it; resuming starts it again.
        Midlet resumed = Host.start();
        MIDletAccess access = MIDletBridge.getMIDletAccess(resumed);
        Display display = Display.getDisplay(resumed);
        Host.waitFor("the first frame", 2000, () -> (Long) Host.get(resumed, "lastFrameTime") > 0);
        display.setCurrent(new Form("Call"));
        Host.waitFor("the call screen", 2000, () -> display.getCurrent() instanceof Form);
        access.pauseApp();
        AtomicBoolean stopped = new AtomicBoolean();
        // The flag is set only once the display has run this queued call, which the test takes as
        // the frames having stopped.
        display.callSerially(() -> stopped.set(true));
        Host.waitFor("the frames to stop", 2000, stopped::get);
        access.startApp();
        // Resuming brings the game back to the title stage instead of ending it.
        Host.waitForStage("the title after the resume", resumed, 2, 5000);
        assertFalse(Host.ended(resumed));
    }

    /** The MIDlet is destroyed, and paused is set, which stops run from rescheduling the frames. */
    private static void assertGameEnded(Midlet ended) throws Exception {
        Host.waitFor("the MIDlet to end", 2000, () -> Host.ended(ended));
        assertTrue(Midlet.isPaused(ended));
    }
}
