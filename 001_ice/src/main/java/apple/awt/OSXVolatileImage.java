/*
 * A volatile image whose backing BufferedImage stores its pixels in an integer NIO raster. The
 * raster is sized to the image and laid out by the masks of the graphics configuration's default
 * color model.
 */
package apple.awt;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;

import sun.awt.image.SunVolatileImage;

public class OSXVolatileImage extends SunVolatileImage
{
	public OSXVolatileImage(Component c, int width, int height)
	{
		super(c, width, height);
	}

	public OSXVolatileImage(Component c, int width, int height, Object context)
	{
		super(c, width, height, context);
	}

	public OSXVolatileImage(GraphicsConfiguration gc, int width, int height)
	{
		super(gc, width, height);
	}

	protected BufferedImage getBufferedImage()
	{
		DirectColorModel model;
		WritableRaster   raster;

		model  = (DirectColorModel) (graphicsConfig.getColorModel());
		raster = IntegerNIORaster.createNIORaster(getWidth(), getHeight(), model.getMasks(), null);

		// Premultiplication follows the model, so the image and the model agree on how alpha is
		// stored.
		return new BufferedImage(model, raster, model.isAlphaPremultiplied(), null);
	}
}
