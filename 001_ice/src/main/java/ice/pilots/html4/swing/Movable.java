package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectBox;

/**
 * A component in the document panel that follows the box it stands for. After layout and on
 * scrolling the panel hands it the box position in panel coordinates and whether the box shows.
 */
interface Movable {
  ObjectBox getBox();

  /**
   * x and y are in panel coordinates, already shifted by the scroll position.
   */
  void syncDom(int x, int y, boolean visible);
}
