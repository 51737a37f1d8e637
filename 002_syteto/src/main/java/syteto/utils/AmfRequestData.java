package syteto.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import syteto.amf.AmfBodies;
import syteto.amf.AmfData;
import syteto.amf.AmfDataInstance;
import syteto.amf.AmfFlatMapElement;
import syteto.amf.AmfTreeFlatMap;

/**
 * The recorded content of an AMF request (application/x-amf), in which a generated load test
 * replaces single values by the values of its variables before it sends the request. A value is
 * addressed by its element id in the web admin's AMF view, counted in the headers and in the bodies
 * apart. The value keeps its AMF type where the variable's text fits it (else it goes as a string);
 * all other bytes are sent as recorded. Length fields of headers and bodies that are not -1 change
 * by the bytes their values gained or lost.
 */
public class AmfRequestData
{
	private byte[] content;
	private AmfData amfData;
	/**
	 * Sorted by start offset, so toByteArray can copy the gaps in order. A second replacement of
	 * the same value overwrites the first.
	 */
	private TreeMap replacements = new TreeMap();     // Integer start offset -> Object[] { Integer end offset, byte[] new bytes }

	/**
	 * @param content the recorded request content, one char per byte as the generated programs
	 *        hold it
	 * @throws IOException if the content is no AMF message
	 */
	public AmfRequestData(String content) throws IOException
	{
		// ISO-8859-1 maps each char from 0 to 255 to the one byte it stands for, so AMF offsets
		// are positions in this array.
		this.content = content.getBytes("ISO-8859-1");
		amfData = new AmfData(this.content);
	}

	public void replaceValueInAmfBodies(int uniqueAmfId, String value) throws IOException
	{
		replaceValue(amfData.getBodies(), uniqueAmfId, value);
	}

	public void replaceValueInAmfHeaders(int uniqueAmfId, String value) throws IOException
	{
		replaceValue(amfData.getHeaders(), uniqueAmfId, value);
	}

	private void replaceValue(AmfBodies bodies, int uniqueAmfId, String value) throws IOException
	{
		AmfFlatMapElement[] elements = new AmfTreeFlatMap(bodies).getElements();
		for (int i = 0; i < elements.length; i++) {
			AmfDataInstance element = elements[i].getElement();
			// Only simple values with a known offset count. The first element with the id wins.
			if (element.getId() == uniqueAmfId && element.isSimpleDataType() && element.getStartOffset() >= 0) {
				// Offsets refer to the recorded content, which is never changed, so replacements
				// do not shift each other.
				replacements.put(new Integer(element.getStartOffset()), new Object[] { new Integer(element.getEndOffset()), encode(element.getDataType(), value) });
				return;
			}
		}
		throw new IllegalArgumentException("no AMF value with id " + uniqueAmfId);
	}

