/*
 * Collects selector items in insertion order, keeping duplicates, and finds them by name.
 */
package syteto.webadmininterface;

import java.util.Vector;

public class AnalyseLoadtestResultDiagramSelectorList {

  private Vector listVector = new Vector();

  public void addEntry(AnalyseLoadtestResultDiagramSelectorItem item) {
    listVector.addElement(item);
  }

  /**
   * Copies the entries into a new array of the current size, which is empty when nothing was
   * added.
   */
  public AnalyseLoadtestResultDiagramSelectorItem[] getAllEntries() {
    AnalyseLoadtestResultDiagramSelectorItem[] result = new AnalyseLoadtestResultDiagramSelectorItem[listVector.size()];
    int i; for (i = 0; i < listVector.size(); i++) {
      result[i] = (AnalyseLoadtestResultDiagramSelectorItem) listVector.elementAt(i);
    }
    return result;
  }

  /**
   * A linear search that returns the first item whose name equals selectorName exactly, or null if
   * none does. A null selectorName makes compareTo throw.
   */
  public AnalyseLoadtestResultDiagramSelectorItem getEntryByName(String selectorName) {
    int i; for (i = 0; i < listVector.size(); i++) {
      AnalyseLoadtestResultDiagramSelectorItem item = (AnalyseLoadtestResultDiagramSelectorItem) listVector.elementAt(i);
      if (item.getSelectorName().compareTo(selectorName) == 0) return item;
    }
    return null;
  }

}
