/*
 * STAND-IN tool, not part of the client: writes a signed update manifest for a client jar, signed
 * with the stand-in's Ed25519 key (its public half is the one in app.gui.SignatureVerifier), for
 * trying an update on this machine with the update mode of stubs/StubServer.java.
 *
 *   java stubs/SignManifest.java <jar> <version> <download_url> <out manifest.json>
 */

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;

public final class SignManifest {
    /** PKCS8 Ed25519 private key of the stand-in signer. */
    private static final String standInKey = "MC4CAQAwBQYDK2VwBCIEIIeuKTwh+osm/F03z7UtkRY7i3UZxhT3XUQgOmoE8i9F";

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: SignManifest <jar> <version> <download_url> <out manifest.json>");
            System.exit(2);
        }
        var jar = Files.readAllBytes(Path.of(args[0]));
        var sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        var payload = String.format(
                "{\"schema\":1,\"version\":\"%s\",\"sha256\":\"%s\",\"size\":%d,\"download_url\":\"%s\",\"published_at\":\"%s\",\"mandatory\":true}",
                args[1], sha256, jar.length, args[2], Instant.now()).getBytes(StandardCharsets.UTF_8);
        var signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(standInKey))));
        signer.update(payload);
        var encoder = Base64.getEncoder();
        var envelope = String.format("{\"payload\":\"%s\",\"signature\":\"%s\"}%n", encoder.encodeToString(payload), encoder.encodeToString(signer.sign()));
        Files.writeString(Path.of(args[3]), envelope);
        System.out.println("Signed " + args[0] + " v" + args[1] + " (" + jar.length + " bytes, sha256 " + sha256 + ") into " + args[3]);
    }
}
