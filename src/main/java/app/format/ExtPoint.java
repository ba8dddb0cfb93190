package app.format;

/**
 * Ed448 point used as the addend in CurveOps.addExtended.
 */
public class ExtPoint extends ProjPoint {
}
