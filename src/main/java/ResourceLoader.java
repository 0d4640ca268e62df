import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Queues up to 20 image paths and spreads their decoding over calls to loadNext.
 */
public final class ResourceLoader {

    private SpriteImage[] images = new SpriteImage[20];
    private String[] paths = new String[20];
    int count = 0;
    int loadIndex = 0;
    /**
     * Because skipNext begins true, the first loadNext only flips it. The first image loads on the
     * second call.
     */
    private boolean skipNext = true;
    private boolean signaled = false;

    // When waitOneMore is true, isLoading reports one extra pass after the last image.
    public ResourceLoader(boolean waitOneMore) {
        this.signaled = !waitOneMore;
    }

    public final void add(SpriteImage sprite, String path) {
        if(this.count < 20) {
            this.images[this.count] = sprite;
            this.paths[this.count] = path;
            ++this.count;
        } else {
            // A 21st entry throws instead of being dropped.
            throw new RuntimeException("Unable to add for loading " + path);
        }
    }

    /**
     * Only one extra true is given after loading ends. Later calls return false.
     */
    public final boolean isLoading() {
        if(this.loadIndex < this.count) {
            return true;
        } else if(!this.signaled) {
            this.signaled = true;
            return true;
        } else {
            return false;
        }
    }

    // Loads one image on every second call.
    public final void loadNext() {
        if(!this.skipNext) {
            if(this.loadIndex < this.count) {
                System.gc();

                try {
                    this.images[this.loadIndex].image = Image.createImage(this.paths[this.loadIndex]);
                } catch (IOException e) {
                    // A failed image leaves its image null and loading still moves on.
                    e.printStackTrace();
                }

                ++this.loadIndex;
                this.skipNext = true;
            }

        } else {
            this.skipNext = false;
        }
    }
}
