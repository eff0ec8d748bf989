/*
 * Drives chapter 1 through its enemy and fire hazards, with tests run in name order so each one
 * starts where the one before left the heroes, the stone and the obstacles. patrol and fireReach
 * sample canvas fields about every 5 ms for a fixed time and fold the samples into extremes.
 * stopsAt turns the fireball reach into a bounds check against whatever stands at a given x. The
 * tests go from the enemy's patrol and touch, through the woodcutter killing it, to the emitter,
 * whose fireballs are then stopped by the guard, chest, platform and cage in turn.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stone, the enemy and the fire, in chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyFireTest {

   @BeforeClass
   public static void startChapter() throws Exception {
      Phone.newGame();
   }

   /** The enemy's smallest and largest x while it walks for a while. */
   static int[] patrol(long millis) throws Exception {
      // Starts inverted so the first sample sets both ends; if the loop never runs, MAX_VALUE and
      // MIN_VALUE come back unchanged.
      int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         int x = Phone.getInt("enemyXs[0]");
         range[0] = Math.min(range[0], x);
         range[1] = Math.max(range[1], x);
         Thread.sleep(5);
      }
      return range;
   }

   /** The smallest x a fireball reaches while the emitter shoots for a while. */
   static int fireReach(long millis) throws Exception {
      int reach = Integer.MAX_VALUE;
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         int[] xs = (int[]) Phone.get("fireXs");
         for (int i = 0; i < xs.length; i++) {
            // Entries holding -16 are skipped, so they never count toward the reach.
            if (xs[i] != -16) {
               reach = Math.min(reach, xs[i]);
            }
         }
         Thread.sleep(5);
      }
      return reach;
   }

   /** Fireballs reach the right edge of what stands at x and go no further. */
   static void stopsAt(int x) throws Exception {
      int reach = fireReach(4000);
      // The reach must lie within 8 pixels right of x: for x = 400, any minimum from 400 to 408
      // passes, and a fireball seen at 399 fails.
      assertTrue(reach >= x && reach <= x + 8);
   }

   @Test
   public void a_theEnemyPatrols() throws Exception {
      int[] range = patrol(3500);
      // Within 3.5 s the patrol must cover at least x 26 through x 54.
      assertTrue(range[0] <= 26);
      assertTrue(range[1] >= 54);
   }

   @Test
   public void b_itsTouchCostsALifeAtMostOnceInTheCooldown() throws Exception {
      Phone.walkTo(60);
      Phone.waitFor("heroLives[0]", 2);
      // Polls until hitCooldown[0] reaches 30, and on every poll before that Ellie must still have
      // exactly 2 lives, even while she keeps touching the enemy.
      while (Phone.getInt("hitCooldown[0]") < 30) {
         assertEquals(2, Phone.getInt("heroLives[0]"));
      }
      // Moves Ellie away from the enemy, so later tests begin with her at 140 and two lives.
      Phone.walkTo(140);
   }

   @Test
   public void c_theWoodcutterCarriesTheStoneAndItTurnsTheEnemy() throws Exception {
      Phone.choose(2);
      Phone.walkTo(196);
      Phone.press(56);
      assertEquals(0, Phone.getInt("carriedStoneIndex"));
      // Lifting raises the stone to y 135, and dropping it with 2 puts it back on the floor at
      // 160.
      assertEquals(135, Phone.getInt("stoneYs[0]"));
      Phone.walkTo(78);
      // While carried, the stone sits 8 pixels left of the woodcutter's x.
      assertEquals(Phone.getInt("heroXs[2]") - 8, Phone.getInt("stoneXs[0]"));
      Phone.press(50);
      assertEquals(-1, Phone.getInt("carriedStoneIndex"));
      assertEquals(160, Phone.getInt("stoneYs[0]"));
      Phone.walkTo(150);
      int stone = Phone.getInt("stoneXs[0]");
      int[] range = patrol(3500);
      // After the drop, the enemy's rightmost x plus 16 must stay left of the stone, so it turns
      // back before reaching it.
      assertTrue(range[1] + 16 < stone);
   }

   @Test
   public void d_theWoodcuttersStrikeKillsTheEnemy() throws Exception {
      int stone = Phone.getInt("stoneXs[0]");
      Phone.walkTo(stone);
      // Strikes up to five times, 400 ms apart, and stops early once enemyStates[0] is 2.
      for (int i = 0; i < 5 && Phone.getInt("enemyStates[0]") != 2; i++) {
         Phone.press(49);
         Thread.sleep(400);
      }
      assertEquals(2, Phone.getInt("enemyStates[0]"));
      int x = Phone.getInt("enemyXs[0]");
      Thread.sleep(500);
      // A dead enemy stays put: its x must be unchanged half a second later.
      assertEquals(x, Phone.getInt("enemyXs[0]"));
   }

   @Test
   public void e_theEmitterShootsAndAFireballCostsALife() throws Exception {
      Phone.choose(0);
      // Ellie stays at x 420 until one life is gone, then goes back to 200 so she takes no part in
      // the later fire checks.
      Phone.put(0, 420, 160);
      Phone.waitFor("heroLives[0]", 1);
      Phone.put(0, 200, 160);
   }

   @Test
   public void f_theScarecrowsGuardStopsIt() throws Exception {
      Phone.choose(1);
      Phone.put(1, 420, 160);
      // A 60 ms hold of -4, the key walkTo uses to walk right, moves him that way before 8 raises
      // the guard; the fire must then stop at his right edge, heroXs plus 7, with his lives still
      // at 3.
      Phone.hold(-4, 60);
      Phone.press(56);
      assertEquals(2, Phone.getInt("heroStates[1]"));
      stopsAt(Phone.getInt("heroXs[1]") + 7);
      assertEquals(3, Phone.getInt("heroLives[1]"));
      Phone.put(1, 200, 160);
   }

   @Test
   public void g_theChestThePlatformTheCageAndTheWallStopIt() throws Exception {
      // Before any change the fire stops at 400; once chestStates is 2 and its animation reaches
      // 48 the stop moves to 352, and a raised platform moves it to 336.
      stopsAt(400);
      Phone.set("chestStates", new int[]{2});
      Phone.waitFor("chestAnim[0]", 48);
      stopsAt(352);
      Phone.set("platformActive", new int[]{1});
      Phone.waitFor("platformOffset[0]", 48);
      stopsAt(336);
      // The three heroes are put at y 96, x 40, 56 and 72, before the cage opens; the 12 s sample
      // must then see a fireball between 12 and 29.
      Phone.put(0, 40, 96);
      Phone.put(1, 56, 96);
      Phone.put(2, 72, 96);
      Phone.set("cageStates", new int[]{2});
      Phone.waitFor("cageStates[0]", 0);
      int reach = fireReach(12000);
      assertTrue(reach < 30 && reach >= 12);
   }
}
