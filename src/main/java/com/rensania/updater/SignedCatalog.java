/*
 * Checks signed documents with an RSA public key parsed once from PEM text in the constructor.
 * Every payload goes through verified before any field is read. release gives the offered version
 * code and full-APK identity. patches accepts a catalog only if it names that same code and APK,
 * and builds Patch entries whose target is the release's APK. Release.catalogUrl derives the patch
 * catalog's address from the code.
 */
package com.rensania.updater;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads release and patch documents signed by the update server: {"payload":"<base64 JSON>",
 * "signature":"<base64 SHA256withRSA of the payload bytes>"}.
 */
final class SignedCatalog {
    /** The version on offer and the identity of its full APK. */
    static final class Release {
        final long code;
        final ApkDelta.Identity apk;
        Release(long code, ApkDelta.Identity apk) { this.code = code; this.apk = apk; }
        /**
         * For example, code 42 gives a URL ending in /patches/42.json.
         */
        String catalogUrl() { return "https://updates.example/updates/android/patches/" + code + ".json"; }
    }

    /** A patch from the installed version baseCode to the release. */
    static final class Patch {
        final long baseCode;
        final String url;
        final ApkDelta.Expected expected;
        Patch(long baseCode, String url, ApkDelta.Expected expected) {
            this.baseCode = baseCode; this.url = url; this.expected = expected;
        }
        /**
         * Worth using only when the patch is smaller than the full APK.
         */
        boolean worthwhile() { return expected.patch.size < expected.target.size; }
        /** The patch download, the rebuilt APK and the installer's copy of it. */
        long requiredSpace() { return expected.patch.size + 2 * expected.target.size; }
    }

    private final PublicKey key;

    SignedCatalog(String pem) throws Exception {
        // Removes the PEM header and footer, leaving the Base64 of the X.509 key.
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
    }

    static boolean same(ApkDelta.Identity a, ApkDelta.Identity b) {
        // A null on either side never matches; hash and size must both be equal.
        return a != null && b != null && a.sha256.equals(b.sha256) && a.size == b.size;
    }

    Release release(byte[] json) throws Exception {
        JSONObject payload = verified(json);
        return new Release(payload.getLong("code"), identity(payload.getJSONObject("apk")));
    }

    List<Patch> patches(byte[] json, Release release) throws Exception {
        JSONObject payload = verified(json);
        // A validly signed catalog for another code or another APK is refused, which ties the
        // catalog to this release.
        if (payload.getLong("code") != release.code || !same(identity(payload.getJSONObject("apk")), release.apk))
            throw new IOException("Catalog of another release");
        JSONArray entries = payload.getJSONArray("patches");
        List<Patch> patches = new ArrayList<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            patches.add(new Patch(entry.getLong("baseCode"), entry.getString("url"), new ApkDelta.Expected(
                    identity(entry.getJSONObject("base")), identity(entry.getJSONObject("patch")), release.apk)));
        }
        return patches;
    }

    /**
     * The signature covers the decoded payload bytes, and only those bytes are parsed for fields.
     */
    private JSONObject verified(byte[] json) throws Exception {
        JSONObject document = new JSONObject(new String(json, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(document.getString("payload"), Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(document.getString("signature"), Base64.DEFAULT)))
            throw new IOException("Bad signature");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /** The sha256 names files in the download directory, so only 64 lowercase hex digits pass. */
    private static ApkDelta.Identity identity(JSONObject object) throws Exception {
        String sha256 = object.getString("sha256");
        // Uppercase hex or any other length is refused.
        if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Bad sha256");
        return new ApkDelta.Identity(sha256, object.getLong("size"));
    }
}
