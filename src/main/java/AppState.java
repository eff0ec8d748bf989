/*
 * Runs the front-end screens of the game as a static state machine. render draws the screen chosen
 * by screenState, and onKeyPressed changes screenState, the menu cursor, the settings row and the
 * help and legend pages. A page-turn animation uses animStep: settings, help and credits count it
 * up toward 6, and the menu counts it back down to 1. On its first transition frames the menu
 * draws the rows of the screen being left, so visibleItems must hold those rows. Class
 * initialization reads Midlet.textStrings, Midlet.menuItems and GameCanvas.scrollFrames, so all
 * three must be ready before first use.
 */
import javax.microedition.lcdui.Graphics;

public final class AppState {

   /**
    * Labels for the two settings rows. The array is final, but renderSettings rewrites both
    * entries every frame to match the current state. The same array object is also handed to
    * visibleItems.
    */
   public static final String[] toggleOptions =new String[]{"Звук  Вкл.", "Вибро  Вкл."};
   /**
    * Nine rows for the credits screen. Their count sets subItemSpacing in renderCredits to (140 -
    * 108) / 10 = 3 pixels between rows.
    */
   public static final String[] creditLines =new String[]{"Разработчик:", "Northwind Works:",
                 "www.northwind.example", "Издатель:", "Полюс", "www.polus.example", "(с) Волшебник", "изумрудного города", "2006"};

   /**
    * helpLines is copied from Midlet.textStrings when this class is first initialized, so the
    * text resource must already be loaded by then. maxPage counts 11-name pages from zero. For
    * example, 23 names give maxPage 2, and page 2 holds one name. When the count is an exact
    * multiple of 11, the last page shows no rows.
    */
   public static String[] helpLines = Midlet.textStrings;
   /**
    * Rows of the last content screen drawn. renderMenu draws them on its first transition frames
    * after a return, so settings, help and credits each refresh it while they are shown.
    */
   public static String[] visibleItems = new String[]{};
   /**
    * Settings cursor: 0 for the sound row and 1 for the vibration row. Up and down both flip it
    * with Math.abs(selectedIndex - 1), so 0 becomes 1 and 1 becomes 0.
    */
   private static int selectedIndex = 0;
   /**
    * Receives the resumeOrRestart and saveSettings calls from onKeyPressed. Nothing here assigns
    * it, so it must be set before those keys arrive.
    */
   public static GameCanvas gameScreen;
   /**
    * Screen selector read by render: 0 splash, 1 main menu, 2 settings, 3 help, 4 credits, 5 draws
    * nothing, 6 legend.
    */
   public static int screenState = 0;
   /**
    * Splash step. updateSplash moves it from 0 to 2 to 1, with 3 seconds per step.
    */
   public static int subState = 0;
   /**
    * Lowest menu index the cursor can reach. While it is 1, the first entry of Midlet.menuItems is
    * neither drawn nor selectable.
    */
   public static int firstMenuItem = 1;
   public static int selectedMenuItem = 1;
   /**
    * Start time in milliseconds of the current splash step. The select key subtracts 3000 from it,
    * so the next updateSplash treats the step as expired.
    */
   public static long stateTimer = System.currentTimeMillis();
   /**
    * Page-turn frame counter, moved between 1 and 6 by the render methods. Its starting value of 1
    * means the menu first appears with no transition.
    */
   private static int animStep = 1;
   public static int menuCount = Midlet.menuItems.length;
   /**
    * Vertical gap between menu rows. With six menu items it is (108 - 72) / 7 = 5 pixels.
    */
   public static int itemSpacing = (108 - 12 * menuCount) / (menuCount + 1);
   /**
    * Row gap for whichever sub-screen is drawn. Each sub-screen render sets it before use, and
    * renderMenu reuses the last value while the old rows animate out.
    */
   public static int subItemSpacing = 0;
   /**
    * Current help page, which the key handler keeps between 0 and maxPage. It is not reset on
    * entering help, so the page last viewed is shown again.
    */
   public static int pageIndex = 0;
   public static int maxPage = helpLines.length / 11;
   /**
    * Two 12x6 regions of GameCanvas.spareImage, one above the other. They serve as the help
    * scrollbar's up and down arrows during the page turn.
    */
   public static int[][] menuRects = {{0, 0, 12, 6}, {0, 6, 12, 6}};
   /**
    * Regions of GameCanvas.bookImage. The first is the full 176x193 page; the other two are the
    * 66- and 85-pixel-wide strips drawn during transitions.
    */
   public static int[][] panelRects ={{0,0,176,193},{176,0,66,193},{243,0,85,193}};

