import org.junit.Test;

public class Scratch {
   static String s(String n) throws Exception { int[] a = (int[]) Phone.get(n); StringBuffer b = new StringBuffer(n + "="); for (int i = 0; i < a.length; i++) b.append(a[i]).append(','); return b.toString(); }
   static void p(String tag) throws Exception {
      System.out.println(tag + " " + s("heroXs") + s("heroYs") + s("heroStates") + s("heroLives") + " act=" + Phone.getInt("activeHero") + " " + s("stoneXs") + s("stoneYs") + " carried=" + Phone.getInt("carriedStoneIndex") + " " + s("enemyXs") + s("enemyFacing") + s("enemyStates") + " cam=" + Phone.getInt("GameCanvas.cameraCol") + "/" + Phone.getInt("camX") + " " + s("fireXs"));
   }
   @Test
   public void explore() throws Exception {
      Phone.newGame();
      p("start");
      Phone.press(53); Phone.press(53);
      p("wood");
      Phone.walkTo(196);
      p("at stone");
      Phone.press(56);
      p("lift");
      Phone.walkTo(60);
      p("carried");
      Phone.press(50);
      p("dropped");
      for (int i = 0; i < 10; i++) { Thread.sleep(200); p("t"); }
      Phone.press(53);
      p("switched");
      Thread.sleep(500);
      p("cam");
   }
}
