package ice.dombase;

/**
 * The predefined tag names shared by the name tables of the pilots.
 */
public abstract class NamesBase {

    /**
     * The predefined tag names by id. Ids 1 to 91 are the HTML 4.01 elements
     * in alphabetical order; 92 is the text node, which is never looked up by
     * name; 93 to 95 are the MARQUEE, XML and NOBR extensions. Id 0 is unused.
     */
    protected static final String[] tagsPre = {
        "",
        "A", "ABBR", "ACRONYM", "ADDRESS", "APPLET", "AREA", "B", "BASE",
        "BASEFONT", "BDO", "BIG", "BLOCKQUOTE", "BODY", "BR", "BUTTON",
        "CAPTION", "CENTER", "CITE", "CODE", "COL", "COLGROUP", "DD", "DEL",
        "DFN", "DIR", "DIV", "DL", "DT", "EM", "FIELDSET", "FONT", "FORM",
        "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6", "HEAD", "HR",
        "HTML", "I", "IFRAME", "IMG", "INPUT", "INS", "ISINDEX", "KBD",
        "LABEL", "LEGEND", "LI", "LINK", "MAP", "MENU", "META", "NOFRAMES",
        "NOSCRIPT", "OBJECT", "OL", "OPTGROUP", "OPTION", "P", "PARAM", "PRE",
        "Q", "S", "SAMP", "SCRIPT", "SELECT", "SMALL", "SPAN", "STRIKE",
        "STRONG", "STYLE", "SUB", "SUP", "TABLE", "TBODY", "TD", "TEXTAREA",
        "TFOOT", "TH", "THEAD", "TITLE", "TR", "TT", "U", "UL", "VAR",
        "#text", "MARQUEE", "XML", "NOBR"
    };
}
