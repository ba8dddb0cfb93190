/*
 * Declares an empty class with no fields or methods.
 */
package app.format;

public class Placeholder {
}
