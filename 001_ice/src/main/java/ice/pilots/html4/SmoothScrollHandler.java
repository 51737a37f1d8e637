/*
 * Animates scrolling of the pilot's DocPane by turning each request into a PageData action, which
 * captures the current scroll position and pane size and posts itself to the event thread. Each
 * run of that action calls doScrollRequest. That call moves the pane a little and posts the same
 * action again until a stop condition holds, so one request becomes a chain of small steps.
 */
package ice.pilots.html4;

import ice.storm.DocPane;

class SmoothScrollHandler extends ScrollHandler
{

    SmoothScrollHandler(ThePilot pilot)
    {
	super(pilot);
	// Field initializers run after super returns, so pilot, which its declaration below sets to
	// null, is assigned again here before any PageData reads it.
	this.pilot = pilot;
    }

    @Override
    public boolean scrollRequest(int howToScroll)
    {
	PageData pageData = new PageData(this);
	pageData.howToScroll = howToScroll;
	pageData.postToEventThread(0); // Scroll immediately (and repeat)
	return true;
    }

    @Override
    public boolean scrollRequest(int x, int y)
    {
	PageData pageData = new PageData(this);
	pageData.scrollToGivenPos = true;
	pageData.requestX = x;
	pageData.requestY = y;
	pageData.postToEventThread(0); // Scroll immediately (and repeat)
	return true;
    }

    void doScrollRequest(PageData pageData)
    {
	DocPane docPane = pilot.getDocPane();
	if(pageData.scrollToGivenPos)
	{
	    if(!docPane.isVisibleOnScreen(pageData.requestX, pageData.requestY))
	    {
		// Moves one pixel per step from the position captured at request time toward the requested
		// point, and stops once the requested point is visible.
		if(pageData.x < pageData.requestX)
		    pageData.x++;
		else if(pageData.x > pageData.requestX)
		    pageData.x--;
		if(pageData.y < pageData.requestY)
		    pageData.y++;
		else if(pageData.y > pageData.requestY)
		    pageData.y--;
		docPane.setScrollPosition(pageData.x, pageData.y);
		pageData.postToEventThread(2);
	    }
	}
	else
	{
	    switch(pageData.howToScroll)
	    {
	    // The offset grows by one on each run from the captured start, so the pane shows start,
	    // start+1, up to start+49, and the chain stops after 50 runs.
	    case 40: // down
		docPane.setScrollPosition(pageData.x, pageData.y + pageData.shift);
		pageData.shift++;
		if(pageData.shift < 50)
		    pageData.postToEventThread(step);
		break;
	    case 38: // up
		docPane.setScrollPosition(pageData.x, pageData.y - pageData.shift);
		pageData.shift++;
		if(pageData.shift < 50)
		    pageData.postToEventThread(step);
		break;
	    case 39: // right
		docPane.setScrollPosition(pageData.x + pageData.shift, pageData.y);
		pageData.shift++;
		if(pageData.shift < 50)
		    pageData.postToEventThread(step);
		break;
	    case 37: // left
		docPane.setScrollPosition(pageData.x - pageData.shift, pageData.y);
		pageData.shift++;
		if(pageData.shift < 50)
		    pageData.postToEventThread(step);
		break;
	    // Steps x and y back by one pixel each toward the top-left corner and reposts with 10
	    // until both reach zero.
	    case 36: // home
		if(pageData.y > 0 || pageData.x > 0)
		{
		    if(pageData.x > 0)
			pageData.x--;
		    if(pageData.y > 0)
			pageData.y--;
		    docPane.setScrollPosition(pageData.x, pageData.y);
		    pageData.postToEventThread(10);
		}
		break;
	    // Works like the arrow cases but runs until shift reaches the pane height captured at
	    // request time, so a 600-pixel pane moves at most 599 pixels.
	    case 34: // page down
		docPane.setScrollPosition(pageData.x, pageData.y + pageData.shift);
		pageData.shift++;
		if(pageData.shift < pageData.height)
		    pageData.postToEventThread(step);
		break;
	    case 33: // page up
		docPane.setScrollPosition(pageData.x, pageData.y - pageData.shift);
		pageData.shift++;
		if(pageData.shift < pageData.height)
		    pageData.postToEventThread(step);
		break;
	    }
	}
    }
    final int step = 15;
    ThePilot pilot = null;

    private static class PageData extends DocAction
    {
	int x, y, width, height;
	private SmoothScrollHandler handler;

	/**
	 * Position and size are read once here; every later step works from these copies, not from the
	 * pane's live scroll position.
	 */
	PageData(SmoothScrollHandler handler)
	{
	    super(handler.pilot.getDDocument());
	    this.handler = handler;
	    DocPane docPane = handler.pilot.getDocPane();
	    x = docPane.getScrollX();
	    y = docPane.getScrollY();
	    width = docPane.getPaneWidth();
	    height = docPane.getPaneHeight();
	}

	protected void doit(DDocument doc)
	{
	    handler.doScrollRequest(this);
	}
	boolean scrollToGivenPos;
	int requestX, requestY;
	int howToScroll;
	int shift;
    }

}
