/*
 * Exercises each hero's own keys in chapter 1, with tests run in name order so the active hero and
 * the positions carry from one test to the next. Key codes are the phone's digit codes, 48 plus
 * the digit, as the test names say. screenX turns a hero's world x into a screen x from the camera
 * column, 16 pixels a column, plus camX, which lets the switch test check that the camera follows.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The heroes' own keys, in chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {

   @BeforeClass
   public static void startChapter() throws Exception {
      Phone.newGame();
   }

   static int screenX(int hero) throws Exception {
      // For example, x 290 with cameraCol 20 and camX 0 gives 290 - 320 = -30, off the left of the
      // screen.
      return Phone.getInt("heroXs[" + hero + "]") - (Phone.getInt("GameCanvas.cameraCol") << 4) + Phone.getInt("camX");
   }

   @Test
   public void a_fourAndSixWalk() throws Exception {
      Phone.hold(54, 400);
      assertTrue(Phone.getInt("heroXs[0]") > 120);
      int x = Phone.getInt("heroXs[0]");
      Phone.hold(52, 400);
      assertTrue(Phone.getInt("heroXs[0]") < x);
   }

   @Test
   public void b_fiveSwitchesToTheNextLivingHeroAndTheCameraFollows() throws Exception {
      Phone.choose(2);
      Phone.walkTo(290);
      // The woodcutter walks far enough right that Ellie, hero 0, drops off the left of the
      // screen.
      assertTrue(screenX(0) < 0);
      Phone.press(53);
      assertEquals(0, Phone.getInt("activeHero"));
      // Waits 1.5 s for the camera to reach Ellie before her screen x must lie between 16 and 160.
      Thread.sleep(1500);
      assertTrue(screenX(0) > 16 && screenX(0) < 160);
      Phone.press(53);
      assertEquals(1, Phone.getInt("activeHero"));
   }

   @Test
   public void c_ellieJumpsAndTheWoodcutterStrikes() throws Exception {
      Phone.choose(0);
      Phone.press(51);
      long end = System.currentTimeMillis() + 1000;
      int top = 160;
      // Samples her y for a second; y shrinks as she rises, so the smallest value must fall below
      // 130, starting from the floor at 160.
      while (System.currentTimeMillis() < end) {
         top = Math.min(top, Phone.getInt("heroYs[0]"));
      }
      assertTrue(top < 130);
      Phone.waitFor("heroYs[0]", 160);
      Phone.choose(2);
      Phone.press(49);
      assertEquals(3, Phone.getInt("heroStates[2]"));
      assertEquals(1, Phone.getInt("heroFacing[2]"));
   }

   @Test
   public void d_theScarecrowGuardsWithEight() throws Exception {
      Phone.choose(1);
      Phone.press(56);
      Thread.sleep(300);
      assertEquals(2, Phone.getInt("heroStates[1]"));
   }

   @Test
   public void e_twoAndEightClimbTheLadderAndWallsStopTheHeroes() throws Exception {
      Phone.walkTo(92);
      // the first 2 ends the guard
      Phone.press(50);
      assertEquals(0, Phone.getInt("heroStates[1]"));
      // Holding 2 for 1.5 s at x 92 takes him up from 160 to the ledge at y 96.
      Phone.hold(50, 1500);
      assertEquals(96, Phone.getInt("heroYs[1]"));
      // on the ledge, against the room's left wall
      Phone.hold(52, 1500);
      int x = Phone.getInt("heroXs[1]");
      // Against the wall his x stops at 23 or more, 16 plus 7, and a further hold must not move
      // it.
      assertTrue(x >= 16 + 7);
      Phone.hold(52, 300);
      assertEquals(x, Phone.getInt("heroXs[1]"));
      Phone.walkTo(88);
      // Holding 8 from x 88 brings him back down to the floor at 160.
      Phone.hold(56, 1500);
      assertEquals(160, Phone.getInt("heroYs[1]"));
   }

   @Test
   public void f_fiveSkipsADeadHero() throws Exception {
      Phone.choose(0);
      final int[] states = (int[]) Phone.get("heroStates");
      final int[] lives = (int[]) Phone.get("heroLives");
      // The scarecrow is marked dead on the event thread, between frames, so the game loop never
      // sees the state changed without the lives.
      Phone.onEventThread(new Runnable() {
         public void run() {
            states[1] = 7;
            lives[1] = 0;
         }
      });
      // From Ellie, 5 skips the dead hero 1 and goes to 2, then wraps back to 0.
      Phone.press(53);
      assertEquals(2, Phone.getInt("activeHero"));
      Phone.press(53);
      assertEquals(0, Phone.getInt("activeHero"));
   }
}
