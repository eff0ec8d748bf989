/*
 * Checks that choosing menu item 5 writes the level and the settings to their record stores, and
 * that both stores already exist when the MIDlet reports itself destroyed. A proxy wraps the
 * emulator so the notifyDestroyed call can be seen before it is passed on. The test then polls for
 * the settings store and reads both records back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** "Выход" saves the level reached and the settings. */
public class ExitTest {

   /**
    * Reads record 1 of a store that must already exist, since openRecordStore with false does not
    * create one; the store is closed before its bytes are wrapped for reading.
    */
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
      // what the phone has stored when the MIDlet tells it that it is destroyed, after which the
      // phone may end it at once
      final boolean[] savedFirst = {false};
      final MicroEmulator phone = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[]{MicroEmulator.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getName().equals("notifyDestroyed")) {
               // The check runs before the call is passed on, so the flag shows what was stored at
               // the moment the phone may end the MIDlet.
               savedFirst[0] = GameCanvas.storeExists("GAME_SAVE_STORE_NAME") && GameCanvas.storeExists("SET_STORE_NAME");
            }
            return m.invoke(phone, args);
         }
      }));
      MenuTest.select(5);
      // Polls for up to 5 s, 20 ms apart, until the exit has written the settings store.
      long end = System.currentTimeMillis() + 5000;
      while (!GameCanvas.storeExists("SET_STORE_NAME") && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertEquals(3, record("GAME_SAVE_STORE_NAME").readInt());
      DataInputStream settings = record("SET_STORE_NAME");
      // The first boolean stored is false, matching setEnabled(false) above, and the second is
      // true.
      assertFalse(settings.readBoolean());
      assertTrue(settings.readBoolean());
      assertTrue(savedFirst[0]);
   }
}
