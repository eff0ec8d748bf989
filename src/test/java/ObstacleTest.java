/*
 * Plays chapter 1's obstacles in order, with each test starting where the last left the heroes and
 * the obstacles. inventory renders a hero's four spell slots as one string, with -100 in the slots
 * the assertions show as empty. climbToLedge takes the active hero up the ladder at x 92 to y 96.
 * The tests run from the pickups and the key, through the cage, platform and log across the floor,
 * to casting the key on the chest's lock.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pickups, the key, and the cage, platform, log and chest across the floor, in chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObstacleTest {

   @BeforeClass
   public static void startChapter() throws Exception {
      Phone.newGame();
   }

   static String inventory(int hero) throws Exception {
      int[] slots = ((int[][]) Phone.get("heroSpellInventory"))[hero];
      return slots[0] + " " + slots[1] + " " + slots[2] + " " + slots[3];
   }

   /** The active hero climbs the ladder to the ledge. */
   static void climbToLedge() throws Exception {
      Phone.walkTo(92);
      Phone.hold(50, 1500);
      assertEquals(96, Phone.getInt("heroYs[" + Phone.getInt("activeHero") + "]"));
   }

   @Test
   public void a_pickupsGoToTheirHeroesAndAFullInventoryTakesNothing() throws Exception {
      Phone.walkTo(284);
      // Ellie's slots fill to 0 3 4 5, while pickups 1 and 2 stay at 224 and 240 for the
      // woodcutter.
      assertEquals("0 3 4 5", inventory(0));
      assertEquals(224, Phone.getInt("pickupXs[1]"));
      assertEquals(240, Phone.getInt("pickupXs[2]"));
      Phone.choose(2);
      Phone.walkTo(276);
      assertEquals("2 -100 -100 -100", inventory(2));
      Phone.choose(0);
      climbToLedge();
      Phone.walkTo(40);
      assertEquals(32, Phone.getInt("keyXs[0]"));
      // Ellie's four slots are full, so at x 40 the key stays at 32 and her slots do not change.
      assertEquals("0 3 4 5", inventory(0));
      Phone.walkTo(110);
      Phone.waitFor("heroYs[0]", 160);

      Phone.choose(1);
      climbToLedge();
      Phone.walkTo(40);
      // The scarecrow takes the key as 6 into his first slot, and at 250 a pickup puts 1 into his
      // second.
      assertEquals("6 -100 -100 -100", inventory(1));
      Phone.walkTo(250);
      assertEquals("6 1 -100 -100", inventory(1));
   }

   @Test
   public void b_starSelectsTheNextFilledSlot() throws Exception {
      // Star, 42, moves from slot 0 to 1, then back to 0, because slots 2 and 3 are empty.
      assertEquals(0, Phone.getInt("spellIndex[1]"));
      Phone.press(42);
      assertEquals(1, Phone.getInt("spellIndex[1]"));
      Phone.press(42);
      assertEquals(0, Phone.getInt("spellIndex[1]"));
   }

   @Test
   public void c_cageBarsHurtAndPushAndNineOnTheSwitchOpensIt() throws Exception {
      // The first 9 sets cageStates to 1; the bars then cost a life and push him back below x 313,
      // and a second 9 opens the cage, 0.
      Phone.press(57);
      assertEquals(1, Phone.getInt("cageStates[0]"));
      Phone.hold(-4, 800);
      assertTrue(Phone.getInt("heroLives[1]") < 3);
      assertTrue(Phone.getInt("heroXs[1]") + 7 < 320);
      Phone.press(57);
      Phone.waitFor("cageStates[0]", 0);
   }

   @Test
   public void d_aTouchRaisesThePlatformAndItStopsBlocking() throws Exception {
      Phone.hold(-4, 600);
      // The touch stops him short of 336 but sets the platform going, and once its offset reaches
      // 48 he can walk on to 342.
      assertTrue(Phone.getInt("heroXs[1]") + 7 < 336);
      assertEquals(1, Phone.getInt("platformActive[0]"));
      Phone.waitFor("platformOffset[0]", 48);
      Phone.walkTo(342);
   }

   @Test
   public void e_theLogPushesBackAndTheWoodcuttersStrikeBreaksIt() throws Exception {
      Phone.hold(-4, 600);
      // The log pushes him back below 345; then the woodcutter's 3 at 336 breaks it within 2 s.
      assertTrue(Phone.getInt("heroXs[1]") + 7 < 352);
      assertEquals(0, Phone.getInt("logStates[0]"));
      Phone.choose(2);
      Phone.walkTo(336);
      Phone.press(51);
      Phone.waitFor("logStates[0]", 1, 2000);
   }

   @Test
   public void f_theKeyCastOnTheLockRaisesTheChest() throws Exception {
      Phone.choose(1);
      // Away from the lock, # changes neither the chest nor the slots; at 372 it spends the key,
      // slot 0 becomes -100, and the chest rises to state 1.
      Phone.press(35);
      assertEquals(0, Phone.getInt("chestStates[0]"));
      assertEquals("6 1 -100 -100", inventory(1));
      Phone.walkTo(372);
      Phone.press(35);
      assertEquals("-100 1 -100 -100", inventory(1));
      Phone.waitFor("chestAnim[0]", 48);
      assertEquals(1, Phone.getInt("chestStates[0]"));
   }
}
