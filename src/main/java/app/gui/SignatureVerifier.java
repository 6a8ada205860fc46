package app.gui;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the Ed25519 signature of an update manifest with the public key built into the client.
 */
public final class SignatureVerifier {
    /**
     * X.509-encoded Ed25519 public key of the update signer.
     */
    private static final String publicKey = "MCowBQYDK2VwAyEAhvhjuTgUR1uLinUIiq9q3aCcQWxeyG/4rSGXcwmjeq8=";
    private final PublicKey key;

    public SignatureVerifier() throws SignatureRejectedException {
        try {
            key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        } catch (GeneralSecurityException ex) {
            throw new SignatureRejectedException("The update signature key is unavailable.", ex);
        }
    }

    /**
     * @param payload   base64 of the signed bytes
     * @param signature base64 of the Ed25519 signature over those bytes
     * @return the payload bytes, once the signature verifies
     */
    public byte[] verify(String payload, String signature) throws SignatureRejectedException {
        try {
            var payloadBytes = Base64.getDecoder().decode(payload);
            var verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payloadBytes);
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SignatureRejectedException("The update signature does not match.");
            }
            return payloadBytes;
        } catch (IllegalArgumentException | GeneralSecurityException ex) {
            throw new SignatureRejectedException("The update signature is malformed.", ex);
        }
    }
}
