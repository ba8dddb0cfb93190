/*
 * Empty interface; implementing it adds a type and no members.
 */
package app.format;

public interface MarkerInterface {
}