	/**
	 * @return the content with the replaced values
	 */
	public byte[] toByteArray() throws IOException
	{
		// This is a copy, so length fields never enter replacements. The method can be called
		// again after further replacements.
		TreeMap all = new TreeMap(replacements);
		addLengthFields(amfData.getHeaders(), all);
		addLengthFields(amfData.getBodies(), all);

		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 256);
		int pos = 0;
		for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int start = ((Integer) entry.getKey()).intValue();
			Object[] replacement = (Object[]) entry.getValue();
			// The entries must not overlap: each one starts at or after the end of the previous
			// one.
			out.write(content, pos, start - pos);
			out.write((byte[]) replacement[1]);
			pos = ((Integer) replacement[0]).intValue();
		}
		out.write(content, pos, content.length - pos);
		return out.toByteArray();
	}

	private void addLengthFields(AmfBodies bodies, TreeMap all) throws IOException
	{
		for (int i = 0; i < bodies.size(); i++) {
			int start = bodies.getBody(i).getStartOffset();
			int end = bodies.getBody(i).getEndOffset();
			// This is the big-endian 32-bit length just before the body. 0xFFFFFFFF reads as -1
			// and is left as it is.
			int length = ((content[start - 4] & 0xFF) << 24) | ((content[start - 3] & 0xFF) << 16) | ((content[start - 2] & 0xFF) << 8) | (content[start - 1] & 0xFF);
			if (length == -1)
				continue;
			int delta = 0;
			for (Iterator it = replacements.subMap(new Integer(start), new Integer(end)).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Object[] replacement = (Object[]) entry.getValue();
				// A recorded value of 9 bytes replaced by 12 bytes adds 3.
				delta += ((byte[]) replacement[1]).length - (((Integer) replacement[0]).intValue() - ((Integer) entry.getKey()).intValue());
			}
			if (delta == 0)
				continue;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
			new DataOutputStream(bytes).writeInt(length + delta);
			// Replaces the four length bytes at start-4.
			all.put(new Integer(start - 4), new Object[] { new Integer(start), bytes.toByteArray() });
		}
	}

	/**
	 * The value as an AMF value of the recorded type.
	 */
	private static byte[] encode(int dataType, String value) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// AMF3 type codes start at AMF3_BASE, and the marker written is the code minus AMF3_BASE.
		boolean amf3 = dataType >= AmfDataInstance.AMF3_BASE;
		Double number = null;
		// Text that is no number leaves number null, so the value falls through to a string.
		try {
			if (value != null)
				number = Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
		}
		if (value == null)
			out.writeByte(amf3 ? AmfDataInstance.AMF3_NULL - AmfDataInstance.AMF3_BASE : AmfDataInstance.AMF0_NULL);
		else if ((dataType == AmfDataInstance.AMF0_NUMBER || dataType == AmfDataInstance.AMF0_DATE) && number != null) {
			out.writeByte(dataType);
			out.writeDouble(number.doubleValue());
			if (dataType == AmfDataInstance.AMF0_DATE)
				out.writeShort(0);                  // time zone, unused
		}
		else if (dataType == AmfDataInstance.AMF0_BOOLEAN) {
			out.writeByte(dataType);
			// Any text but "true" (case ignored) is false.
			out.writeByte(value.trim().equalsIgnoreCase("true") ? 1 : 0);
		}
		else if (dataType == AmfDataInstance.AMF0_LONG_STRING || dataType == AmfDataInstance.AMF0_XML_DOCUMENT) {
			byte[] b = value.getBytes("UTF-8");
			out.writeByte(dataType);
			out.writeInt(b.length);
			out.write(b);
		}
		else if (dataType == AmfDataInstance.AMF3_FALSE || dataType == AmfDataInstance.AMF3_TRUE)
			out.writeByte(value.trim().equalsIgnoreCase("true") ? 3 : 2);
		else if (dataType == AmfDataInstance.AMF3_INTEGER && number != null && number.doubleValue() == Math.rint(number.doubleValue()) && Math.abs(number.doubleValue()) < 0x10000000) {
			out.writeByte(4);
			writeU29(out, number.intValue() & 0x1FFFFFFF);
		}
		else if ((dataType == AmfDataInstance.AMF3_INTEGER || dataType == AmfDataInstance.AMF3_DOUBLE || dataType == AmfDataInstance.AMF3_DATE) && number != null) {
			out.writeByte(dataType == AmfDataInstance.AMF3_DATE ? 8 : 5);
			if (dataType == AmfDataInstance.AMF3_DATE)
				writeU29(out, 1);                   // inline, no reference
			out.writeDouble(number.doubleValue());
		}
		else if (amf3) {                            // XML keeps its marker, all else goes as a string
			byte[] b = value.getBytes("UTF-8");
			out.writeByte(dataType == AmfDataInstance.AMF3_XML_DOC || dataType == AmfDataInstance.AMF3_XML ? dataType - AmfDataInstance.AMF3_BASE : 6);
			// Inline string header: a length of 3 gives the U29 value 7.
			writeU29(out, (b.length << 1) | 1);
			out.write(b);
		}
		else {
			byte[] b = value.getBytes("UTF-8");
			// The AMF0 string length is 16 bits, so longer text switches to the long string type.
			if (b.length > 0xFFFF) {
				out.writeByte(AmfDataInstance.AMF0_LONG_STRING);
				out.writeInt(b.length);
			} else {
				out.writeByte(AmfDataInstance.AMF0_STRING);
				out.writeShort(b.length);
			}
			out.write(b);
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Writes the variable length unsigned 29 bit integer of AMF3.
	 */
	private static void writeU29(DataOutputStream out, int value) throws IOException
	{
		// Each byte holds seven bits, with the high bit marking that more follow, so 300 is
		// written as 0x82 0x2C. Values from 0x200000 up take four bytes, and the last byte carries
		// eight bits.
		if (value < 0x80)
			out.writeByte(value);
		else if (value < 0x4000) {
			out.writeByte((value >> 7) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else if (value < 0x200000) {
			out.writeByte((value >> 14) | 0x80);
			out.writeByte(((value >> 7) & 0x7F) | 0x80);
			out.writeByte(value & 0x7F);
		}
		else {
			out.writeByte((value >> 22) | 0x80);
			out.writeByte(((value >> 15) & 0x7F) | 0x80);
			out.writeByte(((value >> 8) & 0x7F) | 0x80);
			out.writeByte(value & 0xFF);
		}
	}
}
