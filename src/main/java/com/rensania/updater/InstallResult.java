/*
 * Receives the package installer's status broadcast for an update session and maps it onto the
 * shared update state. The session id kept in private preferences filters out stale or foreign
 * broadcasts. A pending-user-action status parks the system confirmation intent for the plugin to
 * open. A terminal status clears the stored session, then either reports success or disarms the
 * relaunch and hands a failure message to the plugin.
 */
package com.rensania.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public final class InstallResult extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE);
        int pending = preferences.getInt("session", -1);
        // A missing preference reads as -1 and a missing extra as -2, so a broadcast without a
        // stored session or without a session id never matches and is dropped.
        if (pending < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != pending) return;
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                UpdateState.confirmation = confirm;
                UpdateState.set("confirm", "Confirme l’installation dans Android.", 0, 0);
                RampUpdater.confirmationAvailable();
                return;
            }
        }
        // Also reached for pending-user-action without an intent, which then falls through to the
        // generic failure message below.
        UpdateState.confirmation = null;
        preferences.edit().remove("session").apply();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateState.set("installed", "Mise à jour installée. Retour à Ramp Rivals…", 0, 0);
        } else {
            UpdateRelaunch.disarm(context);
            String message = status == PackageInstaller.STATUS_FAILURE_STORAGE
                    ? "Android manque d’espace pour installer la mise à jour."
                    : status == PackageInstaller.STATUS_FAILURE_BLOCKED
                            ? "L’installation est bloquée par les paramètres Android ou le contrôle parental."
                            : status == PackageInstaller.STATUS_FAILURE_ABORTED
                                    ? "Installation annulée. Tu peux réessayer."
                                    : "Android n’a pas installé la mise à jour. Tu peux réessayer ou utiliser l’APK complète.";
            RampUpdater.installationFailed(message);
        }
    }
}
