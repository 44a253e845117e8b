import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Kiel in MicroEmulator (headless, in this JVM, through its MIDlet class loader,
 * as the program runs), pauses the game's own thread and steps MainCanvas frame by frame.
 * Game classes are reached by reflection: the test's class loader holds other copies of them.
 */
public class Phone {
    /**
     * Negative, so these codes can never clash with the digit keys '0'..'9' that press also takes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Only one MIDlet runs at a time; start ends this one before launching another.
     */
    private static Phone current;

    /**
     * The MIDlet's own class loader. Every game class must be loaded through it, or the test gets
     * a separate copy whose statics the game never sees.
     */
    public final ClassLoader loader;
    public final Object canvas;

    private Phone(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Starts the MIDlet (ending the one started before) and pauses its game loop at once, on the title screen. */
    public static Phone start() throws Exception {
        // Ending the previous run first means the wait below cannot pick up the old Kiel or its
        // canvas.
        if (current != null) current.stop();
        Headless.main(new String[] { "--quiet", "Kiel" });
        Object canvas = null;
        ClassLoader loader = null;
        // Headless.main may return before the MIDlet and its gameScreen exist, so this polls every
        // 5 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; canvas == null; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("Kiel did not start");
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Compared by name: Kiel.class from the test's loader is another class and would never
            // match.
            if (midlet != null && midlet.getClass().getName().equals("Kiel")) {
                loader = midlet.getClass().getClassLoader();
                // This may still be null while the MIDlet is starting; the loop then keeps
                // polling.
                canvas = getStatic(loader.loadClass("Kiel"), "gameScreen");
            }
        }
        current = new Phone(loader, canvas);
        // Paused at once, so the game thread does not advance frames alongside step().
        current.pause();
        return current;
    }

    /** Ends the game loop as EXIT does (MainCanvas.running = false); the MIDlet then destroys itself. */
    public void stop() throws Exception {
        Class<?> kiel = cls("Kiel");
        // With running false and paused cleared, a paused loop can leave its wait and see that it
        // must end.
        setStatic(cls("MainCanvas"), "running", false);
        set(canvas, "paused", false);
        // Each wait gives up after 100 x 20 ms = 2 s without failing, and stop goes on regardless.
        for (int i = 0; i < 100 && getStatic(kiel, "gameScreen") != null; i++) Thread.sleep(20);
        for (int i = 0; i < 100 && gameThreadAlive(); i++) Thread.sleep(20); // destroyApp nulls gameScreen before notifyDestroyed
        current = null;
    }

