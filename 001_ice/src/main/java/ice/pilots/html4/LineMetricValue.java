package ice.pilots.html4;

/**
 * The vertical metrics of one box on a line, as LineBox records them: the top and bottom of its
 * content and of its inline box, relative to the baseline until LineBox.doneLine moves them to
 * the top of the line.
 */
class LineMetricValue {
    /**
     * The box of the line that the metrics below belong to.
     */
    int boxId;
    int verticalAlign;
    int topOfContent;
    int topOfInline;
    int bottomOfInline;
    int bottomOfContent;
}
