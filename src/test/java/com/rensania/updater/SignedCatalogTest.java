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
    static final String APK = "{\"sha256\":\"" + "a".repeat(64) + "\",\"size\":1000}";
    static final KeyPair KEYS = keys();

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception error) { throw new AssertionError(error); }
    }

    /** A document in the server's signed form, signed with the test's own key. */
    static byte[] signed(String payload) throws Exception {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(bytes);
        return ("{\"payload\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\",\"signature\":\""
                + Base64.encodeToString(signer.sign(), Base64.NO_WRAP) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static SignedCatalog catalog() throws Exception {
        return new SignedCatalog("-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n");
    }

    static String patch(long baseCode, String sha, long size) {
        return "{\"baseCode\":" + baseCode + ",\"url\":\"http://127.0.0.1/p" + baseCode + "\",\"base\":{\"sha256\":\""
                + "b".repeat(64) + "\",\"size\":900},\"patch\":{\"sha256\":\"" + sha + "\",\"size\":" + size + "}}";
    }

    @Test public void releaseSignedByTheKeyIsReadAndTamperingRefused() throws Exception {
        SignedCatalog catalog = catalog();
        SignedCatalog.Release release = catalog.release(signed("{\"code\":7,\"apk\":" + APK + "}"));
        assertEquals(7, release.code);
        assertEquals("a".repeat(64), release.apk.sha256);
        assertEquals(1000, release.apk.size);
        assertEquals("https://updates.example/updates/android/patches/7.json", release.catalogUrl());

        String good = new String(signed("{\"code\":7,\"apk\":" + APK + "}"), StandardCharsets.UTF_8);
        String otherPayload = Base64.encodeToString("{\"code\":8,\"apk\":".concat(APK).concat("}")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String changed = good.replaceFirst("\"payload\":\"[^\"]*\"", "\"payload\":\"" + otherPayload + "\"");
        assertThrows(Exception.class, () -> catalog.release(changed.getBytes(StandardCharsets.UTF_8)));
        String badSignature = good.replaceFirst("\"signature\":\"..", "\"signature\":\"AA");
        assertThrows(Exception.class, () -> catalog.release(badSignature.getBytes(StandardCharsets.UTF_8)));
        assertThrows(Exception.class, () -> catalog.release(signed("{\"code\":7}")));
        assertThrows(Exception.class, () -> catalog.release(
                signed("{\"code\":7,\"apk\":{\"sha256\":\"../" + "a".repeat(61) + "\",\"size\":1}}")));
    }

    @Test public void patchesBelongToTheirReleaseInCatalogOrder() throws Exception {
        SignedCatalog catalog = catalog();
        SignedCatalog.Release release = catalog.release(signed("{\"code\":7,\"apk\":" + APK + "}"));
        List<SignedCatalog.Patch> patches = catalog.patches(signed("{\"code\":7,\"apk\":" + APK + ",\"patches\":["
                + patch(5, "c".repeat(64), 400) + "," + patch(6, "d".repeat(64), 1000) + "]}"), release);
        assertEquals(2, patches.size());
        SignedCatalog.Patch first = patches.get(0);
        assertEquals(5, first.baseCode);
        assertEquals("http://127.0.0.1/p5", first.url);
        assertTrue(SignedCatalog.same(release.apk, first.expected.target));
        assertEquals(900, first.expected.base.size);
        assertTrue(first.worthwhile());
        assertEquals(400 + 2 * 1000, first.requiredSpace());
        assertFalse(patches.get(1).worthwhile());

        assertThrows(Exception.class, () -> catalog.patches(signed("{\"code\":8,\"apk\":" + APK
                + ",\"patches\":[]}"), release));
        assertThrows(Exception.class, () -> catalog.patches(signed("{\"code\":7,\"apk\":"
                + APK.replace("1000", "1001") + ",\"patches\":[]}"), release));
        assertFalse(SignedCatalog.same(release.apk, null));
    }
}