    /**
     * Matched by class and method name, so this finds the game thread whichever loader defined
     * MainCanvas.
     */
    private static boolean gameThreadAlive() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) return true;
        }
        return false;
    }

    /** Stops the game thread between frames: sets paused, then waits until the thread yields in MainCanvas.run. */
    public void pause() throws Exception {
        set(canvas, "paused", true);
        // Polls every 2 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !loopYields(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("game loop did not pause");
        }
    }

    // Both yields in MainCanvas.run come after a frame's work: once paused is set and one is seen, the loop does no more.
    private static boolean loopYields() {
        // st[0] is the innermost frame, so this matches only a yield called directly from
        // MainCanvas.run.
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            if (st.length > 1 && st[0].getMethodName().equals("yield")
                    && st[1].getClassName().equals("MainCanvas") && st[1].getMethodName().equals("run")) return true;
        }
        return false;
    }

    /** One frame as MainCanvas.run does it, without the repaint and the 50 ms wait. */
    public void step() throws Exception {
        // The idle countdown runs before input, as in run: at 2 it reaches 0 on the second step,
        // and keyCode is then reset to -1.
        byte idle = (Byte) get(canvas, "idleTimer");
        if (idle > 0) {
            set(canvas, "idleTimer", (byte) --idle);
            if (idle == 0) set(canvas, "keyCode", -1);
        }
        // Input is handled before the state update, and tick is counted last; keep this order in
        // step with MainCanvas.run.
        call(canvas, "handleInput");
        call(canvas, "updateState");
        set(canvas, "tick", (Long) get(canvas, "tick") + 1);
    }

    /**
     * Zero or a negative count steps nothing.
     */
    public void step(int frames) throws Exception {
        for (int i = 0; i < frames; i++) step();
    }

    /** Presses and releases a phone key (real key code: digits '0'..'9', or the constants above), then steps one frame. */
    public void press(int keyCode) throws Exception {
        // Both press and release happen before the single frame, so no key is held across frames.
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        step();
    }

    /** Steps until MainCanvas.screenState is the given state; fails after maxFrames. */
    public void stepTo(int screenState, int maxFrames) throws Exception {
        // The state is checked before each step, so this does nothing if the state is already
        // reached; at most maxFrames frames are stepped.
        for (int i = 0; state() != screenState; i++) {
            if (i == maxFrames) throw new AssertionError("screenState " + state() + ", not " + screenState);
            step();
        }
    }

    /** START from the title: answers NO to sound, then plays stage 0's opening to the player's first turn; returns the BattleGame. */
    public Object newGame() throws Exception {
        // Screen state 1 is the sound question, where SOFT_RIGHT answers NO; 5 is the battle
        // screen.
        stepTo(1, 70);
        press(SOFT_RIGHT);
        press(FIRE);
        stepTo(5, 2000);
        return toPlayerTurn(get(canvas, "game"));
    }

    /** Loads stage n as "SAVE GAME?" NO does after a victory; returns the new stage's BattleGame at the start of its script. */
    public Object load(Object bg, int n) throws Exception {
        set(bg, "stage", n);
        // 23 is the "SAVE GAME?" state; DOWN moves to NO, and FIRE loads the stage set just above.
        call(bg, "setState", 23);
        press(DOWN);
        press(FIRE);
        stepTo(5, 2000);
        return get(canvas, "game");
    }

    /** Presses select through dialogue, choices and screens (OK with no officers chosen) until the player's turn on the map. */
    public Object toPlayerTurn(Object bg) throws Exception {
        // Ends only on the battle screen, with BattleGame in state 0 and the player's turn; it
        // gives up after 6000 iterations.
        for (int i = 0; !(state() == 5 && (Integer) get(bg, "state") == 0 && (Boolean) get(bg, "playerTurn")); i++) {
            if (i == 6000) throw new AssertionError("no player turn, state " + get(bg, "state"));
            paint(); // the dialogue pages on in paint
            // A key goes in only on every third iteration and only on the battle screen, so two
            // plain frames pass between presses. State 9 with menuChoice 0 takes SOFT_RIGHT, which
            // is OK with no officers chosen.
            if (i % 3 != 0 || state() != 5) step();
            else press((Integer) get(bg, "state") == 9 && (Byte) get(bg, "menuChoice") == 0 ? SOFT_RIGHT : FIRE);
        }
        return bg;
    }

    /** Left soft on the battle map opens the system menu; then down to the row and select. */
    public void systemMenu(int row) throws Exception {
        press(SOFT_LEFT);
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
    }

    public int state() throws Exception {
        // screenState is a short field, so it comes back as a Short.
        return (Short) get(canvas, "screenState");
    }

    /** Paints the current frame into a 128x160 off-screen image. */
    public Image paint() throws Exception {
        // An off-screen image lets paint's side effects run, such as paging the dialogue, without
        // a display.
        Image img = Image.createImage(128, 160);
        call(canvas, "paint", img.getGraphics());
        return img;
    }

    public Class<?> cls(String name) throws ClassNotFoundException {
        // Always through the MIDlet's loader, for the reason given at the loader field.
        return loader.loadClass(name);
    }

    public static Object get(Object obj, String name) throws Exception {
        // Primitive fields come back boxed, so callers cast to the field's exact wrapper type.
        return field(obj.getClass(), name).get(obj);
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        // Field.set unboxes and widens only, so a byte field needs a Byte (hence the (byte)
        // casts); an Integer there throws IllegalArgumentException.
        field(obj.getClass(), name).set(obj, value);
    }

    public static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /** Calls a method (any access) by name and argument count; obj may be a Class for static methods. */
    public static Object call(Object obj, String name, Object... args) throws Exception {
        // A Class argument means a static call on that class. An instance method of Class itself
        // cannot be reached this way.
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched on name and argument count only: the first such method, searching from
                // the class up through its superclasses, is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // This reaches private and package-private methods too.
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj instanceof Class ? null : obj, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the game's own exception or AssertionError unwrapped, so
                        // failures read as thrown in the game.
                        if (e.getCause() instanceof Error) throw (Error) e.getCause();
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The nearest declaration wins, so a subclass field hides one of the same name in a
     * superclass.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
