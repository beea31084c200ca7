/*
 * Godot plugin that drives an in-app update in three steps. prepare verifies a signed release
 * description, compares it with the installed version code and looks for a signed patch that
 * matches the installed APK. download checks the release again, fetches the patch, rebuilds the
 * full APK and verifies it. install streams that APK into a package installer session whose result
 * comes back through InstallResult. The steps run one at a time on a single worker thread through
 * job and report through UpdateState. The fields base, release, patch and ready carry results
 * between steps, so the calls must come in that order.
 */
package com.rensania.updater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class RampUpdater extends GodotPlugin {
    /**
     * Step body that may throw anything; job turns any exception into a paused or error state.
     */
    private interface Job { void run() throws Exception; }
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set only by job and released in its finally block, so at most one step runs at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final PatchDownload network = new PatchDownload();
    /**
     * Written from the UI or lifecycle thread and polled by the worker through checkpoint and the
     * cancellation lambdas passed to network and delta code.
     */
    private volatile boolean cancelled = false;
    /**
     * Cleared on pause and destroy; download and install refuse to start, and staging aborts
     * before commit, while it is false.
     */
    private volatile boolean foreground = true;
    private volatile boolean permissionPending = false;
    /**
     * Records that the confirmation screen was already launched, so a later resume shows a reopen
     * prompt instead of launching it again on its own.
     */
    private volatile boolean confirmationAttempted = false;
    /**
     * Latest plugin instance, reached from the static callbacks that InstallResult calls; the weak
     * reference keeps the static field from holding a destroyed plugin.
     */
    private static volatile WeakReference<RampUpdater> active =
            new WeakReference<>(null);
    private SignedCatalog trust;
    private File dir;
    private File base;
    /**
     * Release accepted by the last prepare, the chosen patch if any, and the rebuilt APK; prepare
     * resets all three before it starts.
     */
    private SignedCatalog.Release release;
    private SignedCatalog.Patch patch;
    private File ready;

    public RampUpdater(Godot godot) { super(godot); active = new WeakReference<>(this); }
    @Override public String getPluginName() { return "RampUpdater"; }

    @UsedByGodot public String getState() { return UpdateState.json(); }
    @UsedByGodot public boolean isBusy() { return busy.get(); }
    @UsedByGodot public void cancel() { cancelled = true; network.cancel(); }

    /**
     * Returns without doing anything while another step runs, so a second request is dropped, not
     * queued. The state is published before the worker starts, so the caller sees it at once. An
     * exception raised while cancelled reads as paused, any other as error.
     */
    private void job(String state, String message, Job operation) {
        if (!busy.compareAndSet(false, true)) return;
        cancelled = false;
        UpdateState.set(state, message, 0, 0);
        worker.execute(() -> {
            try { operation.run(); }
            catch (Exception unused) {
                if (cancelled)
                    UpdateState.set("paused", "Téléchargement suspendu. Appuie " +
                            "sur Reprendre pour continuer.", 0, 0);
                else
                    UpdateState.set("error", "Mise à jour interrompue ou non " +
                            "vérifiée. Réessaie, ou télécharge l’APK complète.",
                            0, 0);
            } finally { busy.set(false); }
        });
    }

    /**
     * Throwing here sends a cancel through job's exception path, which shows the paused state.
     */
    private void checkpoint() throws IOException {
        if (cancelled) throw new InterruptedIOException("Cancelled");
    }

    /**
     * Hands the worker the application context, not the activity; fails when no activity is
     * attached.
     */
    private Context context() throws IOException {
        Activity activity = getActivity();
        if (activity == null) throw new IOException("Activity missing");
        return activity.getApplicationContext();
    }

    /**
     * API 28 and later use the long version code; older releases only expose the int field.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                : info.versionCode;
    }

    private PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The release verifier is built once and kept; the update directory lives in no-backup storage
     * and is created when missing.
     */
    private void setup(Context context) throws Exception {
        if (trust == null) trust = new SignedCatalog(
                "-----BEGIN PUBLIC KEY-----\nMIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApyUBB3WvWG9m/an1rh80\nXRlpZCJLSy0q2dEVIBJZiIVYANxCX5vU674Ui5shBjqXO/U49p5LTv/IWbHbOaAO\n86nZmWCaB1i6iQofwSFAoGOQkXajttIyuPfAqk93JCGd7xFZ6VXztNX80ndVBj6t\nZQWHgAbH/ze+FzxNdyAY64SJtJnIN8pZ+JAv+LHOjTufZffZDqAEyMUuTiq/hTXv\nkdgNBBr2geuhbMMlX90/NHnsAbFeum81oDaKXdgxkP3JM6rY7Pu2pXyR30ZVp2jB\nWYhillcBzjFLF1MRK5NvvgwXJVHGUBIGCeeCx3tK0I38CyxwQE470wObBOCVN6sE\nSJRU24NHT+o7QZnnDQTaEYghYPF/AfW45actZtuQOuhGnQeG41nwuGJWGCdIbmtI\nVpd7Zq4aOW/y/FWsL/0lXXW7HVVcRbSpHLDJXLxR1wsExXRCNhCFCjI9ySOYLUe2\nPwBQSIYuIk0hvvu05yykxIsyGV2iwwXMhCP4OEfRvuyBAgMBAAE=\n-----END PUBLIC KEY-----\n");
        dir = new File(context.getNoBackupFilesDir(), "rr-updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Private storage unavailable");
    }

    /**
     * Drops any session id recorded in preferences and ignores installer errors, so a stale id
     * cannot block a new attempt. It then clears the parked confirmation and disarms the relaunch.
     */
    private void abandonSession(Context context) {
        SharedPreferences meta = context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE);
        int session = meta.getInt("session", -1);
        if (session >= 0) {
            try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
            catch (RuntimeException ignored) {}
            meta.edit().remove("session").apply();
        }
        UpdateState.confirmation = null;
        confirmationAttempted = false;
        UpdateRelaunch.disarm(context);
    }

    @UsedByGodot public void prepare(String releaseJson) {
        // Null input, or input longer than 65536 characters, is ignored without changing state.
        if (releaseJson == null || releaseJson.length() > 65536) return;
        job("planning", "Recherche d’un téléchargement allégé…", () -> {
            Context context = context();
            setup(context);
            abandonSession(context);
            release = null; patch = null; ready = null;
            // release is assigned only after trust.release returns, so if verification throws,
            // release stays null.
            SignedCatalog.Release signed = trust.release(
                    releaseJson.getBytes(StandardCharsets.UTF_8));
            release = signed;
            // An installed code equal to or above the release, for example 42 against 42, ends
            // with the current state.
            if (code(installed(context)) >= signed.code) {
                UpdateState.set("current", "Cette version est déjà installée.", 0, 0);
                return;
            }
            byte[] catalog;
            try {
                base = InstalledApk.monolithicBase(context);
                catalog = network.json(signed.catalogUrl(), () -> cancelled);
            } catch (Exception unused) {
                // A failure to read the installed APK or to fetch the catalog falls back to the
                // full download offer. When a cancel caused it, checkpoint rethrows and the step
                // ends paused.
                checkpoint();
                UpdateState.set("full", "Le téléchargement complet est disponible pour cette version.", 0, signed.apk.size);
                return;
            }
            try {
                List<SignedCatalog.Patch> patches = trust.patches(catalog, signed);
                ApkDelta.Identity baseIdentity = ApkDelta.fingerprint(base, () -> cancelled);
                long installedCode = code(installed(context));
                // Picks the first catalog entry whose base code equals the installed code, whose
                // base identity matches the fingerprint of the installed APK, and which reports
                // itself worthwhile.
                for (SignedCatalog.Patch candidate : patches)
                    if (candidate.baseCode == installedCode &&
                            SignedCatalog.same(baseIdentity, candidate.expected.base) &&
                            candidate.worthwhile()) {
                        patch = candidate;
                        break;
                    }
            } catch (Exception unused) {
                // A catalog or fingerprint failure just means no patch, unless a cancel caused it.
                checkpoint();
                patch = null;
            }
            // Runs once patch is known, so a partial download of the chosen patch survives for
            // resuming.
            cleanup();
            checkpoint();
            if (patch == null) {
                UpdateState.set("full", "Le téléchargement complet est disponible pour cette version.", 0, signed.apk.size);
                return;
            }
            // Rounds the needed bytes up to whole megabytes: 1_500_001 becomes (1_500_001 +
            // 999_999) / 1_000_000 = 2.
            if (dir.getUsableSpace() < patch.requiredSpace()) {
                UpdateState.set("space", "Libère au moins " +
                        ((patch.requiredSpace() + 999_999) / 1_000_000) +
                        " Mo pour préparer et installer la mise à jour.", 0, 0);
                return;
            }
            UpdateState.set("delta", "Seul le contenu modifié sera téléchargé.", 0, patch.expected.patch.size);
        });
    }

    /**
     * Files for the chosen patch are named by its SHA-256 plus .part or .etag and are kept; every
     * other file in the directory is deleted, and failed deletes are ignored.
     */
    private void cleanup() {
        File[] files = dir.listFiles();
        if (files == null) return;
        String keep = patch == null ? "" : patch.expected.patch.sha256;
        for (File file : files)
            if (!file.getName().equals(keep + ".part") && !file.getName().equals(keep + ".etag"))
                file.delete();
    }

    @UsedByGodot public void download() {
        // Needs a prepared patch and the app in the foreground.
        if (patch == null || release == null || !foreground) return;
        job("downloading", "Téléchargement du contenu modifié…", () -> {
            SignedCatalog.Release latest = trust.release(network.json("https://updates.example/updates/android/latest.json", () -> cancelled));
            // If the version code or APK identity changed since prepare, the step ends in error
            // and prepare must run again.
            if (latest.code != release.code || !SignedCatalog.same(latest.apk, release.apk)) throw new IOException("Release changed; check again");
            if (dir.getUsableSpace() < patch.requiredSpace()) {
                UpdateState.set("space", "Espace insuffisant pour préparer la mise à jour. Libère de la place puis réessaie.", 0, 0);
                return;
            }
            File downloaded = network.fetch(patch.url, patch.expected.patch, dir, () -> cancelled, (done, total) -> UpdateState.set("downloading", "Téléchargement du contenu modifié…", done, total));
            checkpoint();
            UpdateState.set("reconstructing", "Préparation de la mise à jour sur ce téléphone…", 0, release.apk.size);
            // The rebuild is checked against the patch's expected identities, and install verifies
            // the result again before staging.
            ready = ApkDelta.reconstruct(base, downloaded, dir, patch.expected, () -> cancelled, (done, total) -> UpdateState.set("reconstructing", "Préparation de la mise à jour sur ce téléphone…", done, total));
            verifyApk(context());
            checkpoint();
            UpdateState.set("ready", "Mise à jour vérifiée. Android va te demander de confirmer l’installation.", release.apk.size, release.apk.size);
        });
    }

    /**
     * Throws unless every check passes, in this order: the file matches the signed release
     * identity, the archive parses as the expected package with exactly the release version code,
     * that code is still newer than the installed one, and the archive has exactly one signer
     * whose certificate hash equals the pinned value.
     */
    private void verifyApk(Context context) throws Exception {
        if (ready == null || !SignedCatalog.same(ApkDelta.fingerprint(ready, () -> cancelled), release.apk)) throw new IOException("APK identity mismatch");
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(ready.getAbsolutePath(), flags);
        if (info == null || !"com.ramp_rivals.myapp".equals(info.packageName) || code(info) != release.code || code(installed(context)) >= release.code) throw new IOException("APK package/version mismatch");
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signers == null || signers.length != 1) throw new IOException("APK signer mismatch");
        // SHA-256 of the single signing certificate, as lowercase hex
        StringBuilder fingerprint = new StringBuilder();
        // Masking with 0xff before %02x gives two lowercase hex digits per byte, so byte -1
        // becomes ff.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())) fingerprint.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!"7e63f1bc881fdfc4b6dbebe0d71e780efa5a30fee3e3da199e5bef4913e9b6f1".equals(fingerprint.toString())) throw new IOException("APK signer mismatch");
    }

    @UsedByGodot public void install() {
        Activity activity = getActivity();
        if (activity == null || busy.get() || !foreground) return;
        Intent pendingConfirmation = UpdateState.confirmation;
        // A parked confirmation comes first: install reopens it instead of staging a new session.
        if (pendingConfirmation != null) {
            openConfirmation(pendingConfirmation);
            return;
        }
        if (ready == null || release == null) return;
        // From API 26 installing packages needs the user's permission. The settings screen opens
        // once per request, and permissionPending makes onMainResume retry install on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            if (permissionPending) return;
            permissionPending = true;
            activity.runOnUiThread(() -> {
                // The app may have gone to the background before the UI thread runs this; the
                // request is then dropped.
                if (!foreground) {
                    permissionPending = false;
                    return;
                }
                try {
                    UpdateState.set("ready",
                            "Autorise les installations pour Ramp Rivals " +
                            "dans Android. La préparation reprendra à ton " +
                            "retour. Le contrôle parental reste prioritaire.",
                            0, 0);
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException ignored) {
                    permissionPending = false;
                    UpdateState.set("ready",
                            "Android ne permet pas d’autoriser cette " +
                            "installation. Tu peux réessayer.",
                            0, 0);
                }
            });
            return;
        }
        job("staging", "Préparation de l’installation Android…", () -> {
            Context context = context();
            // Verified again, so the file streamed into the session is the one that passed the
            // checks.
            verifyApk(context);
            checkpoint();
            abandonSession(context);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName("com.ramp_rivals.myapp");
            params.setSize(release.apk.size);
            // On API 31 and later the system is asked to always require the user's confirmation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            int sessionId = installer.createSession(params);
            // commit writes the id synchronously, so InstallResult can match it even when the
            // broadcast arrives right after the session commit.
            context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().putInt("session", sessionId).commit();
            // Once committed, the session belongs to the installer and is not abandoned
            boolean completed = false;
            // completed turns true only once commit returns; any earlier exception, cancel or
            // backgrounding abandons the session in finally.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(ready);
                        OutputStream output = session.openWrite("base.apk", 0, release.apk.size)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    // Checks for cancel on each 64 KiB chunk, so a cancel stops the copy quickly.
                    while ((read = input.read(buffer)) != -1) {
                        checkpoint();
                        output.write(buffer, 0, read);
                    }
                    session.fsync(output);
                }
                checkpoint();
                if (!foreground) throw new IOException("Application backgrounded");
                // Request code and action both carry the session id, so each session gets its own
                // PendingIntent. FLAG_MUTABLE on API 31 and later lets the installer add the
                // status extras.
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId, new Intent(context, InstallResult.class).setAction(context.getPackageName() + ".UPDATE_RESULT." + sessionId), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                UpdateState.set("installing", "En attente de la confirmation Android…", 0, 0);
                // Armed before commit and disarmed if commit throws, so the relaunch stays armed
                // only for a committed session.
                UpdateRelaunch.arm(context, release.code);
                try { session.commit(result.getIntentSender()); }
                catch (Throwable error) {
                    UpdateRelaunch.disarm(context);
                    throw error;
                }
                completed = true;
            } finally { if (!completed) abandonSession(context); }
        });
    }

    /**
     * Called from InstallResult. With no live plugin, the intent stays parked in UpdateState for a
     * later resume or install.
     */
    static void confirmationAvailable() {
        RampUpdater plugin = active.get();
        if (plugin != null) {
            plugin.confirmationAttempted = false;
            plugin.openConfirmation(UpdateState.confirmation);
        }
    }
    private void openConfirmation(Intent confirmation) {
        Activity activity = getActivity();
        if (activity == null || confirmation == null) return;
        activity.runOnUiThread(() -> {
            // The intent must still be the parked one and the state still confirm. Because the
            // state switches to installing before startActivity, a second queued call for the same
            // intent does nothing.
            if (foreground && activity == getActivity() &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() &&
                    UpdateState.confirmation == confirmation &&
                    "confirm".equals(UpdateState.state())) {
                UpdateState.set("installing",
                        "Confirme l’installation dans Android.", 0, 0);
                try {
                    confirmationAttempted = true;
                    activity.startActivity(confirmation);
                } catch (RuntimeException error) {
                    UpdateState.set("confirm",
                            "Impossible d’ouvrir la confirmation Android. " +
                            "Appuie pour réessayer.", 0, 0);
                }
            }
        });
    }
    /**
     * Falls back to ready while a verified APK is still held, so the user can retry install;
     * otherwise reports error.
     */
    static void installationFailed(String message) {
        RampUpdater plugin = active.get();
        if (plugin != null) plugin.confirmationAttempted = false;
        UpdateState.set(plugin != null && plugin.ready != null &&
                plugin.release != null ? "ready" : "error", message, 0, 0);
    }

    @Override public void onMainPause() {
        foreground = false;
        // Cancelling a running step while in the background ends it in the paused state.
        if (busy.get()) cancel();
    }
    @Override public void onMainResume() {
        foreground = true;
        Activity activity = getActivity();
        if (activity != null)
            UpdateRelaunch.clearNotification(activity.getApplicationContext());
        if (activity == null) return;
        // After the settings screen, retries install only if the permission was granted.
        if (permissionPending) {
            permissionPending = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !activity.getPackageManager()
                    .canRequestPackageInstalls()) {
                UpdateState.set("ready",
                        "Installation non autorisée dans Android. Tu peux " +
                        "réessayer ou utiliser l’APK complète.",
                        0, 0);
                return;
            }
            install();
            return;
        }
        Intent confirmation = UpdateState.confirmation;
        if (confirmation != null) {
            // A confirmation already shown needs a tap to reopen; one never shown is opened at
            // once.
            if (confirmationAttempted)
                UpdateState.set("confirm",
                        "L’installation attend une confirmation. Appuie " +
                        "pour la rouvrir dans Android.",
                        0, 0);
            else openConfirmation(confirmation);
        }
    }
    @Override public void onMainDestroy() {
        foreground = false;
        permissionPending = false;
        // Clears the static reference only if it still points here, so a newer instance stays
        // reachable.
        if (active.get() == this) active.clear();
        cancel();
        worker.shutdown();
    }
}
