/*
 * Exposes ice.util.net.HeaderMap and its Header class in the ice.net package and adds Cloneable
 * and Serializable; constructors pass their int argument to the superclass, with 10 for the
 * no-argument form.
 */
package ice.net;

import java.io.Serializable;

/**
 * A wrapper for ice.util.net.HeaderMap
 *
 */
public class HeaderMap
    extends ice.util.net.HeaderMap
    implements Cloneable, Serializable {

    // constructors

    public HeaderMap() {
        super(10);
    }

    public HeaderMap(int n)
        throws IllegalArgumentException {
        super(n);
    }

    // embedded classes

    static public class Header
        extends ice.util.net.HeaderMap.Header
        implements Cloneable, Serializable {

        public Header(String name, String value) {
            super(name, value);
        }
    } // end class Header
}
