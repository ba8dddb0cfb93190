/*
 * Declares an Asn1Choice subtype that adds no members of its own.
 */
package app.format;

public class DigestVariant extends Asn1Choice {
}
