import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chapters, the legends between the parts and the endings, on the shipped levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {

   /**
    * Tests run in name order and each continues from the state the previous one leaves, so this
    * only reaches the menu and test a starts the game.
    */
   @BeforeClass
   public static void startPhone() throws Exception {
      Phone.toMenu();
   }

   static int[] ints(String name) throws Exception {
      return (int[]) Phone.get(name);
   }

   static int savedLevel() throws Exception {
      // The save store's first record begins with the level reached.
      return ExitTest.record("GAME_SAVE_STORE_NAME").readInt();
   }

   /** Puts the three heroes on the exit, as a chapter played to its end leaves them. */
   static void finishChapter() throws Exception {
      // These three places stand on chapter 1's exit, so the chapter ends on the next frame.
      Phone.put(0, 408, 160);
      Phone.put(1, 424, 160);
      Phone.put(2, 440, 160);
   }

   @Test
   public void a_newGameShowsTwoLegendsThenChapterOne() throws Exception {
      Phone.intoChapterOne();
      assertEquals(0, Phone.getInt("level"));
   }

   @Test
   public void b_chapterOneIsPlayedToItsExitWithKeys() throws Exception {
      // Ellie: her pickups, the cage's switch, the platform
      Phone.walkTo(296);
      Phone.press(57);
      Phone.waitFor("cageStates[0]", 0);
      Phone.walkTo(340);
      Phone.waitFor("platformOffset[0]", 48);
      // the woodcutter breaks the log
      Phone.press(53);
      Phone.press(53);
      Phone.walkTo(336);
      Phone.press(51);
      Phone.waitFor("logStates[0]", 1, 2000);
      // the scarecrow climbs to the key and casts it on the lock
      Phone.press(53);
      Phone.press(53);
      Phone.walkTo(92);
      Phone.hold(-1, 1500);
      // 96 is the ledge's y, so the scarecrow has climbed.
      assertEquals(96, ints("heroYs")[1]);
      Phone.walkTo(50);
      Phone.walkTo(370);
      Phone.press(35);
      Phone.waitFor("chestAnim[0]", 48);
      // all three to the exit
      Phone.walkTo(410);
      Phone.press(53);
      Phone.walkTo(420);
      Phone.press(53);
      Phone.walkTo(416);
      assertTrue(((Boolean) Phone.get("chapterDone")).booleanValue());
      Phone.waitFor("level", 1);
      // the next chapter loads once the save is written
      Phone.waitFor("heroXs[0]", 120);
      // The save must already hold level 1 when the next chapter's heroes are placed.
      assertEquals(1, savedLevel());
      assertEquals(1, Phone.getInt("screenState"));
      Phone.settle();
   }

   @Test
   public void c_rightSoftKeyReturnsToTheMenuAndContinueResumes() throws Exception {
      Phone.walkTo(200);
      int x = ints("heroXs")[0];
      // -7 is the right soft key.
      Phone.press(-7);
      Phone.waitFor("AppState.screenState", 1);
      assertEquals(0, Phone.getInt("screenState"));
      assertEquals(0, Phone.getInt("AppState.firstMenuItem"));
      Phone.settle();
      Phone.press(-5);
      Phone.waitFor("screenState", 1);
      assertEquals(1, Phone.getInt("level"));
      // The hero's x is unchanged, so "Продолжить" resumes the chapter rather than reloading it.
      assertEquals(x, ints("heroXs")[0]);
      Phone.settle();
   }

   @Test
   public void d_whenAllHeroesDieTheMenuOffersContinue() throws Exception {
      // the menu as a first start leaves it; the game over must offer "Продолжить" itself
      Phone.set("AppState.firstMenuItem", new Integer(1));
      Phone.set("AppState.selectedMenuItem", new Integer(1));
      // on the hazard cell, past the exit
      Phone.put(0, 456, 160);
      Phone.put(1, 456, 160);
      Phone.put(2, 456, 160);
      Phone.waitFor("screenState", 0);
      assertEquals(1, Phone.getInt("AppState.screenState"));
      // A first item of 0 puts "Продолжить" on the menu, and the cursor is moved to it.
      assertEquals(0, Phone.getInt("AppState.firstMenuItem"));
      assertEquals(0, Phone.getInt("AppState.selectedMenuItem"));
      Phone.settle();
      Phone.press(-5);
      Phone.waitFor("screenState", 1);
      assertEquals(1, Phone.getInt("level"));
      // Continuing after a game over restores full lives.
      assertEquals(3, ints("heroLives")[0]);
      Phone.settle();
   }

   /** Ends the chapter before the given one; the legend that follows it shows. */
   static void finishPartBefore(int level, int legend) throws Exception {
      // Setting the level one lower means finishing that chapter leads to the given level, and the
      // save must hold it.
      Phone.set("level", new Integer(level - 1));
      finishChapter();
      Phone.waitFor("screenState", 0);
      // State 6 is the screen the legend shows on.
      assertEquals(6, Phone.getInt("AppState.screenState"));
      assertEquals(legend, Phone.getInt("AppState.legendIndex"));
      assertEquals(level, savedLevel());
      Phone.settle();
   }

   static void fireIntoChapter(int level) throws Exception {
      Phone.press(-5);
      Phone.waitFor("screenState", 1);
      assertEquals(level, Phone.getInt("level"));
      Phone.settle();
   }

   @Test
   public void e_theEndOfEachPartShowsItsLegends() throws Exception {
      finishPartBefore(4, 2);
      fireIntoChapter(4);
      // The part ending at chapter 8 has two legends, 3 and then 4, before the chapter.
      finishPartBefore(8, 3);
      Phone.press(-5);
      assertEquals(4, Phone.getInt("AppState.legendIndex"));
      Phone.settle();
      fireIntoChapter(8);
      // After the last part's legend 5 the game returns to the menu instead of a chapter.
      finishPartBefore(12, 5);
      Phone.press(-5);
      Phone.waitFor("AppState.screenState", 1);
      // A first item of 1 leaves "Продолжить" off the menu once the game is finished.
      assertEquals(1, Phone.getInt("AppState.firstMenuItem"));
   }
}
