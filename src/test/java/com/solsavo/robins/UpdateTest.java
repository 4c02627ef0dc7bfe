package com.solsavo.robins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import standin.UpdateServerStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final int VERSION_ROW = 15;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] resource = pattern(608, 3); // 38 packets: the last group is short
    private final byte[] system = pattern(512, 7); // 32 packets: the last group is full
    /**
     * Resource 4 and system 8966 are each one above what the watch in the streaming test holds, so
     * both images count as newer.
     */
    private final byte[] versions = versionTxt("<key>resource</key><string>4</string>"
            + "<key>system</key><string>8966</string>");
    private UpdateServerStandIn server;
    private WatchStandIn watch;

    @Before
    public void serveNewerFirmware() throws IOException {
        File firmware = folder.newFolder("firmware");
        Files.write(new File(firmware, "version.txt").toPath(), versions);
        Files.write(new File(firmware, "resource.bin").toPath(), resource);
        Files.write(new File(firmware, "system.bin").toPath(), system);
        server = new UpdateServerStandIn(folder.getRoot());
        server.point();
    }

    @After
    public void stop() {
        server.stop();
        // The proxy properties are JVM-wide; clearing them keeps later tests' HTTP from going to a
        // stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (watch != null) watch.outOfRange();
    }

    @Test
    public void checkUpdateDownloadsOnlyWhatIsNewer() throws IOException {
        AppHost host = new AppHost();
        File files = host.app.getFilesDir();
        check(host);
        assertArrayEquals(versions, Files.readAllBytes(new File(files, "version.txt").toPath()));
        assertArrayEquals(resource, Files.readAllBytes(new File(files, "resource.bin").toPath()));
        assertArrayEquals(system, Files.readAllBytes(new File(files, "system.bin").toPath()));

        // Counts the paths served so far, so the slice below holds only the second check's
        // requests: the version file alone, as nothing on the server is newer now.
        int served = server.served().size();
        check(host);
        assertEquals(List.of("/firmware/version.txt"), server.served().subList(served, server.served().size()));
        assertFalse(new File(files, "resource.bin.d").exists());

        Map<String, String> before = contents(files);
        // With the server stopped the check fails, and the files folder must read exactly as
        // before.
        server.stop();
        check(host);
        assertEquals(before, contents(files));
    }

    @Test
    public void aFailedDownloadKeepsTheOldVersionSoTheNextCheckRetries() throws IOException {
        // Deleting the served resource makes its request answer 404, while version.txt and
        // system.bin still serve.
        File resourceBin = new File(folder.getRoot(), "firmware/resource.bin");
        assertTrue(resourceBin.delete());
        AppHost host = new AppHost();
        File files = host.app.getFilesDir();
        check(host);
        assertArrayEquals(system, Files.readAllBytes(new File(files, "system.bin").toPath()));
        // system.bin is kept although the check failed, but version.txt is not written, so the old
        // versions still stand.
        assertFalse(new File(files, "version.txt").exists());

        Files.write(resourceBin.toPath(), resource);
        check(host);
        assertArrayEquals(versions, Files.readAllBytes(new File(files, "version.txt").toPath()));
        assertArrayEquals(resource, Files.readAllBytes(new File(files, "resource.bin").toPath()));
    }

    @Test
    public void newerFilesAreStreamedToTheWatchWithProgress() {
        AppHost host = new AppHost();
        check(host);
        watch = new WatchStandIn("RB123456", "11:22:33:44:55:66");
        watch.setSetting(0, 8965); // system version
        watch.setSetting(1, 3); // resource (font) version
        host.connect(watch, "RB123456");

        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        ListView list = setting.findViewById(R.id.list_settings);
        host.waitFor(() -> row(list).findViewById(R.id.textView_settings_title).isEnabled());
        List<String> shown = new ArrayList<>();
        // Registered before the click, so each adapter change records the version row's text at
        // that moment.
        list.getAdapter()
                .registerDataSetObserver(
                        new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                shown.add(value(list));
                            }
                        });
        list.performItemClick(row(list), VERSION_ROW, VERSION_ROW);
        // The loop ends once some change was seen and the row again starts with Version, which
        // follows the last progress line.
        host.waitFor(() -> !shown.isEmpty() && value(list).startsWith("Version"));

        assertArrayEquals(resource, watch.receivedResource());
        assertArrayEquals(system, watch.receivedSystem());
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff}, watch.lastWrite(WatchStandIn.FONT_CONTROL));
        assertEquals(0, watch.getMode());
        assertTrue(shown.contains("Updating resources 2%"));
        assertTrue(shown.contains("Updating resources 100%"));
        assertTrue(shown.contains("Updating system 3%"));
        assertTrue(shown.contains("Updating system 100%"));
        assertEquals("Version V2.3(005) ", value(list));
    }

    @Test
    public void aMissingVersionKeyStaysZero() {
        VersionParse parse = new VersionParse(new ByteArrayInputStream(
                versionTxt("<key>system</key><string>8966</string>")));
        parse.parse();
        assertEquals(8966, parse.getSystemVersion());
        assertEquals(0, parse.getResourceVersion());
    }

    /* ServiceBle.checkUpdate, as ActivityMain calls it, until its download task is over */
    private static void check(AppHost host) {
        host.service.checkUpdate();
        // The flag is read by reflection, so a renamed field breaks this only at run time.
        host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(host.service, "mIsCheckingUpdate"));
    }

    private static View row(ListView list) {
        return list.getAdapter().getView(VERSION_ROW, null, list);
    }

    private static String value(ListView list) {
        return ((TextView) row(list).findViewById(R.id.textView_settings_value)).getText().toString();
    }

    private static Map<String, String> contents(File dir) throws IOException {
        Map<String, String> all = new TreeMap<>();
        for (File f : dir.listFiles()) {
            // ISO-8859-1 maps each byte to one char, so comparing strings compares the bytes; the
            // TreeMap makes the order of listFiles irrelevant.
            all.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
        }
        return all;
    }

    private static byte[] versionTxt(String entries) {
        // Wraps the given key and string pairs in a plist dict, the form of version.txt.
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><plist><dict>" + entries + "</dict></plist>")
                .getBytes();
    }

    private static byte[] pattern(int length, int seed) {
        byte[] b = new byte[length];
        // Each byte is i × seed plus the 16-byte block index: with seed 3, byte 17 is 51 + 1 = 52,
        // so misplaced packets change the result.
        for (int i = 0; i < length; i++) b[i] = (byte) (i * seed + i / 16);
        return b;
    }
}
