/*
 * Turns mouse wheel events into scroll bar moves, using the first bar if it exists and is visible,
 * otherwise the second. Only the sign of the wheel rotation is used; the static helpers do the
 * arithmetic and call setValue on the chosen bar.
 */
package ice.util.swing.jdk14;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

/** Implementation of MouseWheelListener that performs scrollings
*/
public class SwingMouseWheelListener implements MouseWheelListener
{
	/** used if not null and visible */
	private JScrollBar	primaryBar = null;
	/** used if primaryBar==null || !primaryBar.isVisible() */
	private JScrollBar	secondaryBar = null;
	
	/** ctor */
	public SwingMouseWheelListener(JScrollBar bar, JScrollBar secondaryBar)
	{
		this.primaryBar = bar;
		this.secondaryBar = secondaryBar;
	}
	
    /* (non-Javadoc)
     * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
     */
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // A zero scroll amount leaves both bars untouched.
        if (e.getScrollAmount() != 0)
        {
        	int direction = 0;
        	JScrollBar bar = primaryBar;
        	// The second bar is consulted only when the first is null or hidden; if neither
        	// qualifies the event is ignored.
        	if (primaryBar == null || !primaryBar.isVisible())
        	{
        		bar = secondaryBar;
        		if (bar == null || !bar.isVisible())
        		{
        			return;	// no bar
        		}
        	}
        	
        	if (e.getWheelRotation() == 0)
        	{
        		return;	// no whole notch of rotation yet
        	}
        	// Reduce the rotation to -1 or 1, so several notches in one event scroll the same as
        	// one.
        	direction = e.getWheelRotation() < 0 ? -1 : 1;
        	
        	if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
		    {
		        scrollByUnits(bar, direction, e.getScrollAmount());
		    }
		    else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
		    {
		        // Block scrolling ignores the scroll amount and moves by exactly one block
		        // increment.
		        scrollByBlock(bar, direction);
		    }
        }
    }

    static void scrollByBlock(JScrollBar bar, int direction)
    {
	    bar.setValue(bar.getValue() + bar.getBlockIncrement(direction) * (direction > 0 ? 1 : -1));
    }

    static void scrollByUnits(JScrollBar bar, int direction, int amount)
    {
        int delta = amount;

        if (direction > 0)
        {
            // E.g. amount 3, unit increment 16, direction 1 gives delta 48; direction -1 gives
            // -48.
            delta *= bar.getUnitIncrement(direction);
        }
        else
        {
            delta *= -bar.getUnitIncrement(direction);
        }

        int oldValue = bar.getValue();
        int newValue = oldValue + delta;

        // Check for overflow.
        if (delta > 0 && newValue < oldValue)
        {
            // If adding a positive delta wrapped past Integer.MAX_VALUE, jump to the maximum
            // instead of a negative value.
            newValue = bar.getMaximum();
        }
        else if (delta < 0 && newValue > oldValue)
        {
            newValue = bar.getMinimum();
        }
        bar.setValue(newValue);
    }

}
