/*
 * Checks SignatureVerifier with Ed25519 signatures made here from a PKCS#8 private key: a
 * correctly signed payload is returned byte for byte, and a payload changed after signing is
 * refused with SignatureRejectedException. Both the payload and the signature reach verify as
 * Base64 strings.
 */
package app.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SignatureVerifierTest {
    /** The stand-in signer's private key, the half of the key built into SignatureVerifier. */
    private static final String standInKey = "MC4CAQAwBQYDK2VwBCIEIIeuKTwh+osm/F03z7UtkRY7i3UZxhT3XUQgOmoE8i9F";
    private static final byte[] payload = "{\"schema\":1,\"version\":\"1.1.0\"}".getBytes(StandardCharsets.UTF_8);

    /**
     * Decodes the Base64 key into a PKCS#8 spec, signs the bytes with Ed25519 and returns the
     * signature as standard Base64, the form verify takes.
     */
    private static String sign(byte[] bytes) throws Exception {
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(standInKey))));
        signer.update(bytes);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    void signedPayloadVerifiesAndIsReturned() throws Exception {
        var result = new SignatureVerifier().verify(Base64.getEncoder().encodeToString(payload), sign(payload));
        assertArrayEquals(payload, result);
    }

    @Test
    void tamperedPayloadIsRejected() throws Exception {
        // Only the version text changes; the signature below still covers the unchanged payload,
        // so it no longer matches.
        var tampered = new String(payload, StandardCharsets.UTF_8).replace("1.1.0", "9.9.9").getBytes(StandardCharsets.UTF_8);
        var verifier = new SignatureVerifier();
        var signature = sign(payload);
        assertThrows(SignatureRejectedException.class, () -> verifier.verify(Base64.getEncoder().encodeToString(tampered), signature));
    }
}
