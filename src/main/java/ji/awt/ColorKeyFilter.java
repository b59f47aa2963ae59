/*
 * Image filter that makes pixels of one key color fully transparent, clearing their alpha byte and
 * keeping their RGB bits.
 */
package ji.awt;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

// makes pixels of the given color fully transparent
class ColorKeyFilter extends RGBImageFilter 
{ 
     public int transparentRgb;  
     
     private final Color color;
     
     ColorKeyFilter(Color color1) {
     
        this.color = color1;
     
        transparentRgb = color.getRGB() | 0xFF000000;
     
      } 
    
      public final int filterRGB(int x,int y, int rgb) { 

        // Alpha is forced to 0xFF on both sides, so only the RGB bits decide a match.
        if( ( rgb | 0xFF000000 ) == transparentRgb ) 

          return 0x00FFFFFF & rgb; 
         
        else 
         
          return rgb; 
       } 
    }
