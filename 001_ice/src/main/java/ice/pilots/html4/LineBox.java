/*
 * Collects the vertical metrics of every inline box placed on one line, then shifts them so the
 * top of the line sits at zero. treatInlineBox is called once per box. It unpacks the line
 * parameters into a LineMetricValue placed around the baseline by its vertical-align code, and
 * widens the running minTop/bottomOfContent extent. doneLine must then run once: it shifts every
 * stored metric and fixes the line height and baseline. Only after that do getLineParameters and
 * getNormalizedBaseline answer, and getYDeflectionOfChunk returns the shifted top of a box.
 */
package ice.pilots.html4;

import ice.debug.Debug;

public class LineBox {

    /**
     * Set only by doneLine; both normalized getters throw until it is true.
     */
    boolean _normalized;

    /**
     *  Content height inherited from the parent box, used for the
     *  vertical-align offsets of the raised and lowered alignments.
     */
    public int _inheritedContentHeight;

    /**
     * Both extents start at the opposite extreme so the first box that widens them replaces them.
     * They are baseline-relative (negative means above) until doneLine turns bottomOfContent into
     * the line height and resets minTop to 0.
     */
    private int minTop = Integer.MAX_VALUE;
    private int bottomOfContent = Integer.MIN_VALUE;
    /**
     * Written only for code 142, holding that box's quarter-height deflection, which doneLine adds
     * to the shift of code-142 metrics; with several such boxes the last one wins.
     */
    private int bottomOfInline;
    /**
     * Written only for code 141, holding that box's quarter-height deflection, which doneLine
     * subtracts from the shift of code-141 metrics; the last such box wins.
     */
    private int boxId;

    /**
     * Distance from the normalized line top down to the baseline, set by doneLine to -minTop.
     */
    private int normalizedBaseline;

    private int count;
    /**
     * Only the first count slots are filled; capacity starts at 3 and doubles when full.
     */
    private LineMetricValue[] metrics = new LineMetricValue[3];

