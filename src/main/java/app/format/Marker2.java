/*
 * Empty Asn1Choice subtype that adds no fields or behaviour of its own.
 */
package app.format;

public class Marker2 extends Asn1Choice {
}
