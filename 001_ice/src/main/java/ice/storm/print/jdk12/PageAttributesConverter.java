package ice.storm.print.jdk12;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.PageAttributes;
import java.awt.PageAttributes.MediaType;
import java.awt.PageAttributes.OrientationRequestedType;

/**
 * Translates page settings both ways between StormPageFormat's numeric page-size index and
 * orientation code and AWT's PageAttributes. Both methods fill and return the object passed as the
 * second argument, and create one when it is null.
 */
public class PageAttributesConverter {
    /**
     * Writes the media and orientation of sf into att. A field with no matching index or code
     * keeps the value att had on entry, so a fresh PageAttributes keeps its own default there.
     */
    public static PageAttributes stormPageFormatConverter(StormPageFormat sf,
            PageAttributes att) {
        // Null arguments are replaced by default-constructed objects, so the result is never null.
        if (sf == null) sf = new StormPageFormat();
        if (att == null) att = new PageAttributes();

        // page size index as used by StormPageFormat
        int pageSize = StormPageFormat.findPageSize(
                new Dimension((int) sf.getPageWidth(), (int) sf.getPageHeight()));
        // Width and height are cut to whole numbers before the lookup, so 595.9 becomes 595. An
        // index with no case leaves the media unchanged. This includes 42 to 52, which
        // pageAttributesConverter sets for the JIS B sizes.
        switch (pageSize) {
        case 0:
            att.setMedia(MediaType.LETTER);
            break;
        case 1:
            att.setMedia(MediaType.TABLOID);
            break;
        case 2:
            att.setMedia(MediaType.EXECUTIVE);
            break;
        case 3:
            att.setMedia(MediaType.LEGAL);
            break;
        case 4:
            att.setMedia(MediaType.LEDGER);
            break;
        case 5:
            att.setMedia(MediaType.ISO_4A0);
            break;
        case 6:
            att.setMedia(MediaType.ISO_2A0);
            break;
        case 7:
            att.setMedia(MediaType.ISO_A0);
            break;
        case 8:
            att.setMedia(MediaType.ISO_A1);
            break;
        case 9:
            att.setMedia(MediaType.ISO_A2);
            break;
        case 10:
            att.setMedia(MediaType.ISO_A3);
            break;
        case 11:
            att.setMedia(MediaType.ISO_A4);
            break;
        case 12:
            att.setMedia(MediaType.ISO_A5);
            break;
        case 13:
            att.setMedia(MediaType.ISO_A6);
            break;
        case 14:
            att.setMedia(MediaType.ISO_A7);
            break;
        case 15:
            att.setMedia(MediaType.ISO_A8);
            break;
        case 16:
            att.setMedia(MediaType.ISO_A9);
            break;
        case 17:
            att.setMedia(MediaType.ISO_A10);
            break;
        case 18:
            att.setMedia(MediaType.ISO_4A0);
            break;
        case 19:
            att.setMedia(MediaType.ISO_2A0);
            break;
        case 20:
            att.setMedia(MediaType.ISO_B0);
            break;
        case 21:
            att.setMedia(MediaType.ISO_B1);
            break;
        case 22:
            att.setMedia(MediaType.ISO_B2);
            break;
        case 23:
            att.setMedia(MediaType.ISO_B3);
            break;
        case 24:
            att.setMedia(MediaType.ISO_B4);
            break;
        case 25:
            att.setMedia(MediaType.ISO_B5);
            break;
        case 26:
            att.setMedia(MediaType.ISO_B6);
            break;
        case 27:
            att.setMedia(MediaType.ISO_B7);
            break;
        case 28:
            att.setMedia(MediaType.ISO_B8);
            break;
        case 29:
            att.setMedia(MediaType.ISO_B9);
            break;
        case 30:
            att.setMedia(MediaType.ISO_B10);
            break;
        case 31:
            att.setMedia(MediaType.ISO_C0);
            break;
        case 32:
            att.setMedia(MediaType.ISO_C1);
            break;
        case 33:
            att.setMedia(MediaType.ISO_C2);
            break;
        case 34:
            att.setMedia(MediaType.ISO_C3);
            break;
        case 35:
            att.setMedia(MediaType.ISO_C4);
            break;
        case 36:
            att.setMedia(MediaType.ISO_C5);
            break;
        case 37:
            att.setMedia(MediaType.ISO_C6);
            break;
        case 38:
            att.setMedia(MediaType.ISO_C7);
            break;
        case 39:
            att.setMedia(MediaType.ISO_C8);
            break;
        case 40:
            att.setMedia(MediaType.ISO_C9);
            break;
        case 41:
            att.setMedia(MediaType.ISO_C10);
            break;
        }
        // 0 = landscape, 1 = portrait
        switch (sf.getOrientation()) {
        // Only 0 and 1 are recognized; any other code leaves the requested orientation in att as
        // it was.
        case 0:
            att.setOrientationRequested(OrientationRequestedType.LANDSCAPE);
            break;
        case 1:
            att.setOrientationRequested(OrientationRequestedType.PORTRAIT);
            break;
        }
        return att;
    }

