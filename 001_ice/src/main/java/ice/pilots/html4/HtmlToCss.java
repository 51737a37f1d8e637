/*
 * Translates presentational attributes of an HTML element into fields of a CSSAttribs object,
 * choosing the work by the element's numeric tag id. apply is the single entry point: its switch
 * hands each tag to one or more private helpers, and each helper reads one attribute and writes
 * only when the value is present and recognised, so anything already in attribs survives
 * otherwise. Lengths pass through scaledLength, which scales by domFontScaleFactor in 1/256 units,
 * returns percentages as negative numbers and returns Integer.MIN_VALUE when the value is absent;
 * callers test those ranges. The order of helper calls matters where two helpers write the same
 * field.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;

/**
 * Applies HTML4 presentational attributes to CSS painting attributes.
 */
final class HtmlToCss {

    /**
     * Apply all relevant HTML4 attributes of the given DOM element
     * to the CSSAttribs object.
     *
     * @param dnode              DOM element
     * @param attribs            target face to modify
     * @param boxParent          layout box the attributes are computed for
     * @param domFontScaleFactor scale factor for lengths, 256 = 1.0
     */
    static void apply(DElement dnode, CSSAttribs attribs, CSSBox boxParent, int domFontScaleFactor) {
        int tagId = dnode.tagId;

        switch (tagId) {
            case 1: // anchor: link colors
                // Link color is applied only when attribute 46 is present; the visited state picks
                // between the document's vlink and link colors, and a color string that parseColor
                // rejects leaves attribs.color unchanged.
                if (dnode.getAttribute(46) != null) {
                    String str = ((DAnchorElement) dnode).getVisited() ? dnode.doc.getVlinkColor() : dnode.doc.getLinkColor();
                    if (str != null) {
                        char[] chars = str.toCharArray();
                        Color color = CSSUtil.parseColor(chars, 0, chars.length);
                        if (color != null) attribs.color = color;
                    }
                }
                break;

            case 2:
            case 3:
            case 10:
            case 12:
            case 19:
            case 24:
            case 43:
            case 50:
            case 66:
            case 67:
            case 69:
            case 73:
            case 75:
            case 77:
            case 78:
            case 91:
                // Sixteen tag ids share this case and get direction handling only.
                applyDirection(dnode, attribs);
                break;

            case 5:
                applySize(dnode, attribs, domFontScaleFactor);
                applyPadding(dnode, attribs, domFontScaleFactor);
                applyFloatAlign(dnode, attribs);
                break;

            case 13: { // body
                applyDirection(dnode, attribs);
                applyBackgroundColor(dnode, attribs);

                // text color attribute
                applyColorAttr(dnode, attribs, 109);

                // background image
                String s = dnode.getAttribute(11);
                // Unlike the table and cell cases, the body keeps a background image already set
                // in attribs, so an earlier value wins over the attribute.
                if (s != null && attribs.background_image == null) {
                    attribs.background_image = s;
                    attribs.background_image_url = s;
                }

                // margins
                int len = scaledLength(dnode, 58, domFontScaleFactor);

                // len >= 0 includes zero, so an explicit 0 sets zero padding; a percentage comes
                // back negative and an absent value as Integer.MIN_VALUE, and both are ignored.
                // Example: value 8 with factor 256 gives padding 8 on left and right.
                if (len >= 0) {
                    attribs.padding_right = len;
                    attribs.padding_left = len;
                }

                if (len==0) { // zero means padding and margins should be zero
                    attribs.margin_right = 0;
                    attribs.margin_left = 0;
                }

                // The same rule is applied to attribute 57 for top and bottom.
                len = scaledLength(dnode, 57, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_bottom = len;
                    attribs.padding_top = len;
                }

                if (len==0) { // zero means padding and margins should be zero
                    attribs.margin_bottom = 0;
                    attribs.margin_top = 0;
                }

                // The four per-side names are looked up by string for element id 3 rather than by
                // fixed attribute ids. They run after attributes 58 and 57, so a per-side value
                // overrides the shared one for that side, but a zero here does not reset margins
                // the way the shared attributes do.
                Names names = dnode.doc.getDom().getStormData().names;

                int elId = 3;

                int namId = names.getAttrId(elId, "topmargin");

                len = scaledLength(dnode, namId, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_top = len;
                }

                namId = names.getAttrId(elId, "bottommargin");

                len = scaledLength(dnode, namId, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_bottom = len;
                }

                namId = names.getAttrId(elId, "leftmargin");

                len = scaledLength(dnode, namId, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_left = len;
                }

                namId = names.getAttrId(elId, "rightmargin");

                len = scaledLength(dnode, namId, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_right = len;
                }
                break;
            }

            case 14: { // clear attribute
                // Flags are OR-ed into do_floats, so clear bits already set stay set; "all" acts
                // as a synonym of "both", and any other value changes nothing.
                String s = dnode.getAttribute(23);
                if (s != null) {
                    if (s.equalsIgnoreCase("left")) {
                        attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT; //clear left floats
                    } else if (s.equalsIgnoreCase("right")) {
                        attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_RIGHT; //clear right floats
                    } else if (s.equalsIgnoreCase("both") || s.equalsIgnoreCase("all")) {
                        attribs.do_floats |= CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT; //clear all floats
                    }
                }
                break;
            }

            case 16:
                applyTextAlign(dnode, attribs);
                break;

            case 18:
            case 29:
                applyDirection(dnode, attribs);
                // The vertical alignment is copied from boxParent's css only when boxParent or one
                // of its ancestors is a table cell box.
                applyOuterCellVerticalAlign(dnode, attribs, boxParent);
                break;

            case 20:
                applyTextAlign(dnode, attribs);
                applyVerticalAlign(dnode, attribs, 113);
                applyBackgroundColor(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                break;

            case 21:
                applyTextAlign(dnode, attribs);
                applyVerticalAlign(dnode, attribs, 113);
                applyBackgroundColor(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                break;

            case 26:
                applyDirection(dnode, attribs);
                applyTextAlign(dnode, attribs);
                applyBackgroundColor(dnode, attribs);
                break;

            case 31: { // font

                applyColorAttr(dnode, attribs, 27);

                // List to all the desired font faces in the order one
                // would like them checked.
                String faces = dnode.getAttribute(40);

                if (faces != null && faces.length() != 0) {

                    // The whole face list goes to the font cache, which returns the family to use;
                    // an empty attribute is skipped so the current family stays.
                    attribs.font_family = attribs.sdata.fontCache.getSupportedFontFamily(faces);

                }

                String faceString = dnode.getAttribute(100);
                if (faceString != null) {

                    int start = 0;
                    int endIndexEx = faceString.length();
                    // Trimming narrows [start, endIndexEx) to the non-blank part, so " +2 " is
                    // parsed like "+2"; an all-blank value leaves start equal to endIndexEx and
                    // nothing is set.
                    start = CharKit.trimStart(faceString, start, endIndexEx);
                    endIndexEx = CharKit.trimEnd(faceString, start, endIndexEx);

                    if (endIndexEx != start) {
                        char first = faceString.charAt(start);
                        if (first == '+' || first == '-') {
                            // The sign is stripped before parsing and reapplied, then the size is
                            // offset from base 3: "+2" gives 5 and "-1" gives 2. A value like "+x"
                            // makes parseInt return the Integer.MIN_VALUE fallback and the font
                            // size is left alone.
                            int c = CSSUtil.parseInt(faceString, start + 1, endIndexEx, Integer.MIN_VALUE);
                            if (c != Integer.MIN_VALUE) {
                                if (first == '-') c = -c;
                                c += 3; // relative sizes are based on 3
                                attribs.font_size = attribs.sdata.fontCache.getFontSizeAbs(c, domFontScaleFactor);
                            }
                        } else {
                            // Absolute sizes use -1 as the failure value, so only non-negative
                            // numbers pass; "4" gives size 4 and "0" is raised to 1.
                            int c = CSSUtil.parseInt(faceString, start, endIndexEx, -1);
                            if (c >= 0) {
                                if (c == 0) c = 1; // Treat 0 as 1
                                attribs.font_size = attribs.sdata.fontCache.getFontSizeAbs(c, domFontScaleFactor);
                            }
                        }
                    }
                }
                break;
            }

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                applyTextAlign(dnode, attribs);
                break;

            case 42:
                // Alignment 2 is a preset for this tag; applyTextAlign replaces it only when
                // attribute 6 is present, so an element without that attribute keeps 2.
                attribs.text_align = 2;
                applyTextAlign(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                break;

            case 45:
            case 60:
                applyHidden(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                applyPadding(dnode, attribs, domFontScaleFactor);
                applyFloatAlign(dnode, attribs);
                break;

            case 46:
                applySize(dnode, attribs, domFontScaleFactor);
                applyPadding(dnode, attribs, domFontScaleFactor);
                applyFloatAlign(dnode, attribs);
                // Attributes 6 and 113 both write vertical_align_type; 113 runs second, so when
                // both hold a recognised keyword the value from 113 wins.
                applyVerticalAlign(dnode, attribs, 6);
                applyVerticalAlign(dnode, attribs, 113);
                break;

            case 47:
                applyDirection(dnode, attribs);
                applyTextAlign(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                break;

            case 53: { // list item type

                String v = dnode.getAttribute(111);

                if (v != null) {
                    // Any value not matched below falls back to 99. Each branch first filters by
                    // length and first letter, then compares the whole string ignoring ASCII case,
                    // so "Disc" and "DISC" both give 97, while the one-letter form must be an
                    // uppercase "A" to give 107.
                    byte ltype = 99;
                    int len1 = v.length();
                    if (len1 == 1) {
                        char ch = v.charAt(0);
                        if (ch == 'A')
                            ltype = 107;
                    } else if (len1 == 4) {
                        char ch = v.charAt(0);
                        if (ch == 'D' || ch == 'd') {
                            if (CharKit.equalsIgnoreAsciiCase("disc", v))
                                ltype = 97;
                        } else if (ch == 'N' || ch == 'n') {
                            if (CharKit.equalsIgnoreAsciiCase("none", v))
                                ltype = 8;
                        }
                    } else if (len1 == 6) {
                        char ch = v.charAt(0);
                        if (ch == 'C' || ch == 'c') {
                            if (CharKit.equalsIgnoreAsciiCase("circle", v))
                                ltype = 98;
                        }
                    }

                    attribs.listStyleType = ltype;
                }
                break;
            }

            case 61: { // ordered list type
                String v = dnode.getAttribute(111);
                if (v != null && v.length() > 0) {
                    // Only the first character decides, case-sensitively: "iv" maps like "i" to
                    // 102, "I" to 103, "a" to 105, "A" to 107, and anything else such as "1" to
                    // 100. An empty value is skipped and leaves listStyleType unchanged.
                    char ch = v.charAt(0);
                    byte ltype;
                    if (ch == 'i') {
                        ltype = 102;
                    } else if (ch == 'I') {
                        ltype = 103;
                    } else if (ch == 'a') {
                        ltype = 105;
                    } else if (ch == 'A') {
                        ltype = 107;
                    } else {
                        ltype = 100;
                    }
                    attribs.listStyleType = ltype;
                }
                break;
            }

            case 64:
                applyDirection(dnode, attribs);
                applyTextAlign(dnode, attribs);
                break;

            case 79: { // table
                String s = dnode.getAttribute(11);
                if (s != null) {
                    attribs.background_image = s;
                    attribs.background_image_url = s;
                }
                applyDirection(dnode, attribs);
                applySize(dnode, attribs, domFontScaleFactor);
                applyFloatAlign(dnode, attribs);
                applyBackgroundColor(dnode, attribs);

                // A present attribute 15 sets spacing on both axes when it scales to zero or more;
                // a percentage or bad value then leaves spacing unset. Without the attribute, only
                // elements not marked synthetic get spacing 3, so synthetic tables keep whatever
                // spacing attribs held.
                if (dnode.getAttribute(15) != null) {          // border spacing set
                    int len = scaledLength(dnode, 15, domFontScaleFactor);
                    if (len >= 0) {
                        attribs.border_spacing_x = len;
                        attribs.border_spacing_y = len;
                    }
                } else if(!dnode.getSynthetic()){
                    attribs.border_spacing_x = 3;
                    attribs.border_spacing_y = 3;
                }

                int iBorderWidth = 0;

                String attribute = dnode.getAttribute(13);
                if (attribute != null) {
                    // An absent attribute keeps width 0; a value parseInt rejects returns -1 and
                    // is raised to 1, so a malformed border attribute still draws a one-unit
                    // border. The number is used as parsed, without domFontScaleFactor scaling.
                    iBorderWidth = CSSUtil.parseInt(attribute, -1);

                    if (iBorderWidth < 0)
                        iBorderWidth = 1;
                }

                // All four sides get style 155 even when the width is 0, so a table without the
                // attribute has its border style set but with zero width.
                attribs.border_top_style = 155;
                attribs.border_bottom_style = 155;
                attribs.border_left_style = 155;
                attribs.border_right_style = 155;

                attribs.border_top_width = iBorderWidth;
                attribs.border_bottom_width = iBorderWidth;
                attribs.border_left_width = iBorderWidth;
                attribs.border_right_width = iBorderWidth;

                break;
            }

            case 80:
            case 83:
            case 85:
                applyTextAlign(dnode, attribs);
                applyVerticalAlign(dnode, attribs, 113);
                break;

            case 81:
            case 84: { // table cells
                String s = dnode.getAttribute(11);
                if (s != null) {
                    attribs.background_image = s;
                    attribs.background_image_url = s;
                }
                // Presence of attribute 67 is enough; its value is not read.
                if (dnode.getAttribute(67) != null) {
                    attribs.misc |= CSSAttribs.MISC_TD_NOWRAP;
                }
                applyDirection(dnode, attribs);
                applyTextAlign(dnode, attribs);
                applyVerticalAlign(dnode, attribs, 113);
                applySize(dnode, attribs, domFontScaleFactor);
                applyBackgroundColor(dnode, attribs);

                // border and padding of a cell come from the enclosing table
                DElement table = (DElement) dnode.getParentDNode().getParentDNode().getParentDNode();
                String attribute = table.getAttribute(13);
                int iBorderWidth = 0;
                if (attribute != null) {
                    iBorderWidth = CSSUtil.parseInt(attribute, -1);
                    if (iBorderWidth < 0)
                        iBorderWidth = 1;
                }
                // Cells do not copy the table's width: any positive table border gives each cell a
                // one-unit border in style 154, so table border 5 still yields width 1 per side.
                // The color comes from the css of the box two levels above boxParent, and a null
                // background color there leaves the border colors unchanged.
                if (iBorderWidth > 0) {
                    attribs.border_top_style = 154;
                    attribs.border_bottom_style = 154;
                    attribs.border_left_style = 154;
                    attribs.border_right_style = 154;

                    attribs.border_top_width = 1;
                    attribs.border_bottom_width = 1;
                    attribs.border_left_width = 1;
                    attribs.border_right_width = 1;

                    Color color = boxParent.getParentBox().getParentBox().css.background_color;
                    if (color != null) {
                        attribs.border_top_color = color;
                        attribs.border_bottom_color = color;
                        attribs.border_left_color = color;
                        attribs.border_right_color = color;
                    }
                }
                // Attribute 14 is read from the table, not the cell, and applies to all four
                // sides; zero is kept, so a table value of 0 removes cell padding.
                int len = scaledLength(table, 14, domFontScaleFactor);
                if (len >= 0) {
                    attribs.padding_top = len;
                    attribs.padding_bottom = len;
                    attribs.padding_left = len;
                    attribs.padding_right = len;
                }
                break;
            }

            case 87:
                applyTextAlign(dnode, attribs);
                applyVerticalAlign(dnode, attribs, 113);
                applyBackgroundColor(dnode, attribs);
                break;

            case 93:
                applySize(dnode, attribs, domFontScaleFactor);
                applyBackgroundColor(dnode, attribs);
                break;

            case 95:
                attribs.misc |= CSSAttribs.MISC_NOWRAP;
                break;

            default:
                break;
        }
    }

    /**
     * Only "rtl" and "ltr", in any case, set directionFlag; other values and absence leave the
     * current flag in place.
     */
    private static void applyDirection(DElement dnode, CSSAttribs attribs) {
        String direction = dnode.getAttribute(37);
        if (direction != null) {
            if (direction.equalsIgnoreCase("rtl")) {
                attribs.directionFlag = CSSAttribs.DIR_RTL_SET;
            } else if (direction.equalsIgnoreCase("ltr")) {
                attribs.directionFlag = CSSAttribs.DIR_LTR_SET;
            }
        }
    }

    /**
     * Any present value other than right, center or middle, for example "justify", falls to 1, so
     * a present attribute always overwrites text_align.
     */
    private static void applyTextAlign(DElement dnode, CSSAttribs attribs) {
        String attr = dnode.getAttribute(6);
        if (attr != null) {
            if (attr.equalsIgnoreCase("right")) {
                attribs.text_align = 3;
            } else if (attr.equalsIgnoreCase("center") || attr.equalsIgnoreCase(("middle"))) {
                attribs.text_align = 2;
            } else {
                attribs.text_align = 1;
            }
        }
    }

    /**
     * The attribute id is a parameter so callers can read different attributes into the same
     * field; unrecognised keywords leave vertical_align_type unchanged.
     */
    private static void applyVerticalAlign(DElement dnode, CSSAttribs attribs, int attrId) {
        String attr = dnode.getAttribute(attrId);
        if (attr != null) {
            if (attr.equalsIgnoreCase("top")) {
                attribs.vertical_align_type = 16;
            } else if (attr.equalsIgnoreCase("bottom")) {
                attribs.vertical_align_type = 17;
            } else if (attr.equalsIgnoreCase("middle")) {
                attribs.vertical_align_type = 144;
            } else if (attr.equalsIgnoreCase("baseline")) {
                attribs.vertical_align_type = 140;
            }
        }
    }

    // Inside a table cell, take over the vertical alignment of the box.
    private static void applyOuterCellVerticalAlign(DElement dnode, CSSAttribs attribs, CSSBox box) {
        boolean outerTableCell = false;
        // The walk starts at box itself and follows parentBox to the root, so box being a
        // TableCellBox is enough; a null box skips the loop and changes nothing.
        for (CSSBox c = box; c != null; c = c.parentBox) {
            if (c instanceof TableCellBox) {
                outerTableCell = true;
            }
        }

        if (outerTableCell) {
            attribs.vertical_align_type = box.css.vertical_align_type;
        }
    }

    /**
     * Reads the same attribute 6 as applyTextAlign; right and left set float bits, center sets
     * block centering instead, and all three are OR-ed so bits set earlier persist.
     */
    private static void applyFloatAlign(DElement dnode, CSSAttribs attribs) {
        String attr = dnode.getAttribute(6);
        if (attr != null) {
            if (attr.equalsIgnoreCase("right")) {
                attribs.do_floats |= CSSAttribs.FLOATS_RIGHT;
            } else if (attr.equalsIgnoreCase("left")) {
                attribs.do_floats |= CSSAttribs.FLOATS_LEFT;
            } else if (attr.equalsIgnoreCase("center")) {
                attribs.misc |= CSSAttribs.MISC_BLOCK_CENTER;
            }
        }
    }

    private static void applyHidden(DElement dnode, CSSAttribs attribs) {
        // Looked up by name rather than numeric id. Only "true" in any case clears the visibility
        // bit; nothing here sets the bit.
        String attr = dnode.getAttribute("hidden");
        if (attr != null) {
            if (attr.equalsIgnoreCase("true")) {
                attribs.misc &= ~CSSAttribs.MISC_VISIBILITY;
            }
        }
    }

    private static void applySize(DElement dnode, CSSAttribs attribs, int domFontScaleFactor) {
        // width
        int wstrong = scaledLength(dnode, 119, domFontScaleFactor);
        // Three outcomes: a value >= 0 is an absolute length and clears the percentage flag; any
        // other negative is a percentage stored as positive with the flag set, so -50 becomes
        // width 50 with PERCENTAGE_WIDTH; Integer.MIN_VALUE means absent or invalid and changes
        // nothing.
        if (wstrong >= 0) {
            attribs.width = wstrong;
            attribs.percentage_flag &= ~CSSAttribs.PERCENTAGE_WIDTH;
        } else if (wstrong != Integer.MIN_VALUE) { // percentage length
            attribs.width = -wstrong;
            attribs.percentage_flag |= CSSAttribs.PERCENTAGE_WIDTH;
        }

        // height
        int hstrong = scaledLength(dnode, 45, domFontScaleFactor);
        if (hstrong >= 0) {
            attribs.height = hstrong;
            attribs.percentage_flag &= ~CSSAttribs.PERCENTAGE_HEIGHT;
        } else if (hstrong != Integer.MIN_VALUE) { // percentage length
            attribs.height = -hstrong;
            attribs.percentage_flag |= CSSAttribs.PERCENTAGE_HEIGHT;
        }
    }

    private static void applyPadding(DElement dnode, CSSAttribs attribs, int domFontScaleFactor) {
        // HSPACE
        int xPad = scaledLength(dnode, 48, domFontScaleFactor);
        // Only strictly positive values apply, so a zero, a percentage or an absent value leaves
        // the existing padding.
        if (xPad > 0) {
            attribs.padding_right = xPad;
            attribs.padding_left = xPad;
        }

        // VSPACE
        int yPad = scaledLength(dnode, 118, domFontScaleFactor);
        if (yPad > 0) {
            attribs.padding_bottom = yPad;
            attribs.padding_top = yPad;
        }
    }

    private static void applyBackgroundColor(DElement dnode, CSSAttribs attribs) {
        // A color string parseColor cannot read leaves background_color unchanged.
        String colorStr = dnode.getAttribute(12);
        if (colorStr != null) {
            char[] chars = colorStr.toCharArray();
            Color color = CSSUtil.parseColor(chars, 0, chars.length);
            if (color != null) {
                attribs.background_color = color;
            }
        }
    }

    /**
     * Same parsing as applyBackgroundColor but writes the foreground color; the attribute id is a
     * parameter because the body and font cases read different attributes.
     */
    private static void applyColorAttr(DElement dnode, CSSAttribs attribs, int attrId) {
        String c = dnode.getAttribute(attrId);
        if (c != null) {
            char[] chars = c.toCharArray();
            Color color = CSSUtil.parseColor(chars, 0, chars.length);
            if (color != null) {
                attribs.color = color;
            }
        }
    }

    // Returns the scaled length, a negated percentage, or Integer.MIN_VALUE if absent or invalid.
    private static int scaledLength(DElement dnode, int attrId, int domFontScaleFactor) {
        String sVal = dnode.getAttribute(attrId);
        if (sVal != null) {
            int value = CSSUtil.parseLength(sVal);
            if (value != Integer.MIN_VALUE) {
                // Only positive lengths are scaled, in 1/256 units: 10 at factor 512 gives 20, 10
                // at factor 128 gives 5. A positive length that would round down to 0, such as 1
                // at factor 128, is raised to 1 so it never vanishes; zero and negative percentage
                // values return unscaled.
                if (value > 0) {
                    value = (value * domFontScaleFactor) >> 8;
                    if (value < 1) value = 1;
                }
                return value;
            }
        }
        return Integer.MIN_VALUE;
    }

}
