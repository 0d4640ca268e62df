import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the game in MicroEmulator's windowless host, presses keys as its keypad
 * does, waits on the game's own state, and reads or sets the fields that state is kept in.
 */
final class Host {

    interface Condition {
        boolean holds() throws Exception;
    }

    static Midlet start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        return (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    static boolean ended(Midlet midlet) {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses a key and waits for the frame that reads it: the first to start after the key is in. */
    static void press(Midlet midlet, int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        AtomicLong delivered = new AtomicLong(Long.MAX_VALUE);
        Display.getDisplay(midlet).callSerially(() -> delivered.set(System.currentTimeMillis()));
        waitFor("the key " + keyCode + " to be read", 2000,
                () -> (Long) get(midlet, "lastFrameTime") >= delivered.get() && Midlet.getPendingKey(midlet) == 0);
    }

    static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void waitForStage(String what, Midlet midlet, int stage, long timeoutMillis) throws Exception {
        waitFor(what + " (stage " + stage + ")", timeoutMillis, () -> Midlet.getStage(midlet) == stage);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static Object call(Object owner, String name, Class<?> type, Object arg) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(owner, arg);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
