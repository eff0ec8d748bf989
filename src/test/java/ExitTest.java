import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Issue 2: "Выход" saves the level reached and the settings. */
public class ExitTest {

   static DataInputStream record(String store) throws Exception {
      RecordStore s = RecordStore.openRecordStore(store, false);
      byte[] data = s.getRecord(1);
      s.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   @Test
   public void exitSavesProgressAndSettings() throws Exception {
      Phone.toMenu();
      assertFalse(GameCanvas.storeExists("GAME_SAVE_STORE_NAME"));
      Phone.set("level", new Integer(3));
      SoundPlayer.setEnabled(false);
      MenuTest.select(5);
      long end = System.currentTimeMillis() + 5000;
      while (!GameCanvas.storeExists("SET_STORE_NAME") && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertEquals(3, record("GAME_SAVE_STORE_NAME").readInt());
      DataInputStream settings = record("SET_STORE_NAME");
      assertFalse(settings.readBoolean());
      assertTrue(settings.readBoolean());
   }
}
