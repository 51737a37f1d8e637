/*
 * Builds a tree of FramesetInfo nodes as nested frameset elements are opened and closed, and lays
 * the root out in a given rectangle. beginFrameset and endFrameset must be called in matching
 * pairs: curFrameset follows the innermost linked frameset, and unlinkedDepth counts framesets
 * that found no free slot in their parent, so that their end calls leave curFrameset alone. Every
 * FramesetInfo, linked or not, stays in allFramesetInfos for onload dispatch and size updates.
 */
package ice.pilots.html4;

import ice.storm.Viewport;

import java.util.Vector;

// Keeps the tree of FramesetInfo objects built from the frameset
// elements of a DDocument, and lays out the root frameset.

class FramesetData {    
  private ThePilot pilot;
  protected final Vector allFramesetInfos = new Vector();
  FramesetInfo frameset = null;
  FramesetInfo curFrameset = null; // notes the last open frameset in the tree
  private int unlinkedDepth = 0; // open framesets that were not linked into the tree
  
  FramesetData(ThePilot pilot) {
    this.pilot = pilot;
  }
  
  void dispose() {
    if (frameset != null) {
        // The field is cleared before dispose runs, so a re-entrant call finds null and does
        // nothing.
        FramesetInfo refToDispose = frameset;
        frameset = null;
        refToDispose.dispose();
        }
  }
  
  void sendFramesetOnload() {
    DDocument doc = pilot.getDDocument();
    if (doc == null) return;
    // Load events go out in the order the framesets were begun, so outer framesets come before
    // inner ones.
    for (int x = 0, max = allFramesetInfos.size(); x != max; x++) {
        FramesetInfo fsInfo = (FramesetInfo)allFramesetInfos.elementAt(x);
        // 13: onload event
        doc.processEvent(DOMEvent.LOAD, fsInfo.framesetElem);
        }
  }
  
  void layout(int x, int y, int w, int h) {
    if (frameset != null) {
      frameset.layout(x, y, w, h);
    }
  }
  
  void beginFrameset(DElement entryNotLeaf, 
    int[] requests_x, 
    int[] bases_x, 
    int[] requests_y, 
    int[] bases_y,
    FramesDivider divider,
    String parentViewportName) {
    // orientation: 1 for rows, 2 for columns
    int orient = (requests_y.length > 1) ? FramesetInfo.VERTICAL_ORIENTATION : FramesetInfo.HORIZONTAL_ORIENTATION;
    // More than one row request means vertical orientation; for example, rows "50%,50%" gives
    // requests_y a length of 2.
    FramesetInfo fsInfo = new FramesetInfo(entryNotLeaf, requests_x, bases_x, 
        requests_y, bases_y, orient);
    fsInfo.setParentViewportName(parentViewportName);
    allFramesetInfos.addElement(fsInfo);
    if (frameset == null) {
        frameset = fsInfo;
        curFrameset = fsInfo;
    } else if (curFrameset.canAddChild()) {
        // The divider belongs to the parent frameset, which receives its drag moves.
        divider.setFramesetInfo(curFrameset);
        curFrameset.addChild(fsInfo, divider);
        curFrameset = fsInfo;
    } else {
        // A frameset with no free slot is listed but not linked, and curFrameset stays on the full
        // parent.
        unlinkedDepth++;
    }
  }
  
  void updateFramesetInfo(DElement frameSet, 
                          int[] requests_x, 
                          int[] bases_x, 
                          int[] requests_y, 
                          int[] bases_y) 
  {
    int max;
    if (allFramesetInfos != null && 
        (max = allFramesetInfos.size()) != 0)
    {
        for (int x = 0; x != max; x++) 
        {
           FramesetInfo fsInfo = (FramesetInfo)allFramesetInfos.elementAt(x);
           // Matching is by element identity, not equality.
           if (fsInfo.framesetElem == frameSet)
               fsInfo.upDateSizes(requests_x, bases_x, requests_y, bases_y);
        }
    }
  }
  
  void endFrameset() {
  // set current
	if (unlinkedDepth > 0) {
		// An end that matches an unlinked begin only lowers the count, since curFrameset never
		// moved for that begin.
		unlinkedDepth--;
	} else if (curFrameset != null) {
		curFrameset = curFrameset.getParent();
    }
  }
  
  // returns true if frame handled
  boolean addFramesetChild(Viewport frame, FramesDivider divider) {
    FramesetInfo frset = curFrameset;
    // Returns false when no frameset is open or the current one is full, leaving the frame to the
    // caller.
    if (frset == null) return false;
    if (frset.canAddChild()) {
      frset.addChild(frame, divider); 
      divider.setFramesetInfo(frset);
      return true;
	} else {
      return false;
    }       
  }

} // end FramesetData
