/*
 * Plain ObjectIdentifier subtype, used as the identifier field of KeyedSequence.
 */
package app.format;

public class OidLabel extends ObjectIdentifier {}
