/*
 * Stand-in for the FontBroker of the WebEQ equation library (commercial, not on Maven Central).
 * The stand-in draws with the JDK's logical Serif font, so there are no fonts to set up.
 */
package webeq.fonts;

public class FontBroker {

    public static void initialize(boolean useLocalFonts) {
    }
}