    /**
     * when a CSSBox calls this method effectively determines the position
     * of the line
     */
    void treatInlineBox(long lineParams, int boxId, int v_align) {
        // A zero parameter word records nothing, so the box does not affect the line at all.
        if (lineParams == 0) {
            return;
        }
        LineMetricValue metric = new LineMetricValue();
        metric.boxId = boxId;
        metric.verticalAlign = v_align;

        int height    = CSSBox.unwrapLineHeight(lineParams);
        int ascent    = CSSBox.unwrapAscent(lineParams);
        int descent   = CSSBox.unwrapDescent(lineParams);
        // Without an explicit line height the content height is used, which makes the leading
        // below zero.
        if (height == 0) {
            height = ascent + descent;
        }
        int leadingOverTwo = 0;
        if (height > 0) {
            // Example: ascent 12, descent 4, height 20 gives round(-4 / 2f) = -2, so the
            // half-leading is negative when the line height exceeds the font height.
            leadingOverTwo = Math.round((ascent + descent - height) / 2f);
            // I am not sure if this is right, but it seems to make sense...
        }
        switch(v_align) {
            // Code 16 is anchored at the line top rather than the baseline and does not widen the
            // extents here; doneLine only lets its bottom stretch the line.
            case 16:
                metric.topOfContent = -leadingOverTwo;
                metric.topOfInline = 0;
                metric.bottomOfInline = height;
                metric.bottomOfContent = metric.bottomOfInline + leadingOverTwo;
                break;

            // Same shape as code 140 but it leaves the extents alone, because doneLine later moves
            // the whole box down to the line bottom.
            case 17:
                metric.topOfContent = -ascent;
                metric.topOfInline = metric.topOfContent + leadingOverTwo;
                metric.bottomOfInline = metric.topOfInline + height;
                metric.bottomOfContent = descent;

                break;

            // Example with ascent 12, descent 4, height 20: content -12..4, inline box -14..6, so
            // minTop becomes -14 and bottomOfContent 6.
            case 140:
                metric.topOfContent = -ascent;
                metric.topOfInline = metric.topOfContent + leadingOverTwo;
                metric.bottomOfInline = metric.topOfInline + height;
                metric.bottomOfContent = descent;
                if (metric.topOfInline < minTop) {
                    minTop = metric.topOfInline;
                }
                if (metric.bottomOfInline > bottomOfContent) {
                    bottomOfContent = metric.bottomOfInline;
                }
                break;

            case 141:
            case 142:
                // Integer quarter of the inherited height, e.g. 20 gives 5. It is parked in a
                // field so that doneLine can apply it to every metric of the same code.
                int deflection = _inheritedContentHeight / 4; // who are these numbers?

                if (v_align == 142) {
                    bottomOfInline = deflection;
                }
                else {
                    this.boxId = deflection;
                }

                metric.topOfContent = -ascent;
                metric.topOfInline = metric.topOfContent + leadingOverTwo;
                metric.bottomOfInline = metric.topOfInline + height;
                metric.bottomOfContent = descent;

                if (metric.bottomOfInline > bottomOfContent) {
                    bottomOfContent = metric.bottomOfInline;
                }
                if (metric.topOfInline < minTop) {
                    minTop = metric.topOfInline;
                }
                break;

            case 143:
                // Example: an inherited height of 20 puts the content top at -round(80 / 5f) =
                // -16.
                metric.topOfContent = -Math.round((_inheritedContentHeight * 4) / 5f);
                metric.topOfInline = metric.topOfContent + leadingOverTwo;
                metric.bottomOfInline = metric.topOfInline + height;
                metric.bottomOfContent = metric.bottomOfInline + leadingOverTwo;

                if (metric.bottomOfInline > bottomOfContent) {
                    bottomOfContent = metric.bottomOfInline;
                }
                if (metric.topOfInline < minTop) {
                    minTop = metric.topOfInline;
                }
                break;

            case 144:
                // fix me!!!! than is just temp, makes me happy!
                int tempHeight = ascent + descent;
                // With no inherited height the integer fallback is used: content height 16 gives
                // -(16 / 5) - 16 / 2 = -3 - 8 = -11.
                if (_inheritedContentHeight != 0) {
                    metric.topOfContent =  Math.round(-(_inheritedContentHeight / 3f) -  tempHeight / 2f);
                }
                else {
                    metric.topOfContent =  Math.round(-(tempHeight / 5) -  tempHeight / 2);
                }
                metric.topOfInline = metric.topOfContent + leadingOverTwo;
                metric.bottomOfInline = metric.topOfInline + height;
                metric.bottomOfContent = metric.bottomOfInline + leadingOverTwo;
                if (metric.topOfInline < minTop) {
                    minTop = metric.topOfInline;
                }
                if (metric.bottomOfInline > bottomOfContent) {
                    bottomOfContent = metric.bottomOfInline;
                }
                break;

            case 145:
                // Here the box is built upward from its bottom: an inherited height of 20 puts the
                // inline bottom at 5 and, with height 20, the top at -15.
                metric.bottomOfInline =  Math.round(_inheritedContentHeight / 4f);
                metric.bottomOfContent = metric.bottomOfInline + leadingOverTwo;
                metric.topOfInline = metric.bottomOfInline - height;
                metric.topOfContent = metric.topOfInline - leadingOverTwo;
                if (metric.topOfInline < minTop) {
                    minTop = metric.topOfInline;
                }
                if (metric.bottomOfInline > bottomOfContent) {
                    bottomOfContent = metric.bottomOfInline;
                }
                break;

            // The metric is still stored below with all offsets zero, and doneLine leaves unknown
            // codes unshifted.
            default:
                if (Debug.trace) {
                    Debug.trace("Unsupported Vertical-align parameter: " + v_align);
                }
                break;
        }

        // lets store the thing:
        _passes++;
        // Grows by doubling so that repeated calls stay cheap; the static counters record passes
        // and growths.
        if (count == metrics.length) {
            LineMetricValue[] tmp = new LineMetricValue[metrics.length * 2];
            System.arraycopy(metrics, 0, tmp, 0, metrics.length);
            metrics = tmp;
            _expansions++;
        }
        metrics[count++] = metric;
   }

   /**
    *  This is called when CSS has been applied.
    *  Causes the structure to become immutable and read-only (I think)
    *  After this the caller should call getLineParameters
    */
   //
   // The idea is this:
   // I want the content height and baseline for the line
   // these might get adjusted because for example line-height is set to 200%
   // it might be better to stick some extra line metrics in each CSSBox
   // I don't imagine this is necessary.

