/*
 * Holds one image; its height reads as zero while none is loaded.
 */
import javax.microedition.lcdui.Image;

public final class SpriteImage {
	
    Image image;
    
    final int getHeight() {
        return this.image != null?this.image.getHeight():0;
    }
    

}