   /**
    * These read GameCanvas.scrollFrames during class initialization, so that array must be filled
    * before AppState is first used.
    */
   public static final int listTop = 32 + GameCanvas.scrollFrames[0][3];
   public static final int listHeight = 140 - GameCanvas.scrollFrames[0][3];
   public static final int listWidth= GameCanvas.scrollFrames[0][2]-1;
     
   /**
    * Shared by renderMenu and renderLegendPage. Every sixth call to either one clears
    * GameCanvas.loading and restarts the count.
    */
   private static int frameCounter = 0;
   /**
    * Which legend is showing, from 0 to 5. It selects both the image /leg<n>.png and the slice of
    * Midlet.legendStrings from legendOffsets[n] to legendOffsets[n+1] - 1.
    */
   public static int legendIndex=0;
   private static final int legendListTop = 96 + GameCanvas.scrollFrames[0][3];
   private static final int legendListHeight = 76 - GameCanvas.scrollFrames[0][3];
   private static final int  legendListWidth =GameCanvas.scrollFrames[0][2]-1;
   /**
    * Index of the last legend page, recomputed from legendIndex on each renderLegendPage call.
    */
   private static int legendMaxPage;
   public static int legendPage=0;


/** полный рендер всего*/
   public static final void render(Graphics g) {
      // Soft-key labels are drawn after the screen so they stay on top. The splash case runs
      // updateSplash before drawing, so when the last step ends the logos are already cleared and
      // renderSplash draws nothing in that frame.
      switch (screenState) {           
         case 1: // main menu
            renderMenu(g);
            drawSoftKeys(g,"Ок","");
            break;
         case 2: // settings
            renderSettings(g);
            drawSoftKeys(g,"Изменить","Меню");    
            break;
         case 3: // help pages
             renderHelp(g);       
            drawSoftKeys(g,"","Меню");    
            break;
         case 5:
              
            break;
         case 4: // credits
            renderCredits(g);     
            drawSoftKeys(g,"","Меню");    
            break;
         case 0: // splash
            updateSplash();
            renderSplash(g);
            break;
         case 6: // legend
            renderLegendPage(g);    
            break;
      }
   }

