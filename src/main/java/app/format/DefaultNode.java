/*
 * Distinct type that inherits all behaviour from Asn1Choice unchanged.
 */
package app.format;

public class DefaultNode extends Asn1Choice {}
