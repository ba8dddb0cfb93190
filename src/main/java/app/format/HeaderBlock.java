/*
 * Declares HeaderBlock as an Asn1Choice subtype that adds no members of its own.
 */
package app.format;

public class HeaderBlock extends Asn1Choice {
}
