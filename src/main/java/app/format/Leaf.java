/*
 * Empty Asn1Choice subtype; CodecPipeline uses it as its body element.
 */
package app.format;

public class Leaf extends Asn1Choice {
}
