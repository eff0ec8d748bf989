/*
 * Drives the game through Phone, with tests run in name order so each one inherits the heroes,
 * lives, slots and timers the previous test left. startChapter sets the chapter up once by walking
 * each hero to its start. cast selects a slot with * (key 42) and fires it with # (key 35).
 * slotsHolding and walkStep read results back from game fields, and the tests assert on fields
 * such as heroLives, heroStates and enemy and fire positions.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The spells cast with #, and the hazard, in chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpellTest {

   @BeforeClass
   public static void startChapter() throws Exception {
      Phone.newGame();
      Phone.walkTo(284);
      Phone.choose(2);
      Phone.walkTo(276);
      Phone.choose(1);
      Phone.walkTo(250);
      Phone.choose(0);
   }

   /** Selects the slot holding a spell kind, with *, and casts it with #. */
   static void cast(int kind) throws Exception {
      int hero = Phone.getInt("activeHero");
      int[] slots = ((int[][]) Phone.get("heroSpellInventory"))[hero];
      // At most four presses of 42 are tried, so if the hero holds no spell of that kind, # casts
      // whatever slot ends up selected.
      for (int i = 0; i < 4 && slots[Phone.getInt("spellIndex[" + hero + "]")] != kind; i++) {
         Phone.press(42);
      }
      Phone.press(35);
   }

   static int slotsHolding(int hero, int kind) throws Exception {
      int[] slots = ((int[][]) Phone.get("heroSpellInventory"))[hero];
      int n = 0;
      for (int i = 0; i < slots.length; i++) {
         n += slots[i] == kind ? 1 : 0;
      }
      return n;
   }

   /** The largest step the active hero makes in one frame while walking right. */
   static int walkStep() throws Exception {
      String name = "heroXs[" + Phone.getInt("activeHero") + "]";
      org.microemu.DisplayAccess access = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
      int last = Phone.getInt(name), step = 0;
      // Key -4 is pressed and released through the display access rather than with Phone.hold, so
      // x can be polled while the hero moves; the largest difference between two successive reads
      // is returned.
      access.keyPressed(-4);
      long end = System.currentTimeMillis() + 500;
      while (System.currentTimeMillis() < end) {
         int x = Phone.getInt(name);
         step = Math.max(step, x - last);
         last = x;
      }
      access.keyReleased(-4);
      Thread.sleep(100);
      return step;
   }

   @Test
   public void a_threeGivesALifeOnlyBelowThree() throws Exception {
      // At three lives, casting 3 leaves lives at 3 and the slot still filled; once the 400 ms
      // walk drops lives to 2, the same cast restores 3 and empties the slot.
      cast(3);
      assertEquals(3, Phone.getInt("heroLives[0]"));
      assertEquals(1, slotsHolding(0, 3));
      Phone.hold(-4, 400);
      assertEquals(2, Phone.getInt("heroLives[0]"));
      cast(3);
      assertEquals(3, Phone.getInt("heroLives[0]"));
      assertEquals(0, slotsHolding(0, 3));
   }

   @Test
   public void b_fourMakesTheHeroesUnhurtForAWhile() throws Exception {
      Thread.sleep(1600);
      cast(4);
      Phone.hold(-4, 1500);
      assertEquals(3, Phone.getInt("heroLives[0]"));
      // The same 400 ms walk costs a life again only after spellTimerA reaches -100.
      Phone.waitFor("spellTimerA", -100);
      Phone.hold(-4, 400);
      assertEquals(2, Phone.getInt("heroLives[0]"));
   }

   @Test
   public void c_oneRevivesADeadHeroLyingByTheScarecrow() throws Exception {
      // With one life left, hero 0 reaches state 7 after the walk; hero 1 then casts 1 at 296,
      // which returns hero 0 to state 0 with three lives.
      Phone.set("heroLives", new int[]{1, 3, 3});
      Thread.sleep(1600);
      Phone.hold(-4, 400);
      Phone.waitFor("heroStates[0]", 7);
      Phone.choose(1);
      Phone.walkTo(296);
      cast(1);
      assertEquals(0, Phone.getInt("heroStates[0]"));
      assertEquals(3, Phone.getInt("heroLives[0]"));
   }

   @Test
   public void d_twoSpeedsTheWoodcutter() throws Exception {
      Phone.choose(2);
      Phone.put(2, 150, 160);
      // Both measurements start at 150,160, so the change from 6 to 8 comes only from spell 2.
      assertEquals(6, walkStep());
      Phone.put(2, 150, 160);
      cast(2);
      assertEquals(8, walkStep());
   }

   @Test
   public void e_fiveFreezesEnemiesAndFire() throws Exception {
      Phone.choose(0);
      cast(5);
      Thread.sleep(1200);
      // For two seconds after the cast, enemy 0's x must not change and fire 0 must stay at -16.
      int x = Phone.getInt("enemyXs[0]");
      long end = System.currentTimeMillis() + 2000;
      while (System.currentTimeMillis() < end) {
         assertEquals(x, Phone.getInt("enemyXs[0]"));
         assertEquals(-16, Phone.getInt("fireXs[0]"));
      }
   }

   @Test
   public void f_aHeroOnTheHazardSinksAndDiesButEllieCrossesItWithZero() throws Exception {
      // Hero 0 casts 0 and then crosses from 440 to 472 and back, staying alive at y 160; hero 1
      // casts nothing and dies walking from 440 to 456.
      Phone.put(0, 440, 160);
      cast(0);
      Phone.walkTo(472);
      Phone.walkTo(440);
      assertFalse(((boolean[]) Phone.get("heroDead"))[0]);
      assertEquals(160, Phone.getInt("heroYs[0]"));
      Phone.choose(1);
      Phone.put(1, 440, 160);
      Phone.walkTo(456);
      assertTrue(((boolean[]) Phone.get("heroDead"))[1]);
      Phone.waitFor("heroStates[1]", 7);
      Phone.waitFor("spellTimerD", -100);
   }
}
