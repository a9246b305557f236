/*
 * Declares an empty class with no fields or methods, so its instances carry no state.
 */
package cylavan.db.beans;

public class Measurement {
}
