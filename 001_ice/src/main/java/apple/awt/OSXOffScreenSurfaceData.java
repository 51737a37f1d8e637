/*
 * Builds offscreen drawing surfaces whose pixels live in an integer NIO raster. createData returns
 * null when the device has offscreen acceleration turned off; otherwise it picks a transparency,
 * takes the matching direct color model from the configuration, allocates the raster, wraps it in
 * a BufferedImage and passes it to createDataINIO. That method constructs the surface and then
 * points it at the raster's buffer and size. Every surface is tagged with the same integer ARGB
 * subtype, and its transparency is kept so getTransparency can report it.
 */
package apple.awt;

import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import sun.awt.image.BufImgSurfaceData;
import sun.java2d.loops.SurfaceType;

public class OSXOffScreenSurfaceData extends BufImgSurfaceData
{
	public static final String DESC_INT_ARGB = "Integer ARGB";

	public static final SurfaceType sIntARGB = SurfaceType.IntArgb.deriveSubType(DESC_INT_ARGB);

	private int fTransparency;

	public static OSXOffScreenSurfaceData createData(int width, int height, ColorModel cm,
													GraphicsConfiguration gc, Image image, boolean acceleratable)
	{
		DirectColorModel dcm;
		WritableRaster   raster;
		int              transparency;

		// Callers must handle a null result, which comes back whenever the device reports
		// acceleration disabled.
		if(!((CGraphicsDevice) gc.getDevice()).isOffscreenAccelerationEnabled())
			return null;

		// Acceleratable images get BITMASK so they can carry transparent pixels; all others get
		// OPAQUE.
		transparency = acceleratable ? Transparency.BITMASK : Transparency.OPAQUE;

		// The cast assumes the configuration returns a DirectColorModel, whose masks set the
		// raster's pixel layout.
		dcm    = (DirectColorModel) gc.getColorModel(transparency);
		raster = IntegerNIORaster.createNIORaster(width, height, dcm.getMasks(), null);

		return createDataINIO(new BufferedImage(dcm, raster, dcm.isAlphaPremultiplied(), null), image, getSurfaceType(dcm, transparency), transparency);
	}

	protected OSXOffScreenSurfaceData(BufferedImage image, Image event, SurfaceType type, int transparency)
	{
		super(image, type);

		fTransparency = transparency;
	}

	static OSXOffScreenSurfaceData createDataINIO(BufferedImage image, Image event, SurfaceType type, int transparency)
	{
		IntegerNIORaster      raster;
		OSXOffScreenSurfaceData data;

		data   = new OSXOffScreenSurfaceData(image, event, type, transparency);
		raster = (IntegerNIORaster) image.getRaster();

		// The raster cast requires the image to have been built on an IntegerNIORaster; the buffer
		// hookup can only run after the constructor finishes.
		data.initNIORaster(raster.getBuffer(), raster.getWidth(), raster.getHeight());

		return data;
	}

	public static SurfaceType getSurfaceType(ColorModel model, int transparency)
	{
		// Returns the same subtype for any model and transparency.
		return sIntARGB;
	}

	public void restoreSurface()
	{

	}

	public Raster getRaster()
	{
		// Always covers the full surface bounds, starting at the origin.
		return super.getRaster(0, 0, getBounds().width, getBounds().height);
	}

	public int getTransparency()
	{
		return fTransparency;
	}
}
