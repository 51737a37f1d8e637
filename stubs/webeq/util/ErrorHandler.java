/*
 * Stand-in for the ErrorHandler of the WebEQ equation library (commercial, not on Maven Central);
 * ice.pilots.mathml.ThePilot only creates one and hands it to the parser.
 */
package webeq.util;

public class ErrorHandler {
}
