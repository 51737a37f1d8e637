package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/**
 * Computed style of one element: box, border, background, font and text properties, plus bit sets
 * for percentage, float, background and misc flags. Instances compare by value through equals,
 * with references compared by identity, so equal styles can be shared.
 */
public class
CSSAttribs
{
    StormData       sdata;

    		/**
    		 * Sentinel for "auto" in length fields such as top, width and height. A real length
    		 * equal to this number would be read as auto.
    		 */
    		static final int AUTO = -123456;
    /**
     * Each PERCENTAGE_* bit marks that the matching length field holds a percentage rather than an
     * absolute value. They occupy bits 0 to 21 of percentage_flag, so up to ten more fit in an
     * int.
     */
    static final int PERCENTAGE_BACKGROUND_POSITION_X =(1 );
    static final int PERCENTAGE_BACKGROUND_POSITION_Y =(1 << 1);
    static final int PERCENTAGE_BOTTOM =             (1 << 2);
    static final int PERCENTAGE_HEIGHT =             (1 << 3);
    static final int PERCENTAGE_LEFT =               (1 << 4);
    static final int PERCENTAGE_MARGIN_TOP =         (1 << 5);
    static final int PERCENTAGE_MARGIN_BOTTOM =      (1 << 6);
    static final int PERCENTAGE_MARGIN_LEFT =        (1 << 7);
    static final int PERCENTAGE_MARGIN_RIGHT =       (1 << 8);
    static final int PERCENTAGE_MAX_HEIGHT =         (1 << 9);
    static final int PERCENTAGE_MAX_WIDTH =         (1 << 10);
    static final int PERCENTAGE_MIN_HEIGHT =        (1 << 11);
    static final int PERCENTAGE_MIN_WIDTH =         (1 << 12);
    static final int PERCENTAGE_PADDING_TOP =       (1 << 13);
    static final int PERCENTAGE_PADDING_BOTTOM =    (1 << 14);
    static final int PERCENTAGE_PADDING_LEFT =      (1 << 15);
    static final int PERCENTAGE_PADDING_RIGHT =     (1 << 16);
    static final int PERCENTAGE_RIGHT =             (1 << 17);
    static final int PERCENTAGE_TEXT_INDENT =       (1 << 18);
    static final int PERCENTAGE_TOP =               (1 << 19);
    static final int PERCENTAGE_WIDTH =             (1 << 20);
    static final int PERCENTAGE_LINE_HEIGHT =       (1 << 21);

    /** Defines FLOAT_LEFT and FLOAT_RIGHT flag fields */
    static final byte FLOATS_NONE =                (byte)((  0) & 0x000ff);
    /**
     * FLOATS_* bits are or-ed into do_floats, so float and clear can be set together. The & 0xff
     * keeps each value within a byte.
     */
    static final byte FLOATS_LEFT =                (byte)((  1) & 0x000ff);
    static final byte FLOATS_RIGHT=                (byte)((  1 << 1) & 0x000ff);
    static final byte FLOATS_CLEAR_LEFT=           (byte)((  1 << 2) & 0x000ff);
    static final byte FLOATS_CLEAR_RIGHT=          (byte)((  1 << 3) & 0x000ff);

    /**
     * Bits of background_params. Tiling and attachment flags take bits 0 to 3, alignment flags
     * bits 4 to 8, and "positioned" flags bits 9 and 10.
     */
    static final short BACKGROUND_NOREPEAT_X=(short)((1) & 0x0ffff);
    static final short BACKGROUND_NOREPEAT_Y =(short)((1 <<1) & 0x0ffff);
    static final short BACKGROUND_FIXED = (short)((1 << 2) & 0x0ffff);
    static final short BACKGROUND_PRETILED = (short)((1 << 3) & 0x0ffff);

    static final short BACKGROUND_ALIGN_RIGHT = (short)((1 << 4) & 0x0ffff);
    static final short BACKGROUND_ALIGN_CENTER = (short)((1 << 5) & 0x0ffff);
    static final short BACKGROUND_ALIGN_TOP = (short)((1 << 6) & 0x0ffff);
    static final short BACKGROUND_ALIGN_BOTTOM = (short)((1 << 7) & 0x0ffff);
    static final short BACKGROUND_ALIGN_LEFT = (short)((1 << 8) & 0x0ffff);

    /**
     * These mark that background_position_x or background_position_y holds an explicit offset
     * rather than an enumerated alignment.
     */
    static final short BACKGROUND_POSITIONED_IN_X=   (1<<9);
    static final short BACKGROUND_POSITIONED_IN_Y=   (1<<10);

    /**
     * Mask for testing whether any keyword alignment was given. Example: ALIGN_RIGHT|ALIGN_TOP is
     * 0x50, and 0x50 & this mask is not zero.
     */
    static final short BACKGROUND_ANY_ENUMERATED_POSITION =
        BACKGROUND_ALIGN_RIGHT |
        BACKGROUND_ALIGN_CENTER |
        BACKGROUND_ALIGN_TOP |
        BACKGROUND_ALIGN_BOTTOM |
        BACKGROUND_ALIGN_LEFT;

    /**
     * Opaque black with no alpha component, so only reference identity can tell it apart from a
     * real black.
     */
    static final Color COLOR_TRANSPARENT = new Color(0, 0, 0);



    //use the font cache
    public String   font_family;
    public int      font_size = 12;
    public int      font_style = Font.PLAIN;




    /**
     * Root constructor. The font size comes from the cache at HTML size index 3 for the given tag,
     * and the family is the cache default.
     */
    CSSAttribs(StormData sdata,int font_size_tag)
    {
        super();
        this.sdata = sdata;
        this.font_size = sdata.fontCache.getFontSizeAbs(3,font_size_tag);
        this.font_family = sdata.fontCache.getDefaultFontFamily();
    }

    /**
     * Child constructor. It copies only the inherited properties from parent. A null parent leaves
     * every field at its initial value and does not set the font family.
     */
    CSSAttribs(StormData sdata,CSSAttribs parent)
    {
        super();
        this.sdata = sdata;
        if(parent == null)
            return;

        //some attributes are inherited from the parent
        //misc flags
        this.misc |= (parent.misc & MISC_VISIBILITY);
        // direction
        this.directionFlag = parent.directionFlag;
        // z-index
        this.z_index = parent.z_index;
        // color
        this.color = parent.color;
        // cursor
        this.cursor = parent.cursor;
        // fonts
        this.font_family = parent.font_family;
        this.font_style = parent.font_style;
        this.font_size = parent.font_size;
        // text-decoration
        this.text_decoration |= parent.text_decoration;
        // text-align
        this.text_align = parent.text_align;
        //indent
        this.text_indent = parent.text_indent;
        // line-height
        this.line_height = parent.line_height;
        // Without this bit, an inherited percentage line height would be read as an absolute
        // length.
        this.percentage_flag |= (parent.percentage_flag &
                                 PERCENTAGE_LINE_HEIGHT);
        // list-style-type
        this.listStyleType = parent.listStyleType;
        //misc flags again
        this.misc |= (parent.misc & MISC_OUTLINE );
        // Visibility, outline and nowrap are the only misc bits taken from the parent. The
        // constructor first ors them into misc, so MISC_INHERIT from the field initializer is kept
        // too.
        this.misc |= (parent.misc & MISC_NOWRAP );
    }

    /* page breaks */
    static final int PAGE_BREAK_AUTO=0;
    static final int PAGE_BREAK_ALWAYS=1;
    static final int PAGE_BREAK_AVOID=2;
    static final int PAGE_BREAK_LEFT=3;
    static final int PAGE_BREAK_RIGHT=4;
    static final int PAGE_BREAK_BEFORE=0;
    static final int PAGE_BREAK_AFTER=1;
    static final int PAGE_BREAK_INSIDE=2;

    /** Three bits per break type (before, after, inside) */
    int page_break = 0;

    /**
     * Writes a PAGE_BREAK_* value into the 3-bit slot for type (BEFORE, AFTER or INSIDE). Example:
     * type AFTER with value AVOID clears bits 3 to 5, then sets 2<<3 = 16. value must be 0 to 7,
     * or it spills into the next slot.
     */
    void setPageBreak(int type,int value)
    {
        type *= 3;
        page_break &= ~(7 << type);
        page_break |= (value<<type);
    }

    /**
     * Reads the 3-bit slot written by setPageBreak.
     */
    int getPageBreak(int type)
    {
        return (page_break >> (type*3))  & 7 ;
    }



    public Font
    getFont()
    {
        // The font is taken from the cached metrics, so it matches the widths used for layout.
        return getFontMetrics().getFont();
    }

    FontMetrics
    getFontMetrics()
    {
        return sdata.fontCache.getFontMetrics(
            font_family, font_style, font_size);
    }

    public Color getBackgroundColor() {
        return background_color;
    }

    public Object getBackgroundImage() {
        return background_image;
    }

    public Font
    getTestedFont(String str)
    {
        return sdata.fontCache.getTestedFont(str,this);
    }

    public Font
    getTestedFont(char[] data, int offset, int length)
    {
        return sdata.fontCache.getTestedFont(data,offset,length,this);
    }

    /**
     * Returns the metrics' width table, which covers at least the first 256 chars. It may be the
     * array owned by the metrics, so the writes below could change it in place.
     */
    int[] getFontCharWidths() {
        FontCache fc = sdata.fontCache;
        FontMetrics fm = fc.getFontMetrics(font_family, font_style, font_size);
        int[] charWidths = fm.getWidths();
        //if the metrics report no width for a common char,
        //measure every char separately
        if(charWidths['a']==0){
            for(int i=0;i<256;i++){
                String token ="" + (char)i;
                charWidths[i] = fm.stringWidth(token);
            }
        }
        return charWidths;
    }

    /**
     * Only pre-tiled background images are flushed here. Flushing other images could discard data
     * still used elsewhere.
     */
    public void finalize()
    {
        if((background_image!=null) &&
           (background_image instanceof Image) &&
           ((background_params & BACKGROUND_PRETILED) != 0x0000))
            ((Image) background_image).flush();
    }


    /* Set background of the current CSSAttribs to be exactly the same
       as the background of the other CSSAttibs */
    void
    stealBackgroundFrom(CSSAttribs from)
    {
        // Moves the background rather than copying it. The source is left with no color, no image
        // and no parameters, so it can't paint the same background twice.
        background_color = from.background_color;
        from.background_color = null;
        background_image = from.background_image;
        from.background_image = null;
        background_params = from.background_params;
        from.background_params = 0;
        background_position_x = from.background_position_x;
        background_position_y = from.background_position_y;
    }

    /**
     * Uses only display and the font fields. Objects that are equal therefore always hash alike,
     * which equals needs.
     */
    public int hashCode() {
        return  display
                ^font_size
                ^font_style;
    }

    public boolean equals(Object o) {
        if(!(o instanceof CSSAttribs))
            return false;
        else {
            final CSSAttribs other = (CSSAttribs) o;

            if (this.percentage_flag != other.percentage_flag) {
                return false;
            }
            if (this.display != other.display) {
                return false;
            }
            if (this.position != other.position) {
                return false;
            }
            if (this.top != other.top) {
                return false;
            }
            if (this.bottom != other.bottom) {
                return false;
            }
            if (this.left != other.left) {
                return false;
            }
            if (this.right != other.right) {
                return false;
            }
            if (this.do_floats != other.do_floats) {
                return false;
            }
            // Two null clips count as equal. If only one is null, the objects differ. Otherwise
            // CSSRect.equals decides.
            if (this.clip != null||other.clip!=null) {
                if (this.clip == null || other.clip == null) {
                    return false;
                } else {
                    if (!this.clip.equals(other.clip)) {
                        return false;
                    }
                }
            }
            if (this.border_top_width != other.border_top_width) {
                return false;
            }
            if (this.border_bottom_width != other.border_bottom_width) {
                return false;
            }
            if (this.border_left_width != other.border_left_width) {
                return false;
            }
            if (this.border_right_width != other.border_right_width) {
                return false;
            }
            // Colors, images and font_family are compared by reference, so equal-valued but
            // distinct objects make the styles unequal.
            if (this.border_top_color != other.border_top_color) {
                return false;
            }
            if (this.border_bottom_color != other.border_bottom_color) {
                return false;
            }
            if (this.border_left_color != other.border_left_color) {
                return false;
            }
            if (this.border_right_color != other.border_right_color) {
                return false;
            }
            if (this.border_top_style != other.border_top_style) {
                return false;
            }
            if (this.border_bottom_style != other.border_bottom_style) {
                return false;
            }
            if (this.border_left_style != other.border_left_style) {
                return false;
            }
            if (this.border_right_style != other.border_right_style) {
                return false;
            }
            if (this.margin_top != other.margin_top) {
                return false;
            }
            if (this.margin_bottom != other.margin_bottom) {
                return false;
            }
            if (this.margin_left != other.margin_left) {
                return false;
            }
            if (this.margin_right != other.margin_right) {
                return false;
            }
            if (this.padding_top != other.padding_top) {
                return false;
            }
            if (this.padding_bottom != other.padding_bottom) {
                return false;
            }
            if (this.padding_left != other.padding_left) {
                return false;
            }
            if (this.padding_right != other.padding_right) {
                return false;
            }
            if (this.background_color != other.background_color) {
                return false;
            }
            if (this.background_image != other.background_image) {
                return false;
            }
            if (this.background_params != other.background_params) {
                return false;
            }
            if (this.background_position_x != other.background_position_x) {
                return false;
            }
            if (this.background_position_y != other.background_position_y) {
                return false;
            }
            if (this.listStyleType != other.listStyleType) {
                return false;
            }
            if (this.directionFlag != other.directionFlag) {
                return false;
            }
            if (this.text_align != other.text_align) {
                return false;
            }
            if (this.vertical_align_type != other.vertical_align_type) {
                return false;
            }
            if (this.line_height != other.line_height) {
                return false;
            }
            if (this.width != other.width) {
                return false;
            }
            if (this.height != other.height) {
                return false;
            }
            if (this.border_spacing_x != other.border_spacing_x) {
                return false;
            }
            if (this.border_spacing_y != other.border_spacing_y) {
                return false;
            }
            if (this.cursor != other.cursor) {
                return false;
            }
            if (this.color != other.color) {
                return false;
            }
            if (this.text_indent != other.text_indent) {
                return false;
            }
            if (this.z_index != other.z_index) {
                return false;
            }
            if (this.text_decoration != other.text_decoration) {
                return false;
            }
            if (this.outline_width != other.outline_width) {
                return false;
            }
            if (this.outline_color != other.outline_color) {
                return false;
            }
            if (this.outline_style != other.outline_style) {
                return false;
            }
            if (this.misc != other.misc) {
                return false;
            }
            if (this.page_break != other.page_break) {
                return false;
            }
            if (this.font_family != other.font_family) {
                return false;
            }
            if (this.font_size != other.font_size) {
                return false;
            }
            if (this.font_style != other.font_style) {
                return false;
            }
            return true;


        }


    }


    /** Combination of PERCENTAGE_* flags in a list a values which are
        given as percentage for this property */
    int percentage_flag = 0;



  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	DEFAULT_TAG
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int display = 0;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	ltr
   * COMPUTED VALUE 	ltr
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    // This variable controls the order of text within a given inline element
    static final byte DIR_LTR_DEF=(byte)(0); // left to right, default
    /**
     * DIR_LTR_DEF marks default left to right, and DIR_LTR_SET marks left to right given
     * explicitly, so the two can be told apart.
     */
    static final byte DIR_RTL_SET=(byte)(1); // right to left, set by input
    static final byte DIR_LTR_SET=(byte)(2); // left to right, set by input
    byte directionFlag=0;



  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	static
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    /** See CAtts.POSITION_XXX for possible values.  */
    int position = 124;




  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	see Section 'Computed values for attributes' below
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int   top = AUTO;



  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int bottom = AUTO;



  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int left = AUTO;

  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int right = AUTO;

  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	none
   * COMPUTED VALUE 	rectangle() or value of attribute
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    CSSRect clip;


    /* float votes */
    byte do_floats=0; // combination of FLOATS_* flags






    int border_top_width=0;
    int border_bottom_width=0;
    /** Initial value = 0 */
    int border_left_width=0;
    int border_right_width=0;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	none
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    /** Null by default */
    Color border_top_color = null;
    Color border_bottom_color = null;
    Color border_left_color = null;
    Color border_right_color = null;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	none
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int border_top_style = 8;
    int border_bottom_style = 8;
    int border_left_style = 8;
    int border_right_style = 8;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	0
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int margin_top = 0;
    int margin_bottom = 0;
    int margin_left = 0;
    int margin_right = 0;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	0
   * COMPUTED VALUE 	absolute length
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int   	padding_top = 0;
    int 	padding_bottom = 0;
    int 	padding_left = 0;
    int 	padding_right = 0;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	transparent
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    Color background_color = null;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	   none
   * COMPUTED VALUE 	absolute URI
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    //could be null or image
    Object background_image = null;
    String background_image_url;

    short background_position_x;
    short background_position_y;
    short background_params=0;


  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	left
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   *
   * aka 'align'
   * DECL ******************************************** */
    int text_align = 15;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	baseline
   * COMPUTED VALUE 	see 4.2.2
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int vertical_align_type = 140;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  no
   * INITIAL VALUE 	-"- (normal ok)
   * COMPUTED VALUE 	percentage or relative
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int line_height = 0;


  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	percentage or absolute or auto
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int   	width = AUTO ;




  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  no
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	percentage or absolute or auto
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int   	height = AUTO ;


  /** Horizontal spacing between table cells */
    int border_spacing_x = 3;
    /** Vertical spacing between table cells */
    int border_spacing_y = 3;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	UA dependant
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    int cursor = -1;



  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	UA dependant (default to black)
   * COMPUTED VALUE 	rgb
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    Color color = Color.black;



  /** CSS DECL *****************************************
   * SELF	          yes
   * INHERIT 	  yes
   * INITIAL VALUE 	0
   * COMPUTED VALUE 	a length
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    short text_indent = 0;


    /**
     * Copied from the parent by the child constructor.
     */
    int z_index = 0;




  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	auto
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
    byte text_decoration = DECORATION_NONE;
    static final byte DECORATION_NONE =(   byte)(0);
    static final byte DECORATION_UNDERLINE =(   byte)(1);
    static final byte DECORATION_LINE_THROUGH =(   byte)(1 << 1);
    static final byte DECORATION_OVERLINE =(   byte)(1 << 2);


  /** CSS LVL 2 DECL ******************************************
   * NAME
   * SELF	 yes
   * INHERIT no
   * INITIAL VALUE medium
   * COMPUTED VALUE absolute length
   * CONSTRAINTS none
   * DESCRIPTION Specifies the width of the outline.
   *****************************************************/
    int outline_width =       0;

  /** CSS LVL 2 DECL ******************************************
   * NAME
   * SELF	 yes
   * INHERIT no
   * INITIAL VALUE invert
   * COMPUTED VALUE specified value
   * CONSTRAINTS none
   * DESCRIPTION Specifies the colour of the outline.  A null value means the
   * colour of the element
   *****************************************************/
    Color outline_color = null;

  /** CSS LVL 2 DECL ******************************************
   * NAME
   * SELF	 yes
   * INHERIT no
   * INITIAL VALUE none
   * COMPUTED VALUE specified value
   * CONSTRAINTS none
   * DECL ******************************************** */
    short outline_style = 8;


  /** CSS DECL *****************************************
   * SELF	          no
   * INHERIT 	  yes
   * INITIAL VALUE 	disc
   * COMPUTED VALUE 	specified value
   * CONSTRAINTS 	    none
   * DECL ******************************************** */
  // aka list_type
    byte listStyleType = (byte) 'a';


    //misc flags
    short misc = MISC_INHERIT;
    /**
     * Bit flags or-ed into misc. The child constructor copies only the VISIBILITY, OUTLINE and
     * NOWRAP bits from the parent.
     */
    static final short MISC_VISIBILITY = (short)(1 );
    static final short MISC_OUTLINE = (short)(1 << 1);
    static final short MISC_NOWRAP =  (short)(1 << 2);
    static final short MISC_TD_NOWRAP =(short)(1 << 3);
    static final short MISC_OVERFLOW_SCROLL =(short)(1 << 4);
    static final short MISC_INHERIT =(short)(1 << 5);
    static final short MISC_BLOCK_CENTER=(short)(1 << 6);
    static final short MISC_OVERFLOW_HIDDEN=(short)(1 << 7);
}
