/*
 * ChallengeHandler.getChallengeType indexes values() by uiType, so the order of the constants must
 * not change.
 */
package app.device.info;

/**
 * Challenge UI type; the ordinal is the protocol's acsUiType value (01 text ... 05 HTML), so
 * NONE stands at 0.
 */
public enum ChallengeType {
    NONE, TEXT, SINGLE_SELECT, MULTI_SELECT, OOB, HTML
}
