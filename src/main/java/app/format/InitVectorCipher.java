/*
 * Carries an authentication tag through accessors named for an IV.
 */
package app.format;

/**
 * A transform of an authenticated mode: setIv gives the expected tag before finish (decrypt),
 * getIv returns the produced tag after finish (encrypt).
 */
public interface InitVectorCipher extends Transform {
    void setIv(byte[] tag);

    byte[] getIv();
}
