package ice.pilots.html4.swing;

import javax.swing.JPanel;

/**
 * a JPanel used by the Swing Pilot inside the doc-view.
 */
class PanePanel extends JPanel
{

    /** the DocView this panel belongs to. */
    private DocView docView;

    /**
     * constructs with a DocView to report to.
     *
     * @param docView a DocView no questions asked.
     */
    PanePanel(DocView docView)
    {
        this.docView = docView;
    }

    /**
     * always false.
     *
     * @return false.
     */
    public boolean isFocusable()
    {
        return false;
    }

    /**
     * always false.
     *
     * @return false.
     */
    public boolean isFocusTraversable()
    {
        return false;
    }

    /**
     * keeps track on the docView of how deeply validateTree calls are nested.
     */
    protected void validateTree()
    {
        // Incremented around super.validateTree. The finally block undoes it even if layout
        // throws, so the nesting count never stays raised.
        // DocPanel calls this outside a validation too, so the tree lock that
        // Container.validateTree requires is taken here.
        synchronized (getTreeLock())
        {
            docView.validateTreeNesting++;
            try
            {
                super.validateTree();
            }
            finally
            {
                docView.validateTreeNesting--;
            }
        }
    }

}
