/*
 * Translates page settings between StormPageFormat and AWT's PageAttributes in both directions,
 * using two static methods. stormPageFormatConverter reads the Storm page's width and height,
 * resolves them to a Storm page-size constant, maps that constant to an AWT MediaType, and then
 * copies the orientation. pageAttributesConverter runs the other way: it tests the AWT media
 * against a chain of equality checks and stores the matching Storm size and orientation. Both
 * methods write into a target the caller may supply, create a default target when given null, and
 * return that same target. The two mappings are not mirror images, since some sizes handled in one
 * direction have no case in the other.
 */
package ice.storm.print.jdk12;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.PageAttributes;
import java.awt.PageAttributes.MediaType;
import java.awt.PageAttributes.OrientationRequestedType;

/**
 * Holds no state; both methods are static and work only on the objects passed in.
 */
public class PageAttributesConverter {
    /**
     * Fills att from sf and returns att. The Storm size comes from the page's dimensions, not from
     * a stored size constant, so the MediaType depends on which constant findPageSize resolves
     * those truncated dimensions to.
     */
    public static PageAttributes stormPageFormatConverter(StormPageFormat sf,
            PageAttributes att) {
        // Each null argument is replaced by a fresh default. A null sf therefore yields the media
        // and orientation of a default StormPageFormat. A null att yields a new PageAttributes,
        // which the caller receives as the result.
        if (sf == null) sf = new StormPageFormat();
        if (att == null) att = new PageAttributes();

        // page size index as used by StormPageFormat
        int pageSize = StormPageFormat.findPageSize(
                new Dimension((int) sf.getPageWidth(), (int) sf.getPageHeight()));
        // The casts above drop fractions before the lookup, so a width of 612.7 and a height of
        // 792.4 are looked up as 612 x 792. There is no default branch: a size constant not listed
        // here, such as any JIS size, leaves att's media as it was, which for a new PageAttributes
        // is that class's default.
        switch (pageSize) {
        case StormPageFormat.NA_LETTER:
            att.setMedia(MediaType.LETTER);
            break;
        case StormPageFormat.TABLOID:
            att.setMedia(MediaType.TABLOID);
            break;
        case StormPageFormat.EXECUTIVE:
            att.setMedia(MediaType.EXECUTIVE);
            break;
        case StormPageFormat.NA_LEGAL:
            att.setMedia(MediaType.LEGAL);
            break;
        case StormPageFormat.LEDGER:
            att.setMedia(MediaType.LEDGER);
            break;
        case StormPageFormat.ISO_4A:
            att.setMedia(MediaType.ISO_4A0);
            break;
        case StormPageFormat.ISO_2A:
            att.setMedia(MediaType.ISO_2A0);
            break;
        case StormPageFormat.ISO_A0:
            att.setMedia(MediaType.ISO_A0);
            break;
        case StormPageFormat.ISO_A1:
            att.setMedia(MediaType.ISO_A1);
            break;
        case StormPageFormat.ISO_A2:
            att.setMedia(MediaType.ISO_A2);
            break;
        case StormPageFormat.ISO_A3:
            att.setMedia(MediaType.ISO_A3);
            break;
        case StormPageFormat.ISO_A4:
            att.setMedia(MediaType.ISO_A4);
            break;
        case StormPageFormat.ISO_A5:
            att.setMedia(MediaType.ISO_A5);
            break;
        case StormPageFormat.ISO_A6:
            att.setMedia(MediaType.ISO_A6);
            break;
        case StormPageFormat.ISO_A7:
            att.setMedia(MediaType.ISO_A7);
            break;
        case StormPageFormat.ISO_A8:
            att.setMedia(MediaType.ISO_A8);
            break;
        case StormPageFormat.ISO_A9:
            att.setMedia(MediaType.ISO_A9);
            break;
        case StormPageFormat.ISO_A10:
            att.setMedia(MediaType.ISO_A10);
            break;
        case StormPageFormat.ISO_4B:
            att.setMedia(MediaType.ISO_4A0);
            break;
        case StormPageFormat.ISO_2B:
            att.setMedia(MediaType.ISO_2A0);
            break;
        case StormPageFormat.ISO_B0:
            att.setMedia(MediaType.ISO_B0);
            break;
        case StormPageFormat.ISO_B1:
            att.setMedia(MediaType.ISO_B1);
            break;
        case StormPageFormat.ISO_B2:
            att.setMedia(MediaType.ISO_B2);
            break;
        case StormPageFormat.ISO_B3:
            att.setMedia(MediaType.ISO_B3);
            break;
        case StormPageFormat.ISO_B4:
            att.setMedia(MediaType.ISO_B4);
            break;
        case StormPageFormat.ISO_B5:
            att.setMedia(MediaType.ISO_B5);
            break;
        case StormPageFormat.ISO_B6:
            att.setMedia(MediaType.ISO_B6);
            break;
        case StormPageFormat.ISO_B7:
            att.setMedia(MediaType.ISO_B7);
            break;
        case StormPageFormat.ISO_B8:
            att.setMedia(MediaType.ISO_B8);
            break;
        case StormPageFormat.ISO_B9:
            att.setMedia(MediaType.ISO_B9);
            break;
        case StormPageFormat.ISO_B10:
            att.setMedia(MediaType.ISO_B10);
            break;
        case StormPageFormat.ISO_C0:
            att.setMedia(MediaType.ISO_C0);
            break;
        case StormPageFormat.ISO_C1:
            att.setMedia(MediaType.ISO_C1);
            break;
        case StormPageFormat.ISO_C2:
            att.setMedia(MediaType.ISO_C2);
            break;
        case StormPageFormat.ISO_C3:
            att.setMedia(MediaType.ISO_C3);
            break;
        case StormPageFormat.ISO_C4:
            att.setMedia(MediaType.ISO_C4);
            break;
        case StormPageFormat.ISO_C5:
            att.setMedia(MediaType.ISO_C5);
            break;
        case StormPageFormat.ISO_C6:
            att.setMedia(MediaType.ISO_C6);
            break;
        case StormPageFormat.ISO_C7:
            att.setMedia(MediaType.ISO_C7);
            break;
        case StormPageFormat.ISO_C8:
            att.setMedia(MediaType.ISO_C8);
            break;
        case StormPageFormat.ISO_C9:
            att.setMedia(MediaType.ISO_C9);
            break;
        case StormPageFormat.ISO_C10:
            att.setMedia(MediaType.ISO_C10);
            break;
        }
        // 0 = landscape, 1 = portrait
        switch (sf.getOrientation()) {
        // With no default branch, any orientation value other than these two leaves att's
        // requested orientation unchanged.
        case StormPageFormat.LANDSCAPE:
            att.setOrientationRequested(OrientationRequestedType.LANDSCAPE);
            break;
        case StormPageFormat.PORTRAIT:
            att.setOrientationRequested(OrientationRequestedType.PORTRAIT);
            break;
        }
        // The att passed in is modified in place and the same reference is returned, so a caller
        // holding it sees the change either way.
        return att;
    }

