/*
 * Checks in chapter 1 that a lost life prints a vibration message only while vibration is on, and
 * what the HUD draws for lives and spells. loseALife captures System.out while Ellie pushes into
 * the closed cage. HudGraphics stands in for the real Graphics, records red fills and clip
 * origins, and is passed by reflection to the canvas' private drawHud on the event thread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Losing lives, vibration, and the HUD, in chapter 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {

   /** Notes the boxes the HUD fills in red and the regions it cuts from its sheet. */
   static class HudGraphics extends Graphics {
      /**
       * The colour set last; fillRect checks it so that only red boxes are recorded.
       */
      int color;
      Vector red = new Vector();
      Vector regions = new Vector();

      public void setColor(int rgb) {
         color = rgb;
      }

      public void fillRect(int x, int y, int w, int h) {
         if (color == 0xFF0000) {
            // Boxes are kept as "x,y" strings so the test can look them up with contains.
            red.addElement(x + "," + y);
         }
      }

      public void clipRect(int x, int y, int w, int h) {
         regions.addElement(x + "," + y);
      }

      public int getClipWidth() {
         return 1;
      }

      public void drawRect(int x, int y, int w, int h) {}

      public void drawImage(Image img, int x, int y, int anchor) {}

      public void setClip(int x, int y, int w, int h) {}
   }

   @BeforeClass
   public static void startChapter() throws Exception {
      Phone.newGame();
   }

   /** Ellie walks into the closed cage until she has lost one more life; returns what was printed. */
   static String loseALife() throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // An autoflushing stream into a buffer; the finally restores the real System.out even when
      // an assertion fails.
      System.setOut(new PrintStream(printed, true));
      try {
         int lives = Phone.getInt("heroLives[0]");
         // Waits 1.6 s, pushes right for 400 ms, then a short -3 hold moves her back to the left.
         Thread.sleep(1600);
         Phone.hold(-4, 400);
         assertEquals(lives - 1, Phone.getInt("heroLives[0]"));
         Phone.hold(-3, 100);
      } finally {
         System.setOut(out);
      }
      return printed.toString();
   }

   @Test
   public void a_losingALifeVibratesOnlyWhenVibrationIsOn() throws Exception {
      Phone.walkTo(284);
      assertTrue(loseALife().indexOf("vibra") >= 0);
      // Each call costs a life, so Ellie starts with 3 and ends this test with 1, the count the
      // HUD test expects.
      GameCanvas.vibraEnabled = false;
      assertTrue(loseALife().indexOf("vibra") < 0);
      GameCanvas.vibraEnabled = true;
   }

   @Test
   public void b_theHudShowsLivesAndSpells() throws Exception {
      final HudGraphics g = new HudGraphics();
      final Method drawHud = GameCanvas.class.getDeclaredMethod("drawHud", new Class[]{Graphics.class});
      drawHud.setAccessible(true);
      Phone.onEventThread(new Runnable() {
         public void run() {
            try {
               drawHud.invoke(Phone.canvas, new Object[]{g});
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      });
      // Ellie has one life and four spells, the others three lives and none
      assertTrue(g.red.contains("3,15"));
      assertFalse(g.red.contains("3,9"));
      assertTrue(g.red.contains("62,3") && g.red.contains("62,9") && g.red.contains("62,15"));
      assertTrue(g.red.contains("120,3") && g.red.contains("120,15"));
      // 1 + 3 + 3 = 7 red boxes: Ellie's single life at 3,15, the scarecrow's three at x 62 and
      // the woodcutter's at x 120.
      assertEquals(7, g.red.size());
      // Four clip origins, x 30 and 46 on rows 4 and 12, match Ellie's four spells; none at 89 or
      // 148 match the others' empty slots.
      assertTrue(g.regions.contains("30,4") && g.regions.contains("30,12"));
      assertTrue(g.regions.contains("46,4") && g.regions.contains("46,12"));
      assertFalse(g.regions.contains("89,4"));
      assertFalse(g.regions.contains("148,4"));
   }
}
