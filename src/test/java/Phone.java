import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, presses keys on its canvas and waits for the
 * state a test expects. Each test class runs in a JVM of its own, so the game's static state is
 * fresh there.
 */
public final class Phone {

   public static Midlet midlet;
   public static GameCanvas canvas;

   public static void start() throws Exception {
      start("memory");
   }

   /** Starts the MIDlet with its record stores kept in memory, or in files that outlive it. */
   public static void start(String rms) throws Exception {
      // The system class loader makes the MIDlet's classes the ones read here by reflection.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "Midlet"});
      long end = System.currentTimeMillis() + 20000;
      // This waits up to 20 s for a Midlet other than the previous one, so a second start in one
      // JVM is not mistaken for the first.
      while ((!(MIDletBridge.getCurrentMIDlet() instanceof Midlet) || MIDletBridge.getCurrentMIDlet() == midlet)
            && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.gameScreen;
   }

   /** Starts the MIDlet and skips the splash's three logos into the menu with the left soft key. */
   public static void toMenu() throws Exception {
      toMenu("memory");
   }

   public static void toMenu(String rms) throws Exception {
      start(rms);
      // Each left soft key press moves the splash to the next logo: subState 2, then 1. The third
      // press opens the menu.
      int[] next = {2, 1};
      for (int i = 0; i < next.length; i++) {
         press(-6);
         waitFor("AppState.subState", next[i], 2000);
      }
      press(-6);
      waitFor("AppState.screenState", 1, 2000);
      settle();
   }

   /** Waits until the screen shown last has drawn the frames that keep keys blocked. */
   public static void settle() throws Exception {
      long end = System.currentTimeMillis() + 15000;
      // Keys are ignored while loading is set. This waits up to 15 s, then 100 ms more.
      while (((Boolean) get("GameCanvas.loading")).booleanValue() && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      Thread.sleep(100);
   }

   public static void press(int key) throws Exception {
      DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      access.keyPressed(key);
      access.keyReleased(key);
      // lets the game loop draw a few frames, as a player's thumb would
      Thread.sleep(150);
   }

   /** Holds a key for the given time. */
   public static void hold(int key, long millis) throws Exception {
      DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      access.keyPressed(key);
      Thread.sleep(millis);
      access.keyReleased(key);
      Thread.sleep(100);
   }

   /** The active hero walks until his x passes the given one. */
   public static void walkTo(int x) throws Exception {
      int hero = getInt("activeHero");
      int[] xs = (int[]) get("heroXs");
      boolean right = xs[hero] < x;
      DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
      // -4 walks right and -3 walks left. The key stays down while the live position array is
      // polled.
      access.keyPressed(right ? -4 : -3);
      long end = System.currentTimeMillis() + 15000;
      // The array is read once, so this relies on the game moving heroes within that same array.
      // The hero stops just past x, or after 15 s.
      while ((right ? xs[hero] < x : xs[hero] > x) && System.currentTimeMillis() < end) {
         Thread.sleep(2);
      }
      access.keyReleased(right ? -4 : -3);
      Thread.sleep(100);
   }

   /** Chooses "Новая игра" and fires through legends 0 and 1 into chapter 1. */
   public static void newGame() throws Exception {
      toMenu();
      intoChapterOne();
   }

   /** From the menu, with "Новая игра" selected: legend 0, legend 1, then chapter 1. */
   public static void intoChapterOne() throws Exception {
      press(-5);
      waitFor("AppState.legendIndex", 0);
      settle();
      press(-5);
      waitFor("AppState.legendIndex", 1);
      settle();
      press(-5);
      waitFor("screenState", 1);
      settle();
   }

   /** A value of a static field, "Class.field", or of the canvas' own field, "field". */
   public static Object get(String name) throws Exception {
      int dot = name.indexOf('.');
      // Without a dot, the field is the canvas' own. With a dot, it is a static field of the named
      // class.
      Class owner = dot < 0 ? GameCanvas.class : Class.forName(name.substring(0, dot));
      Field f = owner.getDeclaredField(name.substring(dot + 1));
      f.setAccessible(true);
      return f.get(dot < 0 ? canvas : null);
   }

   /** An int field, or an entry of an int array, "heroXs[2]". */
   public static int getInt(String name) throws Exception {
      int at = name.indexOf('[');
      if (at > 0) {
         // The index is the text between the brackets. For "heroXs[2]" it is 2.
         return ((int[]) get(name.substring(0, at)))[Integer.parseInt(name.substring(at + 1, name.length() - 1))];
      }
      return ((Integer) get(name)).intValue();
   }

   /** Puts a hero at a place, between two frames. */
   public static void put(final int hero, final int x, final int y) throws Exception {
      final int[] xs = (int[]) get("heroXs");
      final int[] ys = (int[]) get("heroYs");
      // Both coordinates change between frames, so no frame draws a hero with one of them moved.
      onEventThread(new Runnable() {
         public void run() {
            xs[hero] = x;
            ys[hero] = y;
         }
      });
   }

   /** Presses 5 until the given hero is the active one. */
   public static void choose(int hero) throws Exception {
      // Three presses cycle through all three heroes, so a dead hero can never be chosen and this
      // fails.
      for (int i = 0; i < 3 && getInt("activeHero") != hero; i++) {
         press(53);
      }
      if (getInt("activeHero") != hero) {
         throw new AssertionError("hero " + hero + " cannot be chosen");
      }
   }

   public static void set(String name, Object value) throws Exception {
      int dot = name.indexOf('.');
      Class owner = dot < 0 ? GameCanvas.class : Class.forName(name.substring(0, dot));
      Field f = owner.getDeclaredField(name.substring(dot + 1));
      f.setAccessible(true);
      f.set(dot < 0 ? canvas : null, value);
   }

   /** Waits up to 15 s for an int field to hold a value; fails the test otherwise. */
   public static void waitFor(String name, int value) throws Exception {
      waitFor(name, value, 15000);
   }

   public static void waitFor(String name, int value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (getInt(name) != value) {
         if (System.currentTimeMillis() > end) {
            // The value is read once more for the message, so it can differ from the last poll.
            throw new AssertionError(name + " is " + getInt(name) + ", not " + value);
         }
         Thread.sleep(20);
      }
   }

   /** Runs code on the event thread, between two frames of the game loop. */
   public static void onEventThread(final Runnable r) throws Exception {
      final Object done = new Object();
      final boolean[] ran = {false};
      // The flag covers the case where the runnable finishes before this thread waits.
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            r.run();
            synchronized (done) {
               ran[0] = true;
               done.notifyAll();
            }
         }
      });
      synchronized (done) {
         if (!ran[0]) {
            // This waits at most 5 s, and it returns without error even if the code has not run.
            done.wait(5000);
         }
      }
   }
}
