/*
 * Turns mouse-wheel events into scrollbar moves. mouseWheelMoved picks the primary scrollbar, or
 * the secondary one when the primary is null or hidden, and passes it to scrollByUnits or
 * scrollByBlock according to the scroll type. Each of those sets the new value and then calls
 * fireAdjustment. fireAdjustment sends the scrollbar's own adjustment listeners a TRACK event with
 * the value the scrollbar actually kept, because AWT's setValue fires no event by itself.
 */
package ice.util.awt.jdk14;

import ice.debug.Debug;
import ice.util.alg.Listeners;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

//
// AWTMouseWheelListener scrolls the scrollbars 
//
public class AWTMouseWheelListener implements MouseWheelListener
{
	private Scrollbar primaryScrollbar	= null;
	private Scrollbar secondaryScrollbar	= null;

	//############################################################################
	// 	Listeners firing
	//############################################################################

	private static void
	fireListeners(Object obj, AdjustmentEvent evt)
	{
		if (evt == null) Debug.bug();
		// Asks Listeners for the i-th listener of obj and stops at the first null, so
		// Listeners.get alone decides how many listeners are called.
		for (int i = 0; ; i++) 
		{
			AdjustmentListener l = (AdjustmentListener)Listeners.get(obj,i);
			if (l == null) break;
			l.adjustmentValueChanged(evt);
		}
	}
	/**
	 * Either scrollbar may be null; mouseWheelMoved then skips it.
	 */
	public AWTMouseWheelListener(Scrollbar primaryScrollbar, Scrollbar secondaryScrollbar)
	{
		this.primaryScrollbar = primaryScrollbar;
		this.secondaryScrollbar = secondaryScrollbar;
	}
	//########################################################################
	//
	// Wheel scrolling: 
	//	
	//	scrolls by block or by units times the scroll amount
	//########################################################################

	//
	// mouseWheelMoved, event callback 
	//
	public void mouseWheelMoved(MouseWheelEvent e) 
	{
		if (e.getScrollAmount()!=0) 
		{
			Scrollbar s=null; // scrollbar

			s = primaryScrollbar;
			if (primaryScrollbar == null || !primaryScrollbar.isVisible())
			{
				s = secondaryScrollbar;
				if (secondaryScrollbar == null || !secondaryScrollbar.isVisible())
					return;
			}

			// no whole notch of rotation yet
			if (e.getWheelRotation()==0) return;
			// the sign of the wheel rotation
			int sign = 1; 
			// convert
			if (e.getWheelRotation()<0) sign = -1;
			if (e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				// Only the sign of the rotation is used. The distance is the scroll amount times
				// the unit increment, so an amount of 3, a unit increment of 10 and an upward turn
				// take a value of 50 to 20.
				scrollByUnits(s, sign, e.getScrollAmount());
			} else
				if (e.getScrollType()==MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
					// Moves exactly one block per event, however many notches were turned.
					scrollByBlock(s, sign);
				}
		}
	}
	//
	// scroll by screen page
	//
	protected void scrollByBlock(Scrollbar s, int direction) 
	{
		// compute new value for scrollbar
		int value = s.getValue()+s.getBlockIncrement()*(direction>0 ? 1 : -1);
		s.setValue(value);

		// the scrollbar clamps the value into its range
		fireAdjustment(s, AdjustmentEvent.TRACK, s.getValue());
	}

	//
	// scroll by lines
	//
	protected void scrollByUnits(Scrollbar s, int direction, int amount)
	{
		// compute new value for scrollbar
		int increment = amount;
		if (direction > 0) {
			increment *= s.getUnitIncrement();
		}else {
			increment *= -s.getUnitIncrement();
		}

		int oldValue = s.getValue();
		int newValue = oldValue + increment;
		// clamp on overflow
		if (increment > 0 && newValue < oldValue) {
			// A positive step that passes Integer.MAX_VALUE wraps to a smaller sum, so the target
			// is pinned to the maximum; the next branch does the same for the minimum.
			newValue = s.getMaximum();
		}else if (increment < 0 && newValue > oldValue) {
			newValue = s.getMinimum();
		}
		s.setValue(newValue);

		// The value is read back so listeners see the clamped result rather than the raw target.
		fireAdjustment(s, AdjustmentEvent.TRACK, s.getValue());
	}

	protected void fireAdjustment(Scrollbar s, int type, int value)
	{
		Object fl = null;
		AdjustmentListener[] listeners = s.getAdjustmentListeners();
		// A lone listener is passed by itself and several as the whole array; both forms go to
		// Listeners.get through fireListeners.
		if (listeners.length == 1) fl = listeners[0];
		else fl = listeners;
		if (listeners != null) 
		{
			AdjustmentEvent adjustEvent = 
				new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, type, value);
			fireListeners(fl, adjustEvent);
		}
	}
}