   private static void renderMenu(Graphics g) {

   // Clears the whole 176x220 screen before the page is drawn.
   g.setColor(0x0);
   g.fillRect(0, 0, 176, 220);

   frameCounter++;

   // Clears GameCanvas.loading once the menu has been drawn six times. frameCounter runs from 1 to
   // 6 and then restarts at 0.
   if(frameCounter>5)
    {
      GameCanvas.loading=false;
      frameCounter=0;
    }
     
   // Returning from a sub-screen with animStep 6: the frames at 5 and 4 draw the old rows from
   // visibleItems on one strip, and the frames at 3, 2 and 1 draw the menu on the other strip.
   // After that animStep stays at 1 and the still menu is shown.
   if (animStep > 1)
      {
         animStep--;
         GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);
         if (animStep < 4)
            {
                GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[2], 166, -10, Graphics.RIGHT | Graphics.TOP);
               for (int i = firstMenuItem; i < menuCount; i++)
                 {
                     // Clips to the left 96 pixels so the centred labels do not spill over the
                     // other half during the turn.
                     g.setClip(0, 0, 96, 220);
                     GameCanvas.blueSprite.drawString(g, Midlet.menuItems[i], 93,
                           (32 + itemSpacing * ((i - firstMenuItem) + 1) +
                           12 * i), Graphics.HCENTER | Graphics.TOP);
                  }
            } else
            {  
                GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[1], 10, 10, 0);
               for (int i = 0; i < visibleItems.length; i++)
               {
               g.setClip(96, 0, 80, 220);
               GameCanvas.blueSprite.drawString(g, visibleItems[i], 93,
                    (12 + (subItemSpacing) * (i + 1) + 12 * i), Graphics.HCENTER|Graphics.TOP);
               }
         }
      } else {
       GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);            
       // The cursor arrow sits at x 144, centred on the selected row. With itemSpacing 5 and
       // firstMenuItem 1, item 2 has its top at 32 + 5*2 + 24 = 66, so the arrow is centred at 72.
       g.drawImage(GameCanvas.arrowImage,(144),(32 + itemSpacing *((selectedMenuItem-firstMenuItem)+1) + 12*selectedMenuItem+6), Graphics.LEFT | Graphics.VCENTER);
       g.setClip(0, 0, 176, 220);
       
        // The top of row i is 32 + itemSpacing * (i - firstMenuItem + 1) + 12 * i. With
        // firstMenuItem 1, item 1 lands at 49 and item 5 at 117.
        for (int i = firstMenuItem; i < menuCount; i++)
        {
      GameCanvas.blueSprite.drawString(g, Midlet.menuItems[i], 93, (32 +itemSpacing *((i-firstMenuItem)+1)+
      12*i), Graphics.HCENTER | Graphics.TOP);
        }
   }
   
}

   private static void updateSplash() {
      // Steps run 0, 2, 1. Step 0 waits 3 seconds, then shows companyLogo1 and plays the logo
      // sound. Step 2 waits 3 seconds, then shows ozLogo. Step 1 waits 3 seconds, then opens the
      // menu.
      switch (subState) {
         case 0:
            if (System.currentTimeMillis() - stateTimer > 3000) {
               GameCanvas.currentLogo = GameCanvas.companyLogo1;
               subState = 2;
               stateTimer = System.currentTimeMillis();
               GameCanvas.sfxLogo.play();
            }
            break;

         case 1:
            if (System.currentTimeMillis() - stateTimer > 3000) {
               screenState = 1;
               // Drops every logo reference and asks for a collection so their memory can be
               // reused after the splash.
               GameCanvas.currentLogo = null;
               GameCanvas.companyLogo = null;
               GameCanvas.companyLogo1 = null;
               GameCanvas.ozLogo = null;
               System.gc();
            }
            break;

         case 2:
            if (System.currentTimeMillis() - stateTimer > 3000) {
               GameCanvas.currentLogo = GameCanvas.ozLogo;
               subState = 1;
               stateTimer = System.currentTimeMillis();
            }
            break;
      }
   }

   private static void renderSplash(Graphics g) {  // seichas titulnaya
      // Nothing is drawn, not even the soft key, while no logo is current.
      if (GameCanvas.currentLogo == null)
         return;

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);

      // Centres the logo on the 176x220 screen at (88, 110).
      GameCanvas.drawImageAt(g, GameCanvas.currentLogo, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
      drawSoftKeys( g, "Пропустить", "");
   }
   private static void renderSettings(Graphics g)  // настройки
   {
      // With two options this is (140 - 24) / 3 = 38, so the two rows start at y 70 and y 120.
      subItemSpacing = (140-12*(toggleOptions.length))/(toggleOptions.length+1);
      // The labels are rebuilt every frame from the current state. The second row reflects
      // GameCanvas.vibraEnabled, which the fire key toggles.
      if(SoundPlayer.isEnabled()) {
          toggleOptions[0]="Звук  Вкл."; 
      }else{
          toggleOptions[0]="Звук  Выкл."; 
      }
      if(GameCanvas.vibraEnabled){
          toggleOptions[1]="Вибро  Вкл."; 
      }else{
          toggleOptions[1]="Вибро  Выкл."; 
      }
      // Points visibleItems at these labels so the menu can animate them out when the right soft
      // key returns to it.
      visibleItems=toggleOptions;         
   g.setColor(0x0);
   g.fillRect(0, 0, 176, 220);
      // Entering from the menu with animStep 1, the frames at 2 and 3 still show the menu rows on
      // the narrow strip, shifted down to a base of 52. The frames at 4, 5 and 6 show the options.
      // After that animStep stays at 6 and the still page with its cursor is drawn.
      if (animStep < 6) {
         animStep++;
         GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0],0, 10, 0);
       if (animStep > 3) {
          GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[1], 10, 10, 0);
         for (int i = 0; i < toggleOptions.length; i++)
            {
            g.setClip(96, 0, 80, 220);
            GameCanvas.blueSprite.drawString(g, toggleOptions[i], 93,
                  (32 + (subItemSpacing) * (i + 1) + 12 * i), Graphics.HCENTER|Graphics.TOP);
            }
      } else {
                GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[2], 166,-10, Graphics.RIGHT | Graphics.TOP);
                  for (int i = 0; i < menuCount; i++) {
                     g.setClip(0, 0, 96, 220);
                     GameCanvas.blueSprite.drawString(g, Midlet.menuItems[i], 93,
                           (52 + itemSpacing * (i + 1) + 12 * i),
                           Graphics.HCENTER | Graphics.TOP);
               }
      }
   } else {
                     GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);
               // The arrow is centred on the selected row; row 1 gives 32 + 38*2 + 12 + 6 = 126.
               g.drawImage(GameCanvas.arrowImage,(144),(32 + subItemSpacing *(selectedIndex+1) +
               12*selectedIndex+6), Graphics.LEFT | Graphics.VCENTER);
               for (int i = 0; i < toggleOptions.length; i++)
                   {
               GameCanvas.blueSprite.drawString(g, toggleOptions[i], 93,(32 + subItemSpacing *((i)+1)+
               12*i), Graphics.HCENTER | Graphics.TOP);
               }
      }
   }

   private static void renderHelp(Graphics g) {
    subItemSpacing=0;
    // A fresh array with 11 slots is made each frame. Slots past the end of helpLines stay null,
    // and drawString returns early on null.
    visibleItems = new String[11];
   g.setColor(0x0);
   g.fillRect(0, 0, 176, 220);
   // Uses the same turn as settings: frames at animStep 2 and 3 show the outgoing menu, and frames
   // 4 to 6 show the help text.
   if(animStep<6)
   {
      animStep++;
      GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);
      if(animStep>3)
      {          
            GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[1], 10, 10, 0);
            for(int i=0;(i<11)&&(i+pageIndex*11<helpLines.length);i++)
            {
               g.setClip(96, 0, 80, 220);
               GameCanvas.blueSprite.drawString(g,helpLines[i+pageIndex*11], 33, (32 + subItemSpacing * (i + 1) + 12 * i), Graphics.TOP | Graphics.LEFT);
               // Copies the drawn lines into visibleItems for the menu's exit animation.
               visibleItems[i]=helpLines[i+pageIndex*11];
            }
            //Draw scrollbar
            g.setColor(0xbca377);
            g.fillRect(160,listTop, listWidth, (listHeight));
            g.setColor(0x88734d);
            g.drawRect(160, listTop,listWidth, listHeight );
            //up arrow
            GameCanvas.drawImageAt(g, GameCanvas.spareImage, menuRects[0], 160, 32, Graphics.TOP | Graphics.LEFT);
            //down arrow
            GameCanvas.drawImageAt(g, GameCanvas.spareImage, menuRects[1], 160, 172, Graphics.TOP | Graphics.LEFT);
            // On the last page the thumb is pinned to the bottom of the track. Otherwise its top
            // moves down in steps of listHeight / (maxPage + 1) using integer division: with a
            // listHeight of 120 and maxPage 2, page 1 sits at listTop + 41.
            if(pageIndex==maxPage){
                g.drawImage(GameCanvas.scrollImage,160, listTop+listHeight-GameCanvas.scrollImage.getHeight(),
                Graphics.LEFT | Graphics.TOP);
                
            }else{
                g.drawImage(GameCanvas.scrollImage,160, 1+listTop+listHeight/(maxPage+1)*pageIndex,
               Graphics.LEFT | Graphics.TOP);
                
            }
         }
         else
         {
             GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[2], 166, -10, Graphics.RIGHT | Graphics.TOP);
                  for (int i = 0; i < menuCount; i++) {
                     g.setClip(0, 0, 96, 220);
                     GameCanvas.blueSprite.drawString(g, Midlet.menuItems[i], 88,
                           (52 + itemSpacing * (i + 1) + 12 * i),
                           Graphics.HCENTER | Graphics.TOP);
             }
         }//animstep>3
   }
   else
   {
            GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);
            for(int i=0;(i<11)&&(i+pageIndex*11<helpLines.length);i++)
            {
               GameCanvas.blueSprite.drawString(g, helpLines[i+pageIndex*11],32,(32+subItemSpacing *((i+1)) +
                    12*i), Graphics.TOP| Graphics.LEFT);
               visibleItems[i]=helpLines[i+pageIndex*11];
            }
            g.setColor(0xbca377);
            // The still page draws the track 9 pixels shorter than during the turn, and takes its
            // arrows and thumb from GameCanvas.scrollImage rather than spareImage.
            g.fillRect(160,listTop, listWidth, (listHeight-9));
            g.setColor(0x88734d);
            g.drawRect(160, listTop,listWidth, listHeight-9);
            //up arrow
            GameCanvas.drawImageAt(g, GameCanvas.scrollImage,GameCanvas.scrollFrames[0], 160, 32, Graphics.TOP | Graphics.LEFT);
            //down arrow
            GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[2], 160, 163, Graphics.TOP | Graphics.LEFT);
            if(pageIndex==maxPage){
                // The thumb pinned to the bottom is raised by its own frame height plus the same 9
                // pixels.
                GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 160,listTop+listHeight-GameCanvas.scrollFrames[1][3]-9,Graphics.TOP | Graphics.LEFT);
            }else{
                GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 160, 1+listTop+listHeight/(maxPage+1)*pageIndex,
               Graphics.TOP | Graphics.LEFT);
            }
   }
}
  private static void renderCredits(Graphics g)  // credits
{
    subItemSpacing = (140 - 12 * (creditLines.length)) / (creditLines.length + 1);
    visibleItems=creditLines;
    g.setColor(0x0);
    g.fillRect(0, 0, 176, 220);

    // Uses the same turn as settings: two frames of menu rows, then three of credit rows, then the
    // still page, which has no cursor.
    if(animStep<6)
    {
     animStep++;
     GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0],0, 10, 0);
     if(animStep>3)
     {
            GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[1], 10, 10, 0);
            for (int i = 0; i < creditLines.length; i++)
            {
            g.setClip(96, 0, 80, 220);
            GameCanvas.blueSprite.drawString(g, creditLines[i], 93,
            (32 + (subItemSpacing) * (i + 1) + 12 * i), Graphics.HCENTER|Graphics.TOP);
            }
     } else {
                GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[2], 166,-10, Graphics.RIGHT | Graphics.TOP);
                  for (int i = 0; i < menuCount; i++) {
                     g.setClip(0, 0, 96, 220);
                     GameCanvas.blueSprite.drawString(g, Midlet.menuItems[i], 93,
                           (52 + itemSpacing * (i + 1) + 12 * i),
                           Graphics.HCENTER | Graphics.TOP);
               }
      }
   } else {
                     GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0],0, 10, 0);
            for (int i = 0; i < creditLines.length; i++)
                   {
               // Row tops are 32 + 3*(i+1) + 12*i, so the nine lines run from y 35 to y 155.
               GameCanvas.blueSprite.drawString(g, creditLines[i], 93,
               (32 + (subItemSpacing) * (i + 1) + 12 * i), Graphics.HCENTER|Graphics.TOP);
               }
      }
}
  /**
   * The left label is left-aligned at x 8 and the right label right-aligned at x 167, both with
   * their bottom edge at y 218. An empty string draws nothing.
   */
  public static final void drawSoftKeys(Graphics g, String left, String right) {
        GameCanvas.whiteSprite.drawString(g, left, 8, 218, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.whiteSprite.drawString(g, right, 167, 218, Graphics.BOTTOM | Graphics.RIGHT);
    }
    /**
     * Dispatches on the key code first and on the screen second. The positive codes are keypad
     * digit characters (53 is '5', 50 is '2', 56 is '8'), and each is grouped with negative device
     * key codes.
     */
    public static final void onKeyPressed(int key) {  // нажатие клавиши

        switch (key) {

            // Codes -6, -5 and 53 act as select. On the splash screen, select skips the current
            // step by aging stateTimer by 3 seconds.
            case -6:
            case -5:
            case 53:   //fire
                switch (screenState)
                {
                    case 1:
                    // Menu entries in order: 0 calls resumeOrRestart(false), 1 opens legend 0, 2
                    // opens settings, 3 help, 4 credits, and 5 calls destroyApp, which saves
                    // progress and settings before the MIDlet ends.
                    switch (selectedMenuItem) {
                         case 0: {
                            gameScreen.resumeOrRestart(false);
                        }
                        break;
                         case 1: {
                             screenState = 6;
                             loadLegend(0);
                        }
                        break;
                        case 2: {
                             screenState = 2;
                        }
                        break;
                        case 3: {
                              screenState = 3;
                       }
                         break;
                        case 4: {
                             screenState = 4;
                        }
                        break;
                         case 5: {
                            GameCanvas.midlet.destroyApp(true);
                        }
                        break;
                    }break;
                    case 6:
                    // Legends 0 and 3 load the next legend (1 and 4). Legends 1, 2 and 4 call
                    // resumeOrRestart, passing true only for legend 1. Legend 5 returns to the
                    // menu with the first entry hidden again.
                    switch (legendIndex) {
                         case 0: {
                            loadLegend(1);
                        }
                        break;
                         case 1: {
                             gameScreen.resumeOrRestart(true);
                        }
                        break;
                        case 2: {
                            gameScreen.resumeOrRestart(false);
                        }
                        break;
                        case 3: {
                              loadLegend(4);
                       }
                         break;
                        case 4: {
                             gameScreen.resumeOrRestart(false);
                        }
                        break;
                         case 5: {
                             firstMenuItem=1;
                            selectedMenuItem=1;
                             screenState = 1;
                        }
                        break;
                    }break;
                   case 2:
                        // Sound is toggled through SoundPlayer and vibration is toggled in place.
                        // Neither is saved until the right soft key leaves settings.
                        if(selectedIndex==0){
                              SoundPlayer.toggleEnabled();
                            }
                        else{
                            GameCanvas.vibraEnabled=!GameCanvas.vibraEnabled;
                              }
                   break;
               case 0:
                    stateTimer -= 3000;
                    break;
                }
               break;
            // The left and right keys, and keys 49 and 51, are accepted but change nothing.
            case -3:
            case 52: {  // влево
            }
            break;
               case -4:
            case 54: {
            }
            break;
            case -1:     //up        
            case 50: { 
                switch (screenState)
                    {
                     case 1:
                        // Up wraps from the top visible entry to entry 5, the last entry of
                        // Midlet.menuItems.
                        if(selectedMenuItem>firstMenuItem)
                        {
                          selectedMenuItem-=1;
                        }else{selectedMenuItem=5;}
                        break;
                     case 3:
                        // Help and legend pages stop at 0 instead of wrapping.
                        if(pageIndex>0)
                        {
                          pageIndex--;
                        }
                        break;
                        case 2:
                        selectedIndex=Math.abs(selectedIndex-1);
                        break;
                        case 6:
                        if(legendPage>0)
                        {
                          legendPage--;
                        }
                        break;
                    }
                break;           
            }
            case -2:
            case 56: {
               switch (screenState)
                    {
                     case 1:
                       // Down wraps from entry 5 back to firstMenuItem.
                       if(selectedMenuItem<5)
                        {
                          selectedMenuItem+=1;
                        }else{selectedMenuItem=firstMenuItem;}
                        break;
                        case 2:
                        selectedIndex=Math.abs(selectedIndex-1);
                        break;
                        case 3:
                        if(pageIndex<maxPage)
                        {
                          pageIndex++;
                        }
                        break;
                        case 6:
                        // legendMaxPage comes from the most recent renderLegendPage call, so it
                        // tracks the legend drawn last.
                        if(legendPage<legendMaxPage)
                        {
                          legendPage++;
                        }
                        break;
                    }

               }
            break;
            case 49:
            case 51: {
            }
            break;
            // The right soft key returns from help, credits and settings to the menu, with
            // settings saved first. On other screens it does nothing.
            case -7:   //right soft key
                switch (screenState)
                    {
                    case 4:
                    case 3:
                    screenState = 1;
                    break;
               case 2:
                        gameScreen.saveSettings();                                  
                        screenState = 1;
                        break;
                    }
               break;
            default:
                break;
        }
    }

   /**
    * Loads /leg<ind>.png into GameCanvas.legImage (ind 4 reads /leg4.png) and restarts at page 0.
    * Both the select handler and renderLegendPage key off the legendIndex set here.
    */
   public static final void loadLegend(int ind){
      GameCanvas.legImage=GameCanvas.loadImage(new StringBuffer().append("/leg").append(ind).append(".png").toString());
      legendIndex=ind;
      legendPage=0;
   }

   private static void renderLegendPage(Graphics g) {
 frameCounter++;

   if(frameCounter>5)
    {
      GameCanvas.loading=false;
      frameCounter=0;
    }
    // For legend 0, which has 26 strings, this gives (26 - 1 - 0 - 1) / 6 = 4, so pages 0 to 4
    // hold 6, 6, 6, 6 and 2 lines.
    legendMaxPage=(Midlet.legendOffsets[legendIndex+1]-1-Midlet.legendOffsets[legendIndex]-1)/6;
    subItemSpacing = 0;
   g.setColor(0x0);
   g.fillRect(0, 0, 176, 220);
   GameCanvas.drawImageAt(g, GameCanvas.bookImage, panelRects[0], 0, 10, 0);
    // The legend picture is centred at the top of the page, and the text rows begin below it at y
    // 96.
    g.drawImage(GameCanvas.legImage, 93, 29, Graphics.HCENTER | Graphics.TOP);

    // Draws up to six rows, 12 pixels apart at x 36, stopping at the end of this legend's slice.
    for (int i = 0; i< 6&&i+legendPage*6<Midlet.legendOffsets[legendIndex+1]-Midlet.legendOffsets[legendIndex]; i++)
    {
        GameCanvas.blueSprite.drawString(g, Midlet.legendStrings[Midlet.legendOffsets[legendIndex]+i+legendPage*6], 36, (96 + (subItemSpacing) * (i + 1) + 12 * i), Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(0xbca377);
    g.fillRect(157, legendListTop+2, legendListWidth, (legendListHeight-12));
    g.setColor(0x88734d);
    g.drawRect(157, legendListTop+2, legendListWidth, legendListHeight-12);
    //up arrow
    GameCanvas.drawImageAt(g, GameCanvas.scrollImage,GameCanvas.scrollFrames[0], 157, 98, Graphics.TOP | Graphics.LEFT);
    //down arrow
    GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[2], 157, 163, Graphics.TOP | Graphics.LEFT);
    // Places the thumb as renderHelp does: pinned to the bottom on the last page, otherwise
    // stepped by legendListHeight / (legendMaxPage + 1).
    if(legendPage==legendMaxPage){
        GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 157,legendListTop+legendListHeight-GameCanvas.scrollImage.getHeight(),Graphics.TOP | Graphics.LEFT);
    }else{
        GameCanvas.drawImageAt(g, GameCanvas.scrollImage, GameCanvas.scrollFrames[1], 157, 1+legendListTop+legendListHeight/(legendMaxPage+1)*legendPage,
       Graphics.TOP | Graphics.LEFT);
    }
// Only the last legend, index 5, labels the select key as the end.
if(legendIndex<5){    drawSoftKeys(g,"Продолжить","");}
else{drawSoftKeys(g,"Конец","");}

}
}
