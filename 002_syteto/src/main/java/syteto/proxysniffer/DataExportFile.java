package syteto.proxysniffer;

import syteto.utils.Lib;
import syteto.webadmininterface.WebAdminHashtable;

import java.math.BigDecimal;
import java.util.Vector;

/**
 * An export of measured data, built line by line, that is shown or saved as CSV text or as an
 * HTML table. Text items are put in double quotes, numbers use the given decimal character, and a
 * comment line starts with the comment character. With a table header the first line that is
 * neither empty nor a comment is the header of the table.
 */
public class DataExportFile
{
	/**
	 * The kind of a finished line, kept as an Integer in its first slot.
	 */
	private static final int LINE_ITEMS = 0;
	private static final int LINE_COMMENT = 1;
	private static final int LINE_EMPTY = 2;

	private String filename = null;
	private char fieldSeparator = ';';
	private char decimalChar = '.';
	private char commentChar = '#';
	private boolean tableHeader = false;

	/** The finished lines: each one is an Object[] { Integer kind, Vector items or String comment }. */
	private Vector lines = new Vector();

	/**
	 * The line being built; nextLine stores it and starts a fresh item line.
	 */
	private int lineKind = LINE_ITEMS;
	private Vector lineItems = new Vector();
	private String lineComment = null;

	/**
	 * @param filename the name the export is kept and offered under.
	 * @param fieldSeparator the separator of the CSV fields, e.g. ';' or ','.
	 * @param decimalChar the decimal character of numbers, e.g. '.' or ','.
	 */
	public DataExportFile(String filename, char fieldSeparator, char decimalChar)
	{
		this.filename = filename;
		this.fieldSeparator = fieldSeparator;
		this.decimalChar = decimalChar;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setCommentChar(char commentChar)
	{
		this.commentChar = commentChar;
	}

	public void setTableHeader(boolean tableHeader)
	{
		this.tableHeader = tableHeader;
	}

	public void addTextItem(String text)
	{
		// A null text becomes an empty quoted item.
		if (text == null)
			text = "";
		StringBuffer sb = new StringBuffer(text.length() + 2);
		sb.append('"');
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A quote inside the text is doubled for CSV: a"b becomes "a""b".
			if (c == '"')
				sb.append('"');
			sb.append(c);
		}
		sb.append('"');
		// Each item holds its CSV form first and its plain text second; toHtmlTable shows the
		// plain text.
		lineItems.addElement(new String[] { sb.toString(), text });
	}

	public void addIntItem(int value)
	{
		String s = Integer.toString(value);
		lineItems.addElement(new String[] { s, s });
	}

	/**
	 * A number with the given count of digits after the decimal character.
	 */
	public void addFloatItem(float value, int numDigitsAfterDot)
	{
		String s;
		// NaN and the infinities cannot become a BigDecimal, so they are written as Float.toString
		// gives them.
		if (Float.isNaN(value) || Float.isInfinite(value))
			s = Float.toString(value);
		else
			s = new BigDecimal(Float.toString(value)).setScale(numDigitsAfterDot, BigDecimal.ROUND_HALF_UP).toPlainString().replace('.', decimalChar);
		lineItems.addElement(new String[] { s, s });
	}

	public void addEmptyItem()
	{
		lineItems.addElement(new String[] { "", "" });
	}

	/**
	 * Makes the current line a comment line; nextLine ends it.
	 */
	public void addCommentLine(String comment)
	{
		// Items already added to this line are dropped when nextLine ends it as a comment.
		lineKind = LINE_COMMENT;
		lineComment = comment;
	}

	/**
	 * Makes the current line an empty line; nextLine ends it.
	 */
	public void addEmptyLine()
	{
		lineKind = LINE_EMPTY;
		lineItems = new Vector();
	}

	public void nextLine()
	{
		// The kind set last decides what the line is.
		if (lineKind == LINE_COMMENT)
			lines.addElement(new Object[] { new Integer(LINE_COMMENT), lineComment });
		else if (lineKind == LINE_EMPTY)
			lines.addElement(new Object[] { new Integer(LINE_EMPTY), null });
		else
			lines.addElement(new Object[] { new Integer(LINE_ITEMS), lineItems });
		lineKind = LINE_ITEMS;
		lineItems = new Vector();
		lineComment = null;
	}

	/**
	 * The finished lines as CSV text, with CR LF line ends.
	 */
	public String toCsvText()
	{
		StringBuffer sb = new StringBuffer(4096);
		for (int i = 0; i < lines.size(); i++)
		{
			Object[] line = (Object[]) lines.elementAt(i);
			int kind = ((Integer) line[0]).intValue();
			if (kind == LINE_COMMENT)
			{
				sb.append(commentChar);
				sb.append((String) line[1]);
			}
			else if (kind == LINE_ITEMS)
			{
				Vector items = (Vector) line[1];
				for (int k = 0; k < items.size(); k++)
				{
					if (k > 0)
						sb.append(fieldSeparator);
					sb.append(((String[]) items.elementAt(k))[0]);
				}
			}
			// Empty lines still get a line end, so blank lines stay in the CSV.
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * The finished lines as an HTML table; comment and empty lines span all columns.
	 */
	public String toHtmlTable()
	{
		// The widest item line sets the column count, at least 1, so the COLSPAN of comment and
		// empty lines covers the whole table.
		int columns = 1;
		for (int i = 0; i < lines.size(); i++)
		{
			Object[] line = (Object[]) lines.elementAt(i);
			if (((Integer) line[0]).intValue() == LINE_ITEMS)
				columns = Math.max(columns, ((Vector) line[1]).size());
		}

		StringBuffer sb = new StringBuffer(4096);
		sb.append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2>\r\n");
		// With a table header, only the first item line uses TH. Comment and empty lines before it
		// do not use up the header.
		boolean headerDone = !tableHeader;
		for (int i = 0; i < lines.size(); i++)
		{
			Object[] line = (Object[]) lines.elementAt(i);
			int kind = ((Integer) line[0]).intValue();
			sb.append("<TR>");
			if (kind == LINE_COMMENT)
				sb.append("<TD COLSPAN=" + columns + ">" + Lib.toHtmlText((String) line[1]) + "</TD>");
			else if (kind == LINE_EMPTY)
				sb.append("<TD COLSPAN=" + columns + ">&nbsp;</TD>");
			else
			{
				String cell = headerDone ? "TD" : "TH";
				headerDone = true;
				Vector items = (Vector) line[1];
				for (int k = 0; k < items.size(); k++)
				{
					String text = ((String[]) items.elementAt(k))[1];
					// The plain text is escaped for HTML, not the quoted CSV form. An empty item
					// shows &nbsp;.
					sb.append("<" + cell + " NOWRAP>" + (text.length() == 0 ? "&nbsp;" : Lib.toHtmlText(text)) + "</" + cell + ">");
				}
			}
			sb.append("</TR>\r\n");
		}
		sb.append("</TABLE>\r\n");
		return sb.toString();
	}

	/**
	 * Keeps the export in the web admin's hashtable under its file name, where
	 * ExportDataFileDisplayWeblet finds it.
	 */
	public void putToWebAdminHashtable()
	{
		WebAdminHashtable.setAttribute(filename, this);
	}
}
