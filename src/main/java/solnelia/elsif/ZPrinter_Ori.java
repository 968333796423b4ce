/*
 * Declares an empty public class with no members at all.
 */
package solnelia.elsif;

public class ZPrinter_Ori {
}
