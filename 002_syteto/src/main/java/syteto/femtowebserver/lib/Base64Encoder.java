package syteto.femtowebserver.lib;

/**
 * The web server's Base64 encoder; it is the one of syteto.utils.
 */
public class Base64Encoder extends syteto.utils.Base64Encoder {
}