    public void doneLine() {

        // An empty line normalizes to zero height without touching any metric.
        if (count == 0) {
            //TODO mark it as immutable...
            bottomOfContent = 0;
            minTop = 0;
            _normalized = true;
            return;
        }

        int i;

        // This first pass must finish before bottomOfContent is turned into a height, since it may
        // still lower minTop.
        for (i = 0; i < count; i++) {
            // the aligning text bottom here is normalized against the top of the line
            if (metrics[i].verticalAlign == 17) {
                int height  = metrics[i].bottomOfInline - metrics[i].topOfInline;

                // this is a way of steering the alignment text bottom to avoid crossing the upper boundary
                // I can't actually figure out why this works.

                if (height > bottomOfContent - minTop) {
                   // Example: with extent -14..6 (span 20), a code-17 box of height 24 moves
                   // minTop to 6 - 24 = -18, so the line is tall enough for it.
                   minTop = bottomOfContent - height;
                }
            }
        }

        // From here bottomOfContent is the line height measured from the top: -14..6 becomes 20.
        bottomOfContent = bottomOfContent - minTop;

        // ok now lets normalize

        for (i = 0; i < count; i++) {
            // Metrics are handled in insertion order, so bottomOfContent may grow while this loop
            // runs.
            switch(metrics[i].verticalAlign) {

            case 16:
                if (metrics[i].bottomOfInline > bottomOfContent) {
                    bottomOfContent = metrics[i].bottomOfInline;
                }
                break;

            case 17:
                // Example: line height 20 and a box bottom of 6 give a deflection of 14, moving
                // the whole box down so that its bottom touches the line bottom.
                int deflection = bottomOfContent - metrics[i].bottomOfInline;
                metrics[i].topOfContent += deflection;
                metrics[i].topOfInline += deflection;
                metrics[i].bottomOfInline += deflection;
                metrics[i].bottomOfContent += deflection;
                if (metrics[i].bottomOfInline > bottomOfContent) {
                    bottomOfContent = metrics[i].bottomOfInline;
                }
                break;

           case 141:
                // Moves the box into line coordinates by -minTop, then offsets it by the stored
                // code-141 deflection in the opposite direction from code 142.
                metrics[i].topOfContent  -= minTop - boxId;
                metrics[i].topOfInline   -= minTop - boxId;
                metrics[i].bottomOfInline -=minTop -boxId;
                metrics[i].bottomOfContent -=minTop -boxId;
                 break;

           case 142:
                metrics[i].topOfContent  -= minTop + bottomOfInline;
                metrics[i].topOfInline   -= minTop + bottomOfInline;
                metrics[i].bottomOfInline -= minTop + bottomOfInline;
                metrics[i].bottomOfContent -= minTop + bottomOfInline;
                break;

           case 140:
           case 143:
           case 144:
           case 145:
                metrics[i].topOfContent -= minTop;
                metrics[i].topOfInline -= minTop;
                metrics[i].bottomOfInline -= minTop;
                metrics[i].bottomOfContent -= minTop;
                break;

           }
        }

        // Example: minTop -14 puts the baseline 14 below the line top.
        normalizedBaseline = -minTop;

        // Reset because all metrics are now relative to the line top.
        minTop = 0;

        _normalized = true;
    }

    public long getLineParameters(){
        if (!_normalized) {
            throw new ice.util.UnsupportedOperationException("Programmer error: LineBox not normalized");
        }

        // Only the line height is packed; the other two parameters are zero.
        long lineHeightParams = CSSBox.wrapDescentAscent(0, 0, bottomOfContent);

        if (bottomOfContent < -300) {
            Debug.p("Warning, uninitialized bottom of lineBox");
        }
        return lineHeightParams;
    }

    public int getYDeflectionOfChunk(int chunkId) {
        // Scans the whole array, including null slots past count, and returns the first matching
        // box. It does not check _normalized, so before doneLine the top is baseline-relative.
        for(int i = 0; i < metrics.length; i++) {
            if (metrics[i] != null && metrics[i].boxId == chunkId) {
                return metrics[i].topOfContent;
            }
        }
        return 0;
    }

    public int getNormalizedBaseline() {
        if (!_normalized) {
            throw new ice.util.UnsupportedOperationException("Programmer error: LineBox not normalized");
        }
        return normalizedBaseline;
    }

    /**
     * Static, so the counters are shared by every LineBox; treatInlineBox increments them.
     */
    static int _passes;
    static int _expansions;
}
