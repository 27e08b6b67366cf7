/*
 * Pairs a buffered image with the sprite header that describes it; subclasses reach both through
 * protected fields, and other code gets only the image.
 */
package kz.dorrelio;

import java.awt.image.BufferedImage;

public class ImageSprite {

    protected BufferedImage image;
    protected SpriteHeader header;

    public ImageSprite(final BufferedImage image, final SpriteHeader header) {
        this.image = image;
        this.header = header;
    }

    public BufferedImage getImage() {
        return image;
    }
}
