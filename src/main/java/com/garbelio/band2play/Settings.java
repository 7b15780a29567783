/*
 * Holds app-wide static state: the storage folders for styles, projects and audio export, the
 * sound font file paths and one cached SharedPreferences. init must run first, since the folder
 * fields stay null until it sets them and the asset copies write into projectsDir and
 * remoteStylesDir. It creates the folders, copies bundled styles and sample projects that are not
 * yet on disk, and once shows an info dialog on an updated install. The preference getters and
 * setters load the preferences themselves when needed, so they also work before init. It further
 * checks file names, parses numbers for the dialogs and converts older .b2p project files.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Settings {
    /**
     * Paths inside the app's internal files folder; these files are not created here.
     */
    public static File soundFontFileDefault, soundFontFileLight;
    static File filesDir;
    static Context context;
    static File stylesDir;
    static File projectsDir;
    static File oldStylesDir;
    static File remoteStylesDir;
    static File localStylesDir;
    static File audioExportDir;
    /**
     * Null until init or the first preference getter or setter loads it; afterwards every accessor
     * reuses this instance.
     */
    private static SharedPreferences sharedPreferences = null;

    /**
     * A plain information dialog whose Close button only closes it.
     */
    private static void showUpdateInfoDialog(Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(context.getString(R.string.updateInfo));
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Checks if app is installed from an update instead of a fresh install
    public static boolean isInstallFromUpdate(Context context) {
        // Compares the first install time with the last update time of this package; they are
        // equal on a fresh install, so any difference means the app was updated.
        try {
            return (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime != context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Sets up folders, copies bundled files and shows the update note, in that order; it must run
     * before any other use of the folder fields.
     */
    public static void init(Context ctx) {
        context = ctx;
        stylesDir = new File(ctx.getFilesDir(), "styles");
        stylesDir = new File(new File(Environment.getExternalStorageDirectory(), "Band2Play"), "styles");


        if (!stylesDir.exists()) stylesDir.mkdirs();
        // Both style subfolders sit under Band2Play/styles on external storage: custom for local
        // styles, builtin for the copied stock ones.
        localStylesDir = new File(stylesDir, "custom");
        remoteStylesDir = new File(stylesDir, "builtin");
        oldStylesDir = new File(new File(Environment.getExternalStorageDirectory(), "Band2Play"), "old");
        // Projects live in the Band2Play folder itself, which is also where the sample projects
        // are copied.
        projectsDir = new File(Environment.getExternalStorageDirectory(), "Band2Play");
        audioExportDir = new File(Environment.getExternalStorageDirectory(), "Band2Play/Audio");

        filesDir = ctx.getFilesDir();
        if(!filesDir.exists())filesDir.mkdirs();
        soundFontFileDefault = new File(filesDir,"soundfont.sf2");
        soundFontFileLight = new File(filesDir,"soundfont_light.sf2");

        if (!localStylesDir.exists()) localStylesDir.mkdirs();
        if (!remoteStylesDir.exists()) remoteStylesDir.mkdirs();
        if(!audioExportDir.exists())audioExportDir.mkdirs();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Both copies share one try, so an IOException while copying styles skips the sample
        // projects as well; files copied before the error stay.
        try {
            copyStockStyles(ctx);
            copySampleProjects(ctx);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The flag is stored whether or not the note was shown, so a fresh install never sees it
        // and an updated install sees it once.
        if(!getBooleanSetting(ctx, "UpdateDialogShown", false)){
            if(isInstallFromUpdate(ctx)){
                showUpdateInfoDialog(ctx);
            }
            putSetting(ctx, "UpdateDialogShown", true);
        }
    }

    /**
     * Scans the app-specific external files folder for .b2p files and returns how many were
     * converted; with no such folder it returns 0.
     */
    public static int convertOldBand2PlayProjects(Context context) {
        int retVal = 0;
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            return 0;
        }
        File files[] = directory.listFiles();
        for (File file : files) {

            if (file.getName().endsWith(".b2p")) {
                retVal += convertOldProject(file, context);
            }
        }

        return retVal;
    }

    /**
     * Returns 1 and deletes the old file when a project was created, and 0 when creation gave null
     * or threw, in which case the old file is kept.
     */
    private static int convertOldProject(File file, Context context) {
        try {
            Project project = Project.createFromOldProject(file, context);
            if (project != null) {
                Log.d("DDD", "Project: " + project.name + " has been converted");
                file.delete();
            }
            if (project != null) return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Copies each file under the sample asset folder into projectsDir only when no file of that
     * name exists, so a sample the user has changed is left as it is.
     */
    private static void copySampleProjects(Context ctx) throws IOException {
        AssetManager am = ctx.getAssets();
        String[] assetNames = am.list("sample");
        byte[] buffer = new byte[1024];
        for(String assetName:assetNames) {
            File f = new File(projectsDir, assetName);
            if (!f.exists()) {
                Log.d("DDD", "Copying sample " + assetName);
                try (InputStream is = am.open("sample/" + assetName);
                     OutputStream os = new FileOutputStream(f)) {
                    int nRead = 0;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the asset;
                    // read returning 0 would also end the loop.
                    do {
                        nRead = is.read(buffer);
                        if (nRead > 0) os.write(buffer, 0, nRead);
                    } while (nRead > 0);
                }
            }
        }
    }

    /**
     * The same copy as for samples, from the styles asset folder into remoteStylesDir, again
     * skipping names that already exist.
     */
    private static void copyStockStyles(Context ctx) throws IOException {
        AssetManager am = ctx.getAssets();
        String[] assetNames = am.list("styles");
        byte[] buffer = new byte[1024];

        for(String assetName:assetNames) {
            File f = new File(remoteStylesDir, assetName);
            if (!f.exists()) {
                Log.d("DDD", "Copying style " + assetName);
                try (InputStream is = am.open("styles/" + assetName);
                     OutputStream os = new FileOutputStream(f)) {
                    int nRead = 0;
                    do {
                        nRead = is.read(buffer);
                        if (nRead > 0) os.write(buffer, 0, nRead);
                    } while (nRead > 0);
                }
            }
        }
    }


    /**
     * Like the other accessors, loads the default preferences first if init has not done so.
     */
    public static boolean getBooleanSetting(Context ctx, String name, boolean def) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return sharedPreferences.getBoolean(name, def);
    }

    public static int getIntSetting(Context ctx, String name, int def) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return sharedPreferences.getInt(name, def);
    }

    public static void putSetting(Context ctx, String name, boolean value) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        // commit writes the change to disk before returning.
        sharedPreferences.edit().putBoolean(name, value).commit();
    }

    public static void putSetting(Context ctx, String name, int value) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        sharedPreferences.edit().putInt(name, value).commit();
    }
    /**
     * Characters refused in a file name: path separators, control characters and symbols that
     * common file systems reject.
     */
    private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

    /**
     * Returns false at the first refused character, so "a:b" fails on the colon; a name with none
     * of them, the empty name included, returns true.
     */
    public static boolean validateFileName(String fileName) {
        for (char c: fileName.toCharArray()) {
            for (char invalid: ILLEGAL_CHARACTERS) {
                if (c == invalid) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The whole number in text, or noNumber when text holds none, such as an empty text or one too
     * large for an int. The dialogs pass a noNumber that their range checks refuse.
     */
    public static int parseNumber(String text, int noNumber) {
        // For example "12" gives 12 and "-5" gives -5, while "" or "3000000000" gives noNumber.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return noNumber;
        }
    }
}
