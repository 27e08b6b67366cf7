/*
 * Extends the image-and-header sprite with image meta data, a visibility flag that starts false
 * and a frame index that starts at -1 until a caller sets it.
 */
package kz.dorrelio;

import java.awt.image.BufferedImage;

public class AnimatedImageSprite extends ImageSprite {

    protected boolean visible = false;
    protected int frameIndex = -1;
    protected ImageMeta meta;

    public AnimatedImageSprite(final BufferedImage image, final SpriteHeader header, final ImageMeta meta) {
        super(image, header);
        this.meta = meta;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public void setFrameIndex(final int frameIndex) {
        this.frameIndex = frameIndex;
    }
}
