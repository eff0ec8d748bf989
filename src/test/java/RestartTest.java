import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** A new start with a saved chapter offers "Продолжить", which resumes that chapter. */
public class RestartTest {

   static void delete(File f) {
      // The tree is deleted depth-first, since a directory must be empty before it is deleted.
      File[] in = f.listFiles();
      for (int i = 0; in != null && i < in.length; i++) {
         delete(in[i]);
      }
      f.delete();
   }

   @Test
   public void aSavedChapterIsOfferedAndResumed() throws Exception {
      // record stores kept in files, as on a phone, from a clean start
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      Phone.toMenu("file");
      assertEquals(1, Phone.getInt("AppState.firstMenuItem"));
      Phone.set("level", new Integer(5));
      // "Выход" writes level 5 to the file store, which the next start reads.
      MenuTest.select(5);

      // The MIDlet starts again in the same JVM, and start waits for the new instance.
      Phone.start("file");
      Phone.settle();
      // A first item of 0 means "Продолжить" is offered.
      assertEquals(0, Phone.getInt("AppState.firstMenuItem"));
      MenuTest.select(0);
      Phone.waitFor("screenState", 1);
      assertEquals(5, Phone.getInt("level"));
   }
}
