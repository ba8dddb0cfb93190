/*
 * Declares an Asn1Integer subtype that adds no members of its own.
 */
package app.format;

public class CipherVariant extends Asn1Integer {
}
