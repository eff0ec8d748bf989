/*
 * Draws text from a bitmap font whose glyphs sit side by side in one image strip, in the order of
 * the alphabet string. The constructor turns the per-glyph widths into running x-offsets and maps
 * each character to its offset and width. drawString shifts the start point for the anchor, then
 * draws each mapped character by clipping to its glyph and drawing the whole strip shifted left.
 * Characters missing from the map are skipped without advancing, and every glyph is followed by a
 * 1-pixel gap, both when drawing and in stringWidth.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {   // выводит слова на экран исходя из изображения букв и введеной строки

   private Image fontImage;  // изоб знаков
   private int[] glyphWidths; //ширина знака
   private int[] glyphOffsets;
   private Hashtable glyphMap = new Hashtable();
   private String alphabet = new String("abcdefghijklmnopqrstuvwxyz:,.! 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZабвгдежзийклмнопрстуфхцчшщъыьэюяАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ()\"-*#");
   private char[] alphabetChars;
   private int penX = 0;
   private int penY = 0;

   /**
    * widths must follow the alphabet order and be no longer than it. A nonzero color rewrites part
    * of the image bytes before decoding (see loadImage).
    */
   public SpriteFont( String fontName, int[] widths,byte color ) {  // конструктор игрового шрифта
      alphabetChars = alphabet.toCharArray();
      loadImage(fontName,color);

     // Create data structure to translate a character into an image 
     // x offset, and the width in pixels.
     
         glyphWidths = new int[widths.length];
         glyphOffsets =  new int[widths.length];
         
              // создаем новый массив согласно размера переданного
             
         for (int c = 0; c < widths.length; c++) {
         glyphWidths[c] = widths[c];

          // первая позиция имеет нулевой отступ
        if (c != 0)
         glyphOffsets[c] = glyphOffsets[c - 1] + glyphWidths[c - 1];
              // каждая следующая должна отсутпить на сумму всех предыдущих 
              
         }
              // преобразуем две переданных переменных в :=
              // GlyphName   x-offset : width
         
      for (int c = 0; c < widths.length; c++)
         glyphMap.put(String.valueOf(alphabetChars[c]),
       new Integer[]{new Integer(glyphOffsets[c]),
         new Integer(glyphWidths[c])});
   }

   public final void drawString(Graphics g, String text, int x, int y,int anchor) {  // отревдерить слово на экран
      if (text == null)
         return;
      // clipping vars
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();

      Integer[] letterVal = null;
      char[] letters = text.toCharArray();

      penX = x;
      penY = y;

      // BASELINE anchors are treated like BOTTOM, lifting the text by the full image height, and
      // anchors not listed leave the start point unchanged. For HCENTER, "ab" with widths 3 and 4
      // measures 9, so at x 93 drawing starts at 89.
      switch (anchor) // расположение текста
         {
         case (Graphics.LEFT | Graphics.TOP)         : penX        -= 0                        ; penY        -= 0                       ; break; // LEFT | TOP
         case (Graphics.LEFT | Graphics.BASELINE)    :                                                                                                    // LEFT | BASELINE
         case (Graphics.LEFT | Graphics.BOTTOM)      : penX        -= 0                        ; penY        -= getFontHeight()			; break; // LEFT | BOTTOM
         case (Graphics.RIGHT | Graphics.TOP)        : penX        -= stringWidth(text)        ; penY        -= 0                       ; break; // RIGHT | TOP
         case (Graphics.RIGHT | Graphics.BASELINE)   :                                                                                                    // RIGHT | BASELINE
         case (Graphics.RIGHT | Graphics.BOTTOM)     : penX        -= stringWidth(text)        ; penY        -= getFontHeight()	   	   ; break; // RIGHT | BOTTOM
      case (Graphics.HCENTER | Graphics.TOP)      : penX        -= (stringWidth(text) >> 1) ; penY        -= 0                       ; break; // HCENTER | TOP
         case (Graphics.HCENTER | Graphics.BASELINE) :                                                                                                    // HCENTER | BASELINE
         case (Graphics.HCENTER | Graphics.BOTTOM)   : penX        -= (stringWidth(text) >> 1) ; penY        -= getFontHeight()         ; break; // HCENTER | BOTTOM
         }

      for (int i = 0; i < letters.length; i++) {
         if (glyphMap.containsKey(String.valueOf(letters[i]))) {
            g.setClip(clipX, clipY, cw, ch);
            
            drawChar(g, letters[i], penX, penY,Graphics.TOP|Graphics.LEFT);
                // рисуем параметры и собственно букву
             
            letterVal = (Integer[]) glyphMap.get(String.valueOf(letters[i]));
             penX += letterVal[1].intValue() + 1;  // 1 для пробелов между
         }
      }
   }

   public final void drawChar(Graphics g, char character, int x, int y, int anchor) {  // изоб какой-то один знак
      // glyphParams is null for a character not in glyphMap, and reading it then throws.
      // drawString checks membership before calling.
      Integer[] glyphParams =  (Integer[]) glyphMap.get(String.valueOf(character));
      drawRegion(g, fontImage, new int[]{glyphParams[0].intValue(), 0, glyphParams[1].intValue(), fontImage.getHeight()}, x, y, anchor);  // рисуем букву
   }

   /**
    * rect is {x, y, width, height} within img. The image is drawn offset by the rect's origin so
    * only that region falls inside the clip, and afterwards the clip is reset to the full screen
    * rather than restored.
    */
   public static final void drawRegion(Graphics g, Image img, int[] rect, int x, int y, int anchor) {  // нарисуем букву
      if (img == null)
         return;
      x+=alignOffsetX(rect[2], anchor);
      y+=alignOffsetY(rect[3], anchor);
      g.clipRect(x,y,rect[2],rect[3]);
      if((g.getClipWidth()|g.getClipWidth())>0){
      g.drawImage(img,x-rect[0],y-rect[1],0);
      }
        g.setClip(0, 0, 176, 220);
   }

   /**
    * HCENTER is tested first, so a centred width of 9 returns -4 and a right-aligned width of 9
    * returns -9.
    */
   private static int alignOffsetX(int width, int anchor) {  // какой сдвих к краю
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
         return -(width>>>1);
      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
         return -width;
      return 0;
   }

   private static int alignOffsetY(int height, int anchor) {
      if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
         return -(height>>>1);
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
         return -height;
      return 0;
   }
    private void loadImage(String path, byte color) {
        System.gc();
        InputStream is;
        byte[] helpData = new byte[1754];
        Image image = null;
        is = getClass().getResourceAsStream(path);
        try{
            // reads until 1753 bytes or the end; a shorter stream keeps the bytes it gave
            new DataInputStream(is).readFully(helpData, 0, 1753);
        }catch(IOException ioe){}
        try{
            is.close();
        }catch(IOException ioe){}

        // Color n overwrites the 13 bytes at offset 94 with the 13 bytes starting at 1715 + 13n,
        // so color 1 copies bytes 1728 to 1740.
        if(color!=0){
            // подменяем часть палитры выбранным цветовым вариантом
            for(int i=0;i<13;i++){
                helpData[94+i]=helpData[1715+i+13*color];
            }
        }

        // Only the first 1712 bytes are decoded. If decoding fails, fontImage stays null and
        // drawRegion returns without drawing.
        try{
      image = Image.createImage(helpData,0,1712);
      }catch(Exception ex){
                   ex.printStackTrace();
                   System.out.println("oshibka sozdania kortinki") ;
                }
        fontImage=image;
        image = null;
        System.gc();
        helpData = null;
    }

   /**
    * Adds width + 1 for each mapped character, so the result includes a trailing 1-pixel gap, and
    * unmapped characters add nothing.
    */
   public final int stringWidth(String word) {   // ширина слова
      if (word == null) {
         return 0;
      }

      int w = 0;
      Integer[] currParams = null;
      char[] letters = word.toCharArray();

      for (int i = 0; i < word.length(); i++) {
         if (glyphMap.containsKey(String.valueOf(letters[i]))) {
            currParams = (Integer[]) glyphMap.get(String.valueOf(letters[i]));
            w += currParams[1].intValue() + 1;
         }
      }
      return w;
   }

   /**
    * Every glyph takes the full height of the font image.
    */
   public final int getFontHeight() {
      return fontImage.getHeight();
   }
}
