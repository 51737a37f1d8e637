package ice.pilots.html4;

/**
 * Makes the components of one toolkit for the HTML pilot. ThePilot loads
 * <code>ice.pilots.html4.&lt;toolkit&gt;.TheFactory</code> by name.
 */
public abstract class ComponentFactory {

  /** Creates the document pane the pilot shows its document in. */
  protected abstract DocPaneXml createDocPane();

  /** The CSS media the documents are laid out for, e.g. "screen". */
  protected abstract String getMedia();

  protected abstract void dispose();

  /**
   * Reads a mouse button setting: "left" or "0" gives 0, "right" or "1" gives 1, and "none" gives
   * -1, which matches no button. Anything else, null included, keeps the default.
   */
  public static int parseButton(String text, int def) {
    if (text == null) {
      return def;
    }
    // Trimmed first, so " left " still counts as left.
    text = text.trim();
    if (text.equalsIgnoreCase("none")) {
      return -1;
    }
    if (text.equalsIgnoreCase("left")) {
      return 0;
    }
    if (text.equalsIgnoreCase("right")) {
      return 1;
    }
    try {
      int b = Integer.parseInt(text);
      // Any negative number folds to -1, the no-button value; other numbers pass through, so "2"
      // gives 2.
      return b < 0 ? -1 : b;
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
