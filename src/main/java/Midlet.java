/*
 * Loads the help and legend string tables in the constructor, then builds the GameCanvas, which
 * startApp puts on screen. destroyApp saves progress and settings before ending. The tables load
 * first because AppState copies textStrings when it initializes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {

   public final GameCanvas gameScreen;  // обьект в операции которого выполняется

   private final Display display;
   public static int  resourceCount;
   /**
    * Bounds of six legends in legendStrings: legend n runs from legendOffsets[n] to
    * legendOffsets[n+1] - 1, so legend 4 has 109 - 95 = 14 strings.
    */
   public static final int legendOffsets[] ={0, 26, 48, 70, 95,109, 131};
   public static String[] menuItems= {"Продолжить",
       "Новая игра", "Настройки", "Помощь", "Об игре", "Выход"};
   public static String[] textStrings, legendStrings;

   public Midlet()
   {
      // A failed read is ignored, and the table being filled stays null or partly filled.
      try
      {
         loadTextStrings(this,"/text.png");
         loadLegendStrings(this,"/legends.png");
      }
      catch (IOException e){}

      display = Display.getDisplay(this);
      gameScreen = new GameCanvas(this);
   }

   public final void startApp()
   {
      display.setCurrent(gameScreen);
   }

   public final void pauseApp()
   {
      // no code goes here!
   }

   public final void destroyApp(boolean unconditional)
   {
      gameScreen.saveProgress();
      gameScreen.saveSettings();
      notifyDestroyed();
   }
   /**
    * Reads an unsigned 16-bit count, then that many readUTF strings. resourceCount ends up holding
    * the count of the table read last.
    */
   public final void loadTextStrings(Object obj, String resourceName) throws IOException {
      DataInputStream dataIS = new DataInputStream( obj.getClass().getResourceAsStream(resourceName));
         resourceCount = dataIS.readUnsignedShort();
         textStrings = new String[resourceCount];
         for(int i = 0; i < resourceCount; i++) {
            textStrings[i] = dataIS.readUTF();
         }
         dataIS.close();
   }

   public final void loadLegendStrings(Object obj, String resourceName) throws IOException {
      DataInputStream dataIS = new DataInputStream( obj.getClass().getResourceAsStream(resourceName));
         resourceCount = dataIS.readUnsignedShort();
         legendStrings = new String[resourceCount];
         for(int i = 0; i < resourceCount; i++) {
            legendStrings[i] = dataIS.readUTF();
         }
         dataIS.close();
   }

}
