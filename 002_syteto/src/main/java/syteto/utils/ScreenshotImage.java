package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A screenshot of a web page: the image file data (such as a JPEG), its content type,
 * its size in pixels and a text description.
 */
public class ScreenshotImage {

	/**
	 * These stay null and 0 when built by the no-arg constructor, until readObject fills them.
	 */
	private byte[] imageData = null;
	private String imageType = null;
	private int width = 0;
	private int height = 0;
	/**
	 * The description defaults to "", not null, but readObject replaces it with whatever was
	 * written.
	 */
	private String textDescription = "";

	/**
	 * For serialisable objects only.
	 */
	public ScreenshotImage() {
	}

	/**
	 * @param imageData the image file data.
	 * @param imageType the content type, e.g. "image/jpeg".
	 * @param width the width in pixels.
	 * @param height the height in pixels.
	 */
	public ScreenshotImage(byte[] imageData, String imageType, int width, int height) {
		this.imageData = imageData;
		this.imageType = imageType;
		this.width = width;
		this.height = height;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public String getImageType() {
		return imageType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getTextDescription() {
		return textDescription;
	}

	public void setTextDescription(String textDescription) {
		this.textDescription = textDescription;
	}

	/**
	 * Get the width that keeps the aspect ratio at the given height.
	 */
	public int calcNewWidth(int newHeight) {
		// A zero height would divide by zero, so 0 is returned instead.
		if (height == 0) {
			return 0;
		}
		// The long product avoids int overflow. Example: 800x600 at new height 300 gives
		// 800*300/600 = 400. The result is truncated toward zero.
		return (int) (((long) width * newHeight) / height);
	}

	/**
	 * Get the height that keeps the aspect ratio at the given width.
	 */
	public int calcNewHeight(int newWidth) {
		if (width == 0) {
			return 0;
		}
		return (int) (((long) height * newWidth) / width);
	}

	/**
	 * Get the MD5 digest (hex) of the image data, e.g. as a key for the image.
	 */
	public String calcMD5() {
		// Null image data is digested as an empty array instead of throwing.
		MD5 md5 = new MD5(imageData == null ? new byte[0] : imageData);
		md5.calc();
		return md5.toString();
	}

	/**
	 * Read an image from the Base64 form of the data written by writeObject
	 * (as stored in generated load-test programs).
	 */
	public static ScreenshotImage getFromBase64Object(String base64) {
		try {
			ScreenshotImage image = new ScreenshotImage();
			// An IOException is rethrown unchecked, keeping only its message text.
			image.readObject(new DataInputStream(new ByteArrayInputStream(new Base64Decoder(base64).processBytes())));
			return image;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public void writeObject(DataOutputStream data) throws IOException {
		// A version marker is written first, and readObject reads it and ignores it. The field
		// order must match readObject.
		ObjectTransfer.writeObjectString(data, "V4.1-C");
		ObjectTransfer.writeObjectByteArray(data, imageData);
		ObjectTransfer.writeObjectString(data, imageType);
		data.writeInt(width);
		data.writeInt(height);
		ObjectTransfer.writeObjectString(data, textDescription);
	}

	public void readObject(DataInputStream data) throws IOException {
		// version of the class definition (not evaluated)
		ObjectTransfer.readObjectString(data);
		imageData = ObjectTransfer.readObjectByteArray(data);
		imageType = ObjectTransfer.readObjectString(data);
		width = data.readInt();
		height = data.readInt();
		textDescription = ObjectTransfer.readObjectString(data);
	}
}
