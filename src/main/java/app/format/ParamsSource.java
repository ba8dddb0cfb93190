/*
 * Marker interface with no methods; TbsSequence hands instances to ChainedDecoder.
 */
package app.format;

public interface ParamsSource {
}
