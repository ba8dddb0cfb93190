package app.format;

/**
 * Ed448 point as decoded from or encoded to 57 bytes (CurveOps).
 */
public class FieldElement extends ProjPoint {
}
