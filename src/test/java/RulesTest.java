/*
 * Checks single rules of the game outside a running game: the resource loader's pacing and limits,
 * and how an outcome is chosen and which pictures it queues. It also checks how long a track
 * plays, the key table and the cylinder's sizes. A host is started once so images and canvases can
 * be built, then paused so its own game ends. The ended MIDlet still serves as the owner of new
 * GameView objects. Private fields and methods are read, set and called through Host's reflection
 * helpers.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on, each through the code that holds it. */
public class RulesTest {

    private static Midlet midlet;

    /** The host makes the device that images and canvases need; its game is ended at once. */
    @BeforeClass
    public static void startHost() throws Exception {
        midlet = Host.start();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Host.waitFor("the game to end", 2000, () -> Host.ended(midlet));
    }

    @Test
    public void loaderLoadsOneImageEverySecondCallAndGivesOneExtraPassWhenAsked() {
        SpriteImage first = new SpriteImage();
        SpriteImage second = new SpriteImage();
        // The true argument asks for one extra pass: isLoading reports true once more after the
        // last image, then turns false.
        ResourceLoader loader = new ResourceLoader(true);
        loader.add(first, "/main.png");
        loader.add(second, "/roadeo.png");
        // Odd calls load nothing and even calls load the next image, so two images need four
        // calls.
        loader.loadNext();
        assertNull(first.image);
        loader.loadNext();
        assertNotNull(first.image);
        assertNull(second.image);
        loader.loadNext();
        loader.loadNext();
        assertNotNull(second.image);
        assertTrue(loader.isLoading());
        assertFalse(loader.isLoading());

        // Without the extra pass, two calls load the one image and isLoading is already false.
        ResourceLoader noExtraPass = new ResourceLoader(false);
        noExtraPass.add(new SpriteImage(), "/gun.png");
        noExtraPass.loadNext();
        noExtraPass.loadNext();
        assertFalse(noExtraPass.isLoading());
    }

    @Test
    public void loaderMovesOnPastAPictureThatFailsAndRefusesATwentyFirst() {
        SpriteImage missing = new SpriteImage();
        SpriteImage next = new SpriteImage();
        ResourceLoader loader = new ResourceLoader(false);
        loader.add(missing, "/missing.png");
        loader.add(next, "/gun.png");
        // The missing picture still uses up its two calls, so calls three and four load the next
        // one.
        for (int i = 0; i < 4; i++) {
            loader.loadNext();
        }
        assertNull(missing.image);
        assertNotNull(next.image);
        assertFalse(loader.isLoading());

        // Two entries are already in, so adding for i from 2 to 19 fills the loader to twenty. The
        // twenty-first throws, with the refused path at the end of its message.
        for (int i = 2; i < 20; i++) {
            loader.add(new SpriteImage(), "/gun.png");
        }
        try {
            loader.add(new SpriteImage(), "/dead.png");
            fail("a 21st entry was taken");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().endsWith("/dead.png"));
        }
    }

    @Test
    public void aSixthSurvivalIsALossAndEachChangedOutcomeQueuesItsPictures() throws Exception {
        GameView view = new GameView(midlet);
        // A streak of five with a survival set forces the sixth to be a loss. Survived turns
        // false, the streak resets to 0, and the pang and dead pictures are queued in that order.
        Host.set(view, "survived", true);
        Host.set(view, "survivalStreak", 5);
        // Clearing the loader first means any loader seen after the call was made by that call.
        Host.set(view, "loader", null);
        Host.call(view, "decideOutcome", boolean.class, true);
        assertEquals(false, Host.get(view, "survived"));
        assertEquals(0, Host.get(view, "survivalStreak"));
        assertQueued(view, "/pang1.png", "/pang2.png", "/dead.png");

        // Further losses change nothing and queue nothing; the first survival queues its picture.
        do {
            Host.set(view, "loader", null);
            Host.call(view, "decideOutcome", boolean.class, true);
        } while (!(Boolean) Host.get(view, "survived") && Host.get(view, "loader") == null);
        assertEquals(true, Host.get(view, "survived"));
        assertEquals(1, Host.get(view, "survivalStreak"));
        assertQueued(view, "/survived.png");
    }

    private static void assertQueued(GameView view, String... paths) throws Exception {
        ResourceLoader loader = (ResourceLoader) Host.get(view, "loader");
        // count is the number of live entries; paths may hold more slots, so only the first count
        // are compared.
        assertEquals(paths.length, loader.count);
        assertEquals(Arrays.asList(paths), Arrays.asList((String[]) Host.get(loader, "paths")).subList(0, loader.count));
    }

    @Test
    public void aTrackPlaysForItsKnownLengthAndAnOutOfRangeOneStartsNone() throws Exception {
        long started = System.currentTimeMillis();
        // Track 6 must be playing right after the call and stop within three seconds, after at
        // least 1728 ms.
        SoundManager.playTrack(6);
        assertTrue(SoundManager.isTrackPlaying());
        Host.waitFor("the spin track to end", 3000, () -> !SoundManager.isTrackPlaying());
        assertTrue(System.currentTimeMillis() - started >= 1728);

        // 7 and -1 both lie outside the track range, so neither starts a track.
        SoundManager.playTrack(7);
        assertFalse(SoundManager.isTrackPlaying());
        SoundManager.playTrack(-1);
        assertFalse(SoundManager.isTrackPlaying());
    }

    @Test
    public void keysMapToActions() {
        // Pairs of key code and action: a soft key and a number key share each action, and keys
        // outside the table map to 0.
        int[][] keyAndAction = {
            {-5, 1}, {53, 1}, {-1, 2}, {50, 2}, {-2, 3}, {56, 3}, {-3, 4}, {52, 4}, {-4, 5}, {54, 5},
            {-6, 6}, {-7, 7}, {0, 0}, {49, 0}, {55, 0},
        };
        for (int i = 0; i < keyAndAction.length; i++) {
            assertEquals("key " + keyAndAction[i][0], keyAndAction[i][1], Midlet.mapKeyToAction(keyAndAction[i][0]));
        }
    }

    @Test
    public void theCylinderScalesToA176WideScreen() throws Exception {
        // The screen size is set before the view is built because the constructor derives the
        // cylinder measures from it; at 176 wide the radius is 73.
        Midlet.SCREEN_WIDTH = 176;
        Midlet.SCREEN_HEIGHT = 220;
        GameView view = new GameView(midlet);
        String[] names = {"cylinderRadius", "orbitRadius", "chamberRadius", "innerRadius", "outlineWidth", "ringWidth"};
        int[] sizes = {73, 44, 17, 2, 2, 3};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], sizes[i], Host.get(view, names[i]));
        }
    }
}
