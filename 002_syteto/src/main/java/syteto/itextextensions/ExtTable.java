package syteto.itextextensions;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Table;

/**
 * An iText table that also takes its cell padding and cell spacing under the
 * HTML names used by the PDF report weblets.
 */
public class ExtTable extends Table
{
	/**
	 * Creates a table of the given columns and rows.
	 * @param columns the number of columns
	 * @param rows the number of rows
	 * @throws BadElementException if the number of columns is less than 1
	 */
	public ExtTable(int columns, int rows) throws BadElementException
	{
		super(columns, rows);
	}


	/**
	 * Sets the space between the border and the contents of each cell.
	 * @param cellpadding the padding
	 */
	public void setCellpadding(float cellpadding)
	{
		// The HTML name cellpadding maps to iText's padding, the space inside each cell.
		setPadding(cellpadding);
	}


	/**
	 * Sets the space between the cells.
	 * @param cellspacing the spacing
	 */
	public void setCellspacing(float cellspacing)
	{
		// The HTML name cellspacing maps to iText's spacing, the space between the cells.
		setSpacing(cellspacing);
	}
}
