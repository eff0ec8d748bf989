/*
 * Walks the menu and its settings, help and about screens in the running MIDlet, with tests run in
 * name order from the menu that toMenu leaves. select moves the cursor down with -2 until the
 * wanted item is under it, then fires with -5; ExitTest and RestartTest use it too. Each screen
 * test goes back to the menu with the right soft key, -7, and waits for screenState 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash, the menu and its screens, in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void startPhone() throws Exception {
      // each of the three logos would stay 3 s; toMenu allows 2 s a press
      Phone.toMenu();
   }

   static void select(int item) throws Exception {
      while (Phone.getInt("AppState.selectedMenuItem") != item) {
         Phone.press(-2);
      }
      Phone.press(-5);
   }

   @Test
   public void a_menuCursorMovesAndWraps() throws Exception {
      // The menu opens on item 1. Up, -1, wraps it to 5, and 8 wraps it back to 1. Down, -2, gives
      // 2, and 2 acts as up.
      assertEquals(1, Phone.getInt("AppState.selectedMenuItem"));
      Phone.press(-1);
      assertEquals(5, Phone.getInt("AppState.selectedMenuItem"));
      Phone.press(56);
      assertEquals(1, Phone.getInt("AppState.selectedMenuItem"));
      Phone.press(-2);
      assertEquals(2, Phone.getInt("AppState.selectedMenuItem"));
      Phone.press(50);
      assertEquals(1, Phone.getInt("AppState.selectedMenuItem"));
   }

   @Test
   public void b_settingsToggleAndAreSaved() throws Exception {
      select(2);
      Phone.waitFor("AppState.screenState", 2);
      Phone.press(-5);
      // Fire on the first settings line turns sound off, down and then 5 turns vibration off, and
      // up and fire turn sound back on.
      assertFalse(SoundPlayer.isEnabled());
      Phone.press(-2);
      Phone.press(53);
      assertFalse(GameCanvas.vibraEnabled);
      Phone.press(-1);
      Phone.press(-5);
      assertTrue(SoundPlayer.isEnabled());
      Phone.press(-7);
      Phone.waitFor("AppState.screenState", 1);

      // Both flags are set opposite to what was saved, so only the new GameCanvas loading the
      // settings store can bring back sound on and vibration off.
      SoundPlayer.setEnabled(false);
      GameCanvas.vibraEnabled = true;
      Phone.onEventThread(new Runnable() {
         public void run() {
            new GameCanvas(Phone.midlet);
            // Points the app back at the canvas the tests drive, so later field reads and key
            // presses still reach that screen.
            AppState.gameScreen = Phone.canvas;
         }
      });
      assertTrue(SoundPlayer.isEnabled());
      assertFalse(GameCanvas.vibraEnabled);
      Phone.settle();
   }

   @Test
   public void c_helpPagesStopAtItsEnds() throws Exception {
      select(3);
      Phone.waitFor("AppState.screenState", 3);
      // Up on the first page stays at 0 and down on the last stays at 1, so help has two pages.
      Phone.press(-1);
      assertEquals(0, Phone.getInt("AppState.pageIndex"));
      Phone.press(-2);
      assertEquals(1, Phone.getInt("AppState.pageIndex"));
      Phone.press(-2);
      assertEquals(1, Phone.getInt("AppState.pageIndex"));
      Phone.press(50);
      assertEquals(0, Phone.getInt("AppState.pageIndex"));
      Phone.press(-7);
      Phone.waitFor("AppState.screenState", 1);
   }

   @Test
   public void d_aboutOpensAndReturns() throws Exception {
      select(4);
      Phone.waitFor("AppState.screenState", 4);
      Phone.press(-7);
      Phone.waitFor("AppState.screenState", 1);
   }
}
