package syteto.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Class to store line of text and line number as item of the variable-random order list.
 * Each line of text obtains, in addition to the line number and the actual text of the line,
 * a random index value used to sort the lines into a random order.
 */
class VarRandomInputFileReaderItem {

	private int lineNumber = 0;
	/**
	 * Stays 0.0f until setRandomIndex is called, so items that never get an index all compare
	 * equal.
	 */
	private float randomIndex = 0.0f;
    private String line = null;

	/**
	 * Constructor to initialize members of the item 
	 * @param lineNumber Line number of line of text 
	 * @param line Actual text of the line (without line terminator)
	 */
	VarRandomInputFileReaderItem(int lineNumber, String line) {
		super();
		this.lineNumber = lineNumber;
		this.line = line;
	}

	/**
	 * Setter for random index
	 * @param randomIndex the random sort index of the input file line
	 */
	void setRandomIndex(float randomIndex) {
		this.randomIndex = randomIndex;
	}

	/**
	 * Getter for line number of line of text
	 * @return the line number of input-line 
	 */
	int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Getter for line of text
	 * @return the actual text of the input-line 
	 */
	String getLine() {
		return this.line;
	}

	/**
	 * Sort members of array ascending according to random index value
	 * @param arr array of input-items
	 */
	static void sortByRandomIndex(VarRandomInputFileReaderItem[] arr) {
		// Equal indices return 0. Arrays.sort on objects is stable, so such items keep their
		// current relative order.
		Arrays.sort(arr, new Comparator() {
			public int compare(Object o1, Object o2) {
				float idx1 = ((VarRandomInputFileReaderItem) o1).randomIndex;
				float idx2 = ((VarRandomInputFileReaderItem) o2).randomIndex;
				if (idx1 > idx2) {
					return 1;
				} else {
					if (idx1 < idx2) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		});

	}
}
