/*
 * Builds a per-page table of the inner loops that cover each page of the display list, then uses
 * it to decide whether a new inner loop between two page breaks would nest cleanly. The
 * constructor walks every page break's inner loop actions and maps their start and end page breaks
 * to page numbers through DisplayListCache. It appends the loop's unique key to each page in that
 * range. canAdd compares the last key recorded on the start page with the last one on the end
 * page, using the table as it stood at construction.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.PageBreakActionHandler;
import syteto.proxysniffer.PageBreakActionInnerLoop;

import java.util.Vector;

public class PopupManageItemCheckInnerLoopOverlapping
    {
    // per page: "-1" followed by the unique keys of all inner loops covering that page
    Vector[] javaLoopIdVector = null;

    public PopupManageItemCheckInnerLoopOverlapping(DisplayListCache displayListCache)
        {
        DisplayListCacheItem[] displayListCacheItem = displayListCache.getItemListPageBreaks();

        javaLoopIdVector = new Vector[displayListCacheItem.length];
        for (int i = 0; i < displayListCacheItem.length; i++)
            {
            javaLoopIdVector[i] = new Vector();
            javaLoopIdVector[i].addElement(new String("-1"));
            }

        for (int i = 0; i < displayListCacheItem.length; i++)
            {
            PageBreakActionInnerLoop [] pageBreakActionInnerLoop = displayListCacheItem[i].
                getProxyDataRecord().getHttpPageBreak().getPageBreakActionHandler().getPageBreakActionsInnerLoops();
            // Within one page break its loops are appended in descending key order, so the
            // smallest of their keys ends up last on each page they cover.
            PageBreakActionHandler.sortByUniqueKeyReverse(pageBreakActionInnerLoop);

            for (int j = 0; j < pageBreakActionInnerLoop.length; j++)
                {
                DisplayListCacheItem dlcItemStart = displayListCache.getItem(pageBreakActionInnerLoop[j].getStartPageBreakId());
                DisplayListCacheItem dlcItemEnd = displayListCache.getItem(pageBreakActionInnerLoop[j].getEndPageBreakId());
                // Loops whose start or end page break is missing from the cache are skipped and
                // mark no page.
                if (dlcItemStart == null || dlcItemEnd == null) continue;
                int pageStart = displayListCache.getItemPageNumber(dlcItemStart.getDisplayIndex());
                int pageEnd = displayListCache.getItemPageNumber(dlcItemEnd.getDisplayIndex());
                for (int k = pageStart; k <= pageEnd; k ++)
                    {
                    // Example: a loop with key "K" running from page 2 to page 4 appends "K" to
                    // vectors 1, 2 and 3.
                    javaLoopIdVector[k - 1].addElement(pageBreakActionInnerLoop[j].getUniqueKey());
                    }
                }
            }
        }

    public boolean canAdd(DisplayListCache displayListCache, long startPbid, long endPbid)
        {
        DisplayListCacheItem dlcItemStart = displayListCache.getItem(startPbid);
        DisplayListCacheItem dlcItemEnd = displayListCache.getItem(endPbid);
        // A start or end id missing from the cache always rejects the new loop.
        if (dlcItemStart == null || dlcItemEnd == null) return false;
        int pageStart = displayListCache.getItemPageNumber(dlcItemStart.getDisplayIndex());
        int pageEnd = displayListCache.getItemPageNumber(dlcItemEnd.getDisplayIndex());
        String innermostLoopStart = (String) javaLoopIdVector[pageStart - 1].lastElement();
        String innermostLoopEnd = (String) javaLoopIdVector[pageEnd - 1].lastElement();
        // True only when both pages have the same innermost key, including both being "-1". For
        // example, start page last "K" and end page last "-1" gives false, because the new loop
        // would cross the border of "K".
        return innermostLoopStart.compareTo(innermostLoopEnd) == 0;
        }

    }