    /**
     * Reads media and orientation from att into sf. The media chain is tested in order and the
     * first match wins. Each branch folds the ISO name and its short alias onto one index. For
     * example, A4 and ISO_A4 both give 11, which stormPageFormatConverter turns back into ISO_A4.
     */
    public static StormPageFormat pageAttributesConverter(PageAttributes att,
            StormPageFormat sf) {
        if (att == null) att = new PageAttributes();
        if (sf == null) sf = new StormPageFormat();

        // Portrait is the starting orientation. It stays only if the orientation in att matches
        // neither branch below.
        sf.setOrientation(1);
        MediaType mediaType = att.getMedia();
        if (mediaType.equals(MediaType.ISO_4A0)) {
            sf.setPageSize(5);
        } else if (mediaType.equals(MediaType.ISO_2A0)) {
            sf.setPageSize(6);
        } else if (mediaType.equals(MediaType.ISO_A0) || mediaType.equals(MediaType.A0)) {
            sf.setPageSize(7);
        } else if (mediaType.equals(MediaType.ISO_A1) || mediaType.equals(MediaType.A1)) {
            sf.setPageSize(8);
        } else if (mediaType.equals(MediaType.ISO_A2) || mediaType.equals(MediaType.A2)) {
            sf.setPageSize(9);
        } else if (mediaType.equals(MediaType.ISO_A3) || mediaType.equals(MediaType.A3)) {
            sf.setPageSize(10);
        } else if (mediaType.equals(MediaType.ISO_A4) || mediaType.equals(MediaType.A4)) {
            sf.setPageSize(11);
        } else if (mediaType.equals(MediaType.ISO_A5) || mediaType.equals(MediaType.A5)) {
            sf.setPageSize(12);
        } else if (mediaType.equals(MediaType.ISO_A6) || mediaType.equals(MediaType.A6)) {
            sf.setPageSize(13);
        } else if (mediaType.equals(MediaType.ISO_A7) || mediaType.equals(MediaType.A7)) {
            sf.setPageSize(14);
        } else if (mediaType.equals(MediaType.ISO_A8) || mediaType.equals(MediaType.A8)) {
            sf.setPageSize(15);
        } else if (mediaType.equals(MediaType.ISO_A9) || mediaType.equals(MediaType.A9)) {
            sf.setPageSize(16);
        } else if (mediaType.equals(MediaType.ISO_A10) || mediaType.equals(MediaType.A10)) {
            sf.setPageSize(17);
        } else if (mediaType.equals(MediaType.ISO_B0) || mediaType.equals(MediaType.B0)) {
            sf.setPageSize(20);
        } else if (mediaType.equals(MediaType.ISO_B1) || mediaType.equals(MediaType.B1)) {
            sf.setPageSize(21);
        } else if (mediaType.equals(MediaType.ISO_B2) || mediaType.equals(MediaType.B2)) {
            sf.setPageSize(22);
        } else if (mediaType.equals(MediaType.ISO_B3) || mediaType.equals(MediaType.B3)) {
            sf.setPageSize(23);
        } else if (mediaType.equals(MediaType.ISO_B4) || mediaType.equals(MediaType.B4)
                || mediaType.equals(MediaType.ISO_B4_ENVELOPE)) {
            // Envelope types share the index of the plain sheet size, so converting back yields
            // ISO_B4, not the envelope type. The B5 and C sizes below work the same way.
            sf.setPageSize(24);
        } else if (mediaType.equals(MediaType.ISO_B5) || mediaType.equals(MediaType.B5)
                || mediaType.equals(MediaType.ISO_B5_ENVELOPE)) {
            sf.setPageSize(25);
        } else if (mediaType.equals(MediaType.ISO_B6) || mediaType.equals(MediaType.B6)) {
            sf.setPageSize(26);
        } else if (mediaType.equals(MediaType.ISO_B7) || mediaType.equals(MediaType.B7)) {
            sf.setPageSize(27);
        } else if (mediaType.equals(MediaType.ISO_B8) || mediaType.equals(MediaType.B8)) {
            sf.setPageSize(28);
        } else if (mediaType.equals(MediaType.ISO_B9) || mediaType.equals(MediaType.B9)) {
            sf.setPageSize(29);
        } else if (mediaType.equals(MediaType.ISO_B10) || mediaType.equals(MediaType.B10)) {
            sf.setPageSize(30);
        } else if (mediaType.equals(MediaType.JIS_B0)) {
            // JIS B sizes get their own indices 42 to 52, separate from the ISO B range 20 to 30.
            sf.setPageSize(42);
        } else if (mediaType.equals(MediaType.JIS_B1)) {
            sf.setPageSize(43);
        } else if (mediaType.equals(MediaType.JIS_B2)) {
            sf.setPageSize(44);
        } else if (mediaType.equals(MediaType.JIS_B3)) {
            sf.setPageSize(45);
        } else if (mediaType.equals(MediaType.JIS_B4)) {
            sf.setPageSize(46);
        } else if (mediaType.equals(MediaType.JIS_B5)) {
            sf.setPageSize(47);
        } else if (mediaType.equals(MediaType.JIS_B6)) {
            sf.setPageSize(48);
        } else if (mediaType.equals(MediaType.JIS_B7)) {
            sf.setPageSize(49);
        } else if (mediaType.equals(MediaType.JIS_B8)) {
            sf.setPageSize(50);
        } else if (mediaType.equals(MediaType.JIS_B9)) {
            sf.setPageSize(51);
        } else if (mediaType.equals(MediaType.JIS_B10)) {
            sf.setPageSize(52);
        } else if (mediaType.equals(MediaType.ISO_C0) || mediaType.equals(MediaType.C0)
                || mediaType.equals(MediaType.ISO_C0_ENVELOPE)) {
            sf.setPageSize(31);
        } else if (mediaType.equals(MediaType.ISO_C1) || mediaType.equals(MediaType.C1)
                || mediaType.equals(MediaType.ISO_C1_ENVELOPE)) {
            sf.setPageSize(32);
        } else if (mediaType.equals(MediaType.ISO_C2) || mediaType.equals(MediaType.C2)
                || mediaType.equals(MediaType.ISO_C2_ENVELOPE)) {
            sf.setPageSize(33);
        } else if (mediaType.equals(MediaType.ISO_C3) || mediaType.equals(MediaType.C3)
                || mediaType.equals(MediaType.ISO_C3_ENVELOPE)) {
            sf.setPageSize(34);
        } else if (mediaType.equals(MediaType.ISO_C4) || mediaType.equals(MediaType.C4)
                || mediaType.equals(MediaType.ISO_C4_ENVELOPE)) {
            sf.setPageSize(35);
        } else if (mediaType.equals(MediaType.ISO_C5) || mediaType.equals(MediaType.C5)
                || mediaType.equals(MediaType.ISO_C5_ENVELOPE)) {
            sf.setPageSize(36);
        } else if (mediaType.equals(MediaType.ISO_C6) || mediaType.equals(MediaType.C6)
                || mediaType.equals(MediaType.ISO_C6_ENVELOPE)) {
            sf.setPageSize(37);
        } else if (mediaType.equals(MediaType.ISO_C7) || mediaType.equals(MediaType.C7)
                || mediaType.equals(MediaType.ISO_C7_ENVELOPE)) {
            sf.setPageSize(38);
        } else if (mediaType.equals(MediaType.ISO_C8) || mediaType.equals(MediaType.C8)
                || mediaType.equals(MediaType.ISO_C8_ENVELOPE)) {
            sf.setPageSize(39);
        } else if (mediaType.equals(MediaType.ISO_C9) || mediaType.equals(MediaType.C9)
                || mediaType.equals(MediaType.ISO_C9_ENVELOPE)) {
            sf.setPageSize(40);
        } else if (mediaType.equals(MediaType.ISO_C10) || mediaType.equals(MediaType.C10)
                || mediaType.equals(MediaType.ISO_C10_ENVELOPE)) {
            sf.setPageSize(41);
        } else if (mediaType.equals(MediaType.TABLOID)) {
            sf.setPageSize(4);
        } else if (mediaType.equals(MediaType.LETTER) || mediaType.equals(MediaType.NA_LETTER)
                || mediaType.equals(MediaType.NOTE)) {
            sf.setPageSize(0);
        } else if (mediaType.equals(MediaType.LEGAL) || mediaType.equals(MediaType.NA_LEGAL)) {
            sf.setPageSize(3);
        } else if (mediaType.equals(MediaType.EXECUTIVE)) {
            sf.setPageSize(2);
        } else {
            sf.setPageSize(0);
        }

        OrientationRequestedType orientation = att.getOrientationRequested();
        if (orientation.equals(OrientationRequestedType.PORTRAIT)) {
            sf.setOrientation(1);
        } else if (orientation.equals(OrientationRequestedType.LANDSCAPE)) {
            sf.setOrientation(0);
        }
        return sf;
    }
}
