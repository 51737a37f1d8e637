package syteto.itextextensions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtTableTest
{
	@Test
	public void cellPaddingAndSpacingReachTheTableInBothForms() throws Exception
	{
		ExtTable table = new ExtTable(2, 3);
		table.setCellpadding(3);
		table.setCellspacing(5);
		assertEquals(3.0f, table.getPadding(), 0.0f);
		assertEquals(5.0f, table.getSpacing(), 0.0f);
		table.setCellpadding(1.5f);
		table.setCellspacing(2.5f);
		assertEquals(1.5f, table.getPadding(), 0.0f);
		assertEquals(2.5f, table.getSpacing(), 0.0f);
	}
}
