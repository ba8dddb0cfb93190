package app.format;

/**
 * Marker interface.
 */
public interface Marker
{
}