    /**
     * Fills sf from att and returns sf. Unlike the other direction, this matches the media object
     * itself, so several AWT names for the same sheet collapse onto one Storm size.
     */
    public static StormPageFormat pageAttributesConverter(PageAttributes att,
            StormPageFormat sf) {
        // Null inputs are replaced by defaults as in the method above, so a null att converts the
        // media and orientation of a default PageAttributes.
        if (att == null) att = new PageAttributes();
        if (sf == null) sf = new StormPageFormat();

        // Portrait is set first so that sf holds a known orientation even if the requested
        // orientation below matches neither tested value.
        sf.setOrientation(StormPageFormat.PORTRAIT);
        MediaType mediaType = att.getMedia();
        // Tests run top to bottom and the first match wins. Each ISO name is paired with the plain
        // AWT name of the same series, so both ISO_A4 and A4 set ISO_A4.
        if (mediaType.equals(MediaType.ISO_4A0)) {
            sf.setPageSize(StormPageFormat.ISO_4A);
        } else if (mediaType.equals(MediaType.ISO_2A0)) {
            sf.setPageSize(StormPageFormat.ISO_2A);
        } else if (mediaType.equals(MediaType.ISO_A0) || mediaType.equals(MediaType.A0)) {
            sf.setPageSize(StormPageFormat.ISO_A0);
        } else if (mediaType.equals(MediaType.ISO_A1) || mediaType.equals(MediaType.A1)) {
            sf.setPageSize(StormPageFormat.ISO_A1);
        } else if (mediaType.equals(MediaType.ISO_A2) || mediaType.equals(MediaType.A2)) {
            sf.setPageSize(StormPageFormat.ISO_A2);
        } else if (mediaType.equals(MediaType.ISO_A3) || mediaType.equals(MediaType.A3)) {
            sf.setPageSize(StormPageFormat.ISO_A3);
        } else if (mediaType.equals(MediaType.ISO_A4) || mediaType.equals(MediaType.A4)) {
            sf.setPageSize(StormPageFormat.ISO_A4);
        } else if (mediaType.equals(MediaType.ISO_A5) || mediaType.equals(MediaType.A5)) {
            sf.setPageSize(StormPageFormat.ISO_A5);
        } else if (mediaType.equals(MediaType.ISO_A6) || mediaType.equals(MediaType.A6)) {
            sf.setPageSize(StormPageFormat.ISO_A6);
        } else if (mediaType.equals(MediaType.ISO_A7) || mediaType.equals(MediaType.A7)) {
            sf.setPageSize(StormPageFormat.ISO_A7);
        } else if (mediaType.equals(MediaType.ISO_A8) || mediaType.equals(MediaType.A8)) {
            sf.setPageSize(StormPageFormat.ISO_A8);
        } else if (mediaType.equals(MediaType.ISO_A9) || mediaType.equals(MediaType.A9)) {
            sf.setPageSize(StormPageFormat.ISO_A9);
        } else if (mediaType.equals(MediaType.ISO_A10) || mediaType.equals(MediaType.A10)) {
            sf.setPageSize(StormPageFormat.ISO_A10);
        } else if (mediaType.equals(MediaType.ISO_B0) || mediaType.equals(MediaType.B0)) {
            sf.setPageSize(StormPageFormat.ISO_B0);
        } else if (mediaType.equals(MediaType.ISO_B1) || mediaType.equals(MediaType.B1)) {
            sf.setPageSize(StormPageFormat.ISO_B1);
        } else if (mediaType.equals(MediaType.ISO_B2) || mediaType.equals(MediaType.B2)) {
            sf.setPageSize(StormPageFormat.ISO_B2);
        } else if (mediaType.equals(MediaType.ISO_B3) || mediaType.equals(MediaType.B3)) {
            sf.setPageSize(StormPageFormat.ISO_B3);
        } else if (mediaType.equals(MediaType.ISO_B4) || mediaType.equals(MediaType.B4)
                || mediaType.equals(MediaType.ISO_B4_ENVELOPE)) {
            // Envelope media are folded into the sheet of the same series, so ISO_B4_ENVELOPE is
            // stored as ISO_B4. The envelope distinction is lost: converting back gives plain
            // ISO_B4 media.
            sf.setPageSize(StormPageFormat.ISO_B4);
        } else if (mediaType.equals(MediaType.ISO_B5) || mediaType.equals(MediaType.B5)
                || mediaType.equals(MediaType.ISO_B5_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_B5);
        } else if (mediaType.equals(MediaType.ISO_B6) || mediaType.equals(MediaType.B6)) {
            sf.setPageSize(StormPageFormat.ISO_B6);
        } else if (mediaType.equals(MediaType.ISO_B7) || mediaType.equals(MediaType.B7)) {
            sf.setPageSize(StormPageFormat.ISO_B7);
        } else if (mediaType.equals(MediaType.ISO_B8) || mediaType.equals(MediaType.B8)) {
            sf.setPageSize(StormPageFormat.ISO_B8);
        } else if (mediaType.equals(MediaType.ISO_B9) || mediaType.equals(MediaType.B9)) {
            sf.setPageSize(StormPageFormat.ISO_B9);
        } else if (mediaType.equals(MediaType.ISO_B10) || mediaType.equals(MediaType.B10)) {
            sf.setPageSize(StormPageFormat.ISO_B10);
        } else if (mediaType.equals(MediaType.JIS_B0)) {
            sf.setPageSize(StormPageFormat.JIS_B0);
        } else if (mediaType.equals(MediaType.JIS_B1)) {
            sf.setPageSize(StormPageFormat.JIS_B1);
        } else if (mediaType.equals(MediaType.JIS_B2)) {
            sf.setPageSize(StormPageFormat.JIS_B2);
        } else if (mediaType.equals(MediaType.JIS_B3)) {
            sf.setPageSize(StormPageFormat.JIS_B3);
        } else if (mediaType.equals(MediaType.JIS_B4)) {
            sf.setPageSize(StormPageFormat.JIS_B4);
        } else if (mediaType.equals(MediaType.JIS_B5)) {
            sf.setPageSize(StormPageFormat.JIS_B5);
        } else if (mediaType.equals(MediaType.JIS_B6)) {
            sf.setPageSize(StormPageFormat.JIS_B6);
        } else if (mediaType.equals(MediaType.JIS_B7)) {
            sf.setPageSize(StormPageFormat.JIS_B7);
        } else if (mediaType.equals(MediaType.JIS_B8)) {
            sf.setPageSize(StormPageFormat.JIS_B8);
        } else if (mediaType.equals(MediaType.JIS_B9)) {
            sf.setPageSize(StormPageFormat.JIS_B9);
        } else if (mediaType.equals(MediaType.JIS_B10)) {
            sf.setPageSize(StormPageFormat.JIS_B10);
        } else if (mediaType.equals(MediaType.ISO_C0) || mediaType.equals(MediaType.C0)
                || mediaType.equals(MediaType.ISO_C0_ENVELOPE)) {
            // As with the B series, ISO_Cn, Cn and the matching ISO envelope all map to the one
            // ISO_Cn constant; for example, ISO_C5_ENVELOPE becomes ISO_C5.
            sf.setPageSize(StormPageFormat.ISO_C0);
        } else if (mediaType.equals(MediaType.ISO_C1) || mediaType.equals(MediaType.C1)
                || mediaType.equals(MediaType.ISO_C1_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C1);
        } else if (mediaType.equals(MediaType.ISO_C2) || mediaType.equals(MediaType.C2)
                || mediaType.equals(MediaType.ISO_C2_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C2);
        } else if (mediaType.equals(MediaType.ISO_C3) || mediaType.equals(MediaType.C3)
                || mediaType.equals(MediaType.ISO_C3_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C3);
        } else if (mediaType.equals(MediaType.ISO_C4) || mediaType.equals(MediaType.C4)
                || mediaType.equals(MediaType.ISO_C4_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C4);
        } else if (mediaType.equals(MediaType.ISO_C5) || mediaType.equals(MediaType.C5)
                || mediaType.equals(MediaType.ISO_C5_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C5);
        } else if (mediaType.equals(MediaType.ISO_C6) || mediaType.equals(MediaType.C6)
                || mediaType.equals(MediaType.ISO_C6_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C6);
        } else if (mediaType.equals(MediaType.ISO_C7) || mediaType.equals(MediaType.C7)
                || mediaType.equals(MediaType.ISO_C7_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C7);
        } else if (mediaType.equals(MediaType.ISO_C8) || mediaType.equals(MediaType.C8)
                || mediaType.equals(MediaType.ISO_C8_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C8);
        } else if (mediaType.equals(MediaType.ISO_C9) || mediaType.equals(MediaType.C9)
                || mediaType.equals(MediaType.ISO_C9_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C9);
        } else if (mediaType.equals(MediaType.ISO_C10) || mediaType.equals(MediaType.C10)
                || mediaType.equals(MediaType.ISO_C10_ENVELOPE)) {
            sf.setPageSize(StormPageFormat.ISO_C10);
        } else if (mediaType.equals(MediaType.TABLOID)) {
            // AWT's TABLOID media is stored under the Storm LEDGER constant rather than the Storm
            // TABLOID constant.
            sf.setPageSize(StormPageFormat.LEDGER);
        } else if (mediaType.equals(MediaType.LETTER) || mediaType.equals(MediaType.NA_LETTER)
                || mediaType.equals(MediaType.NOTE)) {
            // NOTE joins LETTER and NA_LETTER under the letter size.
            sf.setPageSize(StormPageFormat.NA_LETTER);
        } else if (mediaType.equals(MediaType.LEGAL) || mediaType.equals(MediaType.NA_LEGAL)) {
            sf.setPageSize(StormPageFormat.NA_LEGAL);
        } else if (mediaType.equals(MediaType.EXECUTIVE)) {
            sf.setPageSize(StormPageFormat.EXECUTIVE);
        } else {
            // Any media not tested above falls back to letter size, so sf always receives a page
            // size from this chain.
            sf.setPageSize(StormPageFormat.NA_LETTER);
        }

        // Only the two tested values overwrite the portrait default set earlier.
        OrientationRequestedType orientation = att.getOrientationRequested();
        if (orientation.equals(OrientationRequestedType.PORTRAIT)) {
            sf.setOrientation(StormPageFormat.PORTRAIT);
        } else if (orientation.equals(OrientationRequestedType.LANDSCAPE)) {
            sf.setOrientation(StormPageFormat.LANDSCAPE);
        }
        // sf is updated in place and the same reference is returned.
        return sf;
    }
}
