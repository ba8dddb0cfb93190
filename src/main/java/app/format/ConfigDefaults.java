/*
 * Adds nothing to ContextSequence; it only gives it a distinct subtype name.
 */
package app.format;

public class ConfigDefaults extends ContextSequence
{
}
