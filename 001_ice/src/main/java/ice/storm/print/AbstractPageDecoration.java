package ice.storm.print;

/**
 * A page decoration placed in the header (TOP) or footer (BOTTOM), at the LEFT, CENTER or RIGHT.
 */
public abstract class AbstractPageDecoration implements PageDecoration {

    public static final int TOP = StormPageFormat.TOP;
    public static final int BOTTOM = StormPageFormat.BOTTOM;
    public static final int LEFT = StormPageFormat.LEFT;
    public static final int RIGHT = StormPageFormat.RIGHT;
    /**
     * CENTER has no StormPageFormat counterpart, so it takes its own value. That value must stay
     * distinct from LEFT and RIGHT.
     */
    public static final int CENTER = 5;

    protected String id;
    /**
     * TOP or BOTTOM.
     */
    protected int verticalAlignment;
    /**
     * LEFT, CENTER or RIGHT.
     */
    protected int horizontalAlignment;

    public AbstractPageDecoration(String id, int verticalAlignment, int horizontalAlignment) {
        this.id = id;
        this.verticalAlignment = verticalAlignment;
        this.horizontalAlignment = horizontalAlignment;
    }
}
