package app.format;

/**
 * Ed25519 point (CurveOps).
 */
public class SlotGroup extends ProjPoint {
}
