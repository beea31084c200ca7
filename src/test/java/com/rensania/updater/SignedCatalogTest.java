/*
 * Checks that SignedCatalog accepts only documents signed by the public key it was built with, and
 * how it reads a release and its patch catalog. An RSA pair generated once per class run signs
 * payloads in the {payload, signature} form, and RampUpdaterTest reuses it. Patches are then
 * checked against the release they belong to, keeping catalog order.
 */
package com.rensania.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignedCatalogTest {
    /**
     * Sixty-four hex digits and a size of 1000, reused as the identity every release and patch
     * targets.
     */
    static final String APK = "{\"sha256\":\"" + "a".repeat(64) + "\",\"size\":1000}";
    static final KeyPair KEYS;
    static {
        // A static initializer cannot throw a checked exception, so a missing RSA provider becomes
        // an AssertionError.
        try { KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair(); }
        catch (Exception error) { throw new AssertionError(error); }
    }

    /** A document in the server's signed form, signed with the test's own key. */
    static byte[] signed(String payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the base64 free of line breaks, which would not be allowed inside a JSON
        // string.
        return ("{\"payload\":\"" + base64(payload.getBytes(StandardCharsets.UTF_8)) + "\",\"signature\":\""
                + base64(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    private static String patch(long baseCode, char sha, long size) {
        // Replacing "aa" with "bb" turns all 64 a's into b's, so each patch's base differs from
        // the target. The url is "u" plus the base code, for example "u5".
        return "{\"baseCode\":" + baseCode + ",\"url\":\"u" + baseCode + "\",\"base\":" + APK.replace("aa", "bb")
                + ",\"patch\":{\"sha256\":\"" + String.valueOf(sha).repeat(64) + "\",\"size\":" + size + "}}";
    }

    private final SignedCatalog catalog;
    public SignedCatalogTest() throws Exception {
        catalog = new SignedCatalog("-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n");
    }

    @Test public void releaseSignedByTheKeyIsReadAndTamperingRefused() throws Exception {
        SignedCatalog.Release release = catalog.release(signed("{\"code\":7,\"apk\":" + APK + "}"));
        assertEquals(7, release.code);
        assertTrue(SignedCatalog.same(new ApkDelta.Identity("a".repeat(64), 1000), release.apk));
        assertEquals("https://updates.example/updates/android/patches/7.json", release.catalogUrl());

        String good = new String(signed("{\"code\":7,\"apk\":" + APK + "}"), StandardCharsets.UTF_8);
        String other = base64(("{\"code\":8,\"apk\":" + APK + "}").getBytes(StandardCharsets.UTF_8));
        // The first case swaps in a code-8 payload under the code-7 signature; the second changes
        // the signature's first two characters.
        for (String bad : new String[]{good.replaceFirst("\"payload\":\"[^\"]*", "\"payload\":\"" + other),
                good.replaceFirst("\"signature\":\"..", "\"signature\":\"AA")})
            assertThrows(Exception.class, () -> catalog.release(bad.getBytes(StandardCharsets.UTF_8)));
        assertThrows(Exception.class, () -> catalog.release(signed("{\"code\":7}")));
        // Replacing "aa" with "/." puts non-hex characters into the digest, and the release is
        // refused.
        assertThrows(Exception.class, () -> catalog.release(signed("{\"code\":7,\"apk\":" + APK.replace("aa", "/.") + "}")));
    }

    @Test public void patchesBelongToTheirReleaseInCatalogOrder() throws Exception {
        SignedCatalog.Release release = catalog.release(signed("{\"code\":7,\"apk\":" + APK + "}"));
        List<SignedCatalog.Patch> patches = catalog.patches(signed("{\"code\":7,\"apk\":" + APK + ",\"patches\":["
                + patch(5, 'c', 400) + "," + patch(6, 'd', 1000) + "]}"), release);
        SignedCatalog.Patch first = patches.get(0);
        assertEquals(5, first.baseCode);
        assertEquals("u5", first.url);
        assertEquals("b".repeat(64), first.expected.base.sha256);
        assertEquals("c".repeat(64), first.expected.patch.sha256);
        assertTrue(SignedCatalog.same(release.apk, first.expected.target));
        assertTrue(first.worthwhile());
        // The 400-byte patch plus twice 1000, the size that base and target share here, gives
        // 2400.
        assertEquals(400 + 2 * 1000, first.requiredSpace());
        // A patch of 1000 bytes is as large as the whole 1000-byte APK, so it is not worthwhile.
        assertFalse(patches.get(1).worthwhile());

        // A catalog for code 8 or one whose APK size is 1001 does not match release 7 and is
        // refused.
        assertThrows(Exception.class, () -> catalog.patches(signed("{\"code\":8,\"apk\":" + APK + ",\"patches\":[]}"), release));
        assertThrows(Exception.class, () -> catalog.patches(signed("{\"code\":7,\"apk\":"
                + APK.replace("1000", "1001") + ",\"patches\":[]}"), release));
    }
}
