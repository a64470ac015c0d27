/*
 * Resizes an Image by nearest-neighbour sampling. For each target pixel it clips drawing to that
 * single pixel and draws the whole source shifted so that the matching source pixel lands there.
 * It then copies the result into an immutable image. A height of -1 keeps the source aspect ratio,
 * and running out of memory is reported as an IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler {
    
    public static Image scale(Image thumb, int width, int height) 
            throws IOException {
        
        int originalWidth = thumb.getWidth();
        int originalHeight = thumb.getHeight();
        
        // If we don't want a specific thumb height, maintain aspect ratio
        int thumbHeight=height;

        if ( thumbHeight==-1 ) {
            // Example: a 200x100 source at width 50 gives 50 * 100 / 200 = 25.
            thumbHeight=width*originalHeight/originalWidth;
        }
        
        if(thumb.getWidth() == width && thumb.getHeight() == height) {
            // If the image is exactly the requested size, don't scale it.
            return thumb;
        }
        
        Image scaledImage;
        Graphics g;

        System.out.println("Before creating canvas");
        
        try {
            scaledImage = Image.createImage(width, thumbHeight);
            
            System.out.println("Created canvas");
            
            g = scaledImage.getGraphics();

            System.out.println("Started scaling");
            for(int y = 0; y < thumbHeight; y++) {
                for(int x = 0; x < width; x++) {
                    g.setClip(x, y, 1, 1);

                    // Example: source width 200, target width 50 and x = 3 give dX = 12; drawing
                    // at -9 puts source column 12 on target column 3, and the 1x1 clip keeps only
                    // that pixel.
                    int dX = x * originalWidth / width;
                    int dY = y * originalHeight / thumbHeight;

                    g.drawImage(thumb, x - dX, y - dY,
                                Graphics.LEFT | Graphics.TOP);
                }
            }
        
            System.out.println("Finished scaling");
        
            System.out.println("About to create immutable thumb");

            // Convert the thumbnail into an immutable image
            Image immutableThumbnail = Image.createImage(scaledImage);
            
            System.out.println("Created immutable thumb");
            
            return immutableThumbnail;
        }
        catch (OutOfMemoryError e) {
            throw new IOException("Insufficient memory to scale image");
        }
    }
}
