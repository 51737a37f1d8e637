package ice.pilots.html4;

import java.awt.Color;

/**
 * The style of one character as Html4DocumentAccess hands it out: a copy of the CSSAttribs fields
 * of the box the character stands in, under the same names and types.
 */
public class CharacterAttributes {
    /**
     * Plain public fields with no logic; a rename or type change here has to match the CSSAttribs
     * field it copies.
     */
    public Color background_color;
    public Object background_image;
    public Color border_bottom_color;
    public int border_bottom_style;
    public int border_bottom_width;
    public Color border_left_color;
    public int border_left_style;
    public int border_left_width;
    public Color border_right_color;
    public int border_right_style;
    public int border_right_width;
    public Color border_top_color;
    public int border_top_style;
    public int border_top_width;
    public String font_family;
    public int font_size;
    public int font_style;
    public int margin_bottom;
    public int margin_left;
    public int margin_right;
    public int margin_top;
    public int padding_bottom;
    public int padding_left;
    public int padding_right;
    public int padding_top;
    public int text_align;
    public byte text_decoration;
    public short text_indent;
    public int vertical_align_type;
    public Color color;
    public int display;
    public Color outline_color;
    public int height;
    public int line_height;
    public byte listStyleType;
}
