/*
 * Keeps one ordered list of selector items per diagram index, with the number of diagrams fixed at
 * construction. Items are appended per index and read back as an array. Indexes outside 0 to
 * numDiagrams - 1 throw ArrayIndexOutOfBoundsException.
 */
package syteto.webadmininterface;

import java.util.Vector;

public class AnalyseLoadtestResultDiagramSelector {

  private Vector[] diagramSelector = null;

  public AnalyseLoadtestResultDiagramSelector(int numDiagrams) {
    diagramSelector = new Vector[numDiagrams];
    int i; for (i = 0; i < numDiagrams; i++) {
      diagramSelector[i] = new Vector();
    }
  }

  /**
   * clearPreviousItems replaces the list first, so the new item becomes the only one for that
   * diagram.
   */
  public void addSelectorItem(int diagramIndex, AnalyseLoadtestResultDiagramSelectorItem item, boolean clearPreviousItems) {
    if (clearPreviousItems) {
      diagramSelector[diagramIndex] = new Vector();
    }
    diagramSelector[diagramIndex].addElement(item);
  }

  /**
   * Returns a fresh array in insertion order, which is empty if nothing was added for that index.
   */
  public AnalyseLoadtestResultDiagramSelectorItem[] getSelectedItems(int diagramIndex) {
    AnalyseLoadtestResultDiagramSelectorItem[] result = new AnalyseLoadtestResultDiagramSelectorItem[diagramSelector[diagramIndex].size()];
    int i; for (i = 0; i < diagramSelector[diagramIndex].size(); i++) {
      result[i] = (AnalyseLoadtestResultDiagramSelectorItem) diagramSelector[diagramIndex].elementAt(i);
    }
    return result;
  }

}
