/*
 * Declares an empty class with no fields or methods.
 */
package cylavan.gui;

public class OriginalAndFit {
}
