/*
 * Robolectric tests of Utils helpers against the test application's context. They check the
 * version-info JSON, package lookup, the manifest's version values and recursive directory
 * deletion.
 */
package com.mirovel.biz5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionInfo() {
        // Compares the exact string, so key order and the build number's numeric type both matter.
        assertEquals("{\"version\":\"1.0.7\",\"build\":107,\"os\":\"android\"}", Utils.getVersionInfo().toString());
    }

    @Test
    public void checkMapAppsIsExistTellsInstalledFromMissing() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        // Installing into Robolectric's package manager makes the package visible to lookups.
        shadowOf(context.getPackageManager()).installPackage(maps);

        assertTrue(Utils.checkMapAppsIsExist(context, "com.example.maps"));
        assertFalse(Utils.checkMapAppsIsExist(context, "com.example.missing"));
    }

    @Test
    public void packageInfoIsTheManifestsVersion() {
        PackageInfo info = Utils.getPackageInfo(context);
        assertEquals("1.0.7", info.versionName);
        // 107 is also the version code that names the update folder.
        assertEquals(107, info.getLongVersionCode());
    }

    @Test
    public void deleteDirectoryRemovesNestedTree() throws Exception {
        File root = temp.newFolder("root");
        // A nested tree, so deletion must clear subfolders' files before removing the folders.
        assertTrue(new File(root, "a/b").mkdirs());
        assertTrue(new File(root, "a/b/c.txt").createNewFile());
        assertTrue(new File(root, "d.txt").createNewFile());

        // True means the whole tree, the root included, was removed, not merely emptied.
        assertTrue(Utils.deleteDirectory(root));
        assertFalse(root.exists());
    }
}
