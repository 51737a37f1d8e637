/*
 * An Image that exposes a container peer's own surface for buffer strategies. Width and height
 * come from the peer's bounds once, at construction, so later resizes are not reflected. Each
 * getGraphics call builds a new SunGraphics2D on the surface with the target component's colors
 * and font. show flushes pending lazy drawing first, so that drawing is included before the
 * surface is shown.
 */
package apple.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

import sun.java2d.SunGraphics2D;
import sun.java2d.SurfaceData;

public class StrategyBufferImage extends Image
{
	ContainerModel fPeer;
	CPeerSurfaceData fSurfaceData;
	int fWidth;
	int fHeight;

	public StrategyBufferImage(ContainerModel peer)
	{
		Rectangle bounds;

		fPeer        = peer;
		// The cast requires the peer's surface to be a CPeerSurfaceData.
		fSurfaceData = (CPeerSurfaceData) fPeer.getSurface();

		bounds      = peer.getBounds();

		fWidth  = bounds.width;
		fHeight = bounds.height;
	}

	public int getWidth(ImageObserver observer)
	{
		return fWidth;
	}

	public int getHeight(ImageObserver observer)
	{
		return fHeight;
	}

	public ImageProducer getSource()
	{
		// Copies the whole captured area through a fresh graphics and hands back the copy's
		// producer.
		return fSurfaceData.copyArea((SunGraphics2D) getGraphics(), 0, 0, fWidth, fHeight, null). getSource();
	}

	public Graphics getGraphics()
	{
		Component target;

		target  = fPeer.fTarget;

		return new SunGraphics2D(fSurfaceData, target.getForeground(), target.getBackground(), target.getFont());
	}

	public SurfaceData getSurfaceData()
	{
		return fSurfaceData;
	}

	public Object getProperty(String s, ImageObserver observer)
	{
		// No properties are defined, whatever the name.
		return UndefinedProperty;
	}

	public void show()
	{
		flush();

		fSurfaceData.show();
	}

	public void flush()
	{
		fSurfaceData.finishLazyDrawing();
	}
}
