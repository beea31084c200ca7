// Does the host's part: Godot itself cannot run here, so this creates the plugins that the
// manifest names, as Godot does, and calls them as a game script would. Run it with
// mvn -q test -Dtest=HostExample -Drelease=FILE -Ddiagnostics=FOLDER (either may be left out).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.rensania.recorder.RampRecorder;
import com.rensania.updater.RampUpdater;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs as a Robolectric test that starts an activity and builds one Godot from it. It then reads
 * the manifest meta-data and creates every class named under a key starting with the v2 plugin
 * prefix through its Godot constructor, keeping each in a map by getPluginName. When the release
 * property is set, the file's text goes to RampUpdater.prepare, and getState is printed once
 * isBusy turns false. When diagnostics is set, that folder's files are copied under the files
 * directory and shared. The started chooser is then unpacked to show the stream URI, the name and
 * size the provider reports, and the zip's entry names.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        Map<String, GodotPlugin> plugins = new HashMap<>();
        // Without GET_META_DATA the metaData bundle would not be filled in.
        Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        for (String key : meta.keySet())
            if (key.startsWith("org.godotengine.plugin.v2.")) {
                // Each named class needs a public constructor taking Godot; otherwise
                // getConstructor throws and the run stops.
                GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                        .getConstructor(Godot.class).newInstance(godot);
                // Two plugins reporting the same name leave only the later one in the map.
                plugins.put(plugin.getPluginName(), plugin);
                System.out.println("plugin " + plugin.getPluginName() + ": " + plugin.getClass().getName());
            }

        String release = System.getProperty("release");
        if (release != null) {
            RampUpdater updater = (RampUpdater) plugins.get("RampUpdater");
            updater.prepare(Files.readString(Path.of(release)));
            while (updater.isBusy()) Thread.sleep(50);
            System.out.println("RampUpdater.getState(): " + updater.getState());
        }

        String diagnostics = System.getProperty("diagnostics");
        if (diagnostics != null) {
            RampRecorder recorder = (RampRecorder) plugins.get("RampRecorder");
            // The copy sits under getFilesDir because share checks the folder against the files
            // directory, and a folder outside it is refused.
            File game = new File(activity.getFilesDir(), "diagnostics");
            game.mkdirs();
            for (File file : new File(diagnostics).listFiles())
                Files.copy(file.toPath(), new File(game, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("RampRecorder.share(): " + recorder.share(game.getPath()));
            // Robolectric records started intents instead of launching them; null means share
            // returned before startActivity.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) return;
            // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the stream URI sits
            // on that inner intent.
            Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("chooser started with " + uri);
            try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                System.out.println("DISPLAY_NAME: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        + ", SIZE: " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            // Opening through the content resolver reads the archive via the provider, as a
            // receiving app would.
            try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) System.out.println("entry: " + entry.getName());
            }
        }
    }
}
