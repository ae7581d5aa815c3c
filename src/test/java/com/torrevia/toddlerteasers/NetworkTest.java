/*
 * Runs the game's download, server-message and profile calls against a fresh LocalServer for each
 * test. Each test sets server.answer to the bytes served, calls a ToddlerTeasers static and waits
 * for the expected engine call or request. Requests are compared as the path, a space, the form
 * fields and then clientFields().
 */
package com.torrevia.toddlerteasers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class NetworkTest extends AppCase
{
    LocalServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new LocalServer();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void aDownloadLandsUnderItsNameOnlyWhenItsHeaderGivesItsLength() throws Exception
    {
        ToddlerTeasers a = launch();
        // The test puts the length in bytes 4 and 5, low byte first: 300 is 0x012C, so byte 4 is
        // 0x2C and byte 5 is 0x01, matching the 300 bytes served.
        byte[] pack = new byte[300];
        pack[4] = (byte) 300;
        pack[5] = (byte) (300 >> 8);
        server.answer = pack;
        ToddlerTeasers.loadUrlAsFile(server.url("/packs/animals.zip"), "animals.zip");
        waitFor(() -> engineCalls().contains("fileDownloadEnded animals.zip 1"));
        File dir = new File(a.externalPath != null ? a.externalPath : a.absolutePath);
        assertArrayEquals(pack, Files.readAllBytes(new File(dir, "animals.zip").toPath()));
        // No copy under the name plus tmp may remain once the file is kept.
        assertFalse(new File(dir, "animals.ziptmp").exists());
        assertEquals(-1, ToddlerTeasers.getDownloadProgress("animals.zip"));

        // The header now claims 0x022C, which is 556 bytes, but only 300 arrive, so the engine
        // gets 0 and nothing is kept.
        pack[5] = 2;
        ToddlerTeasers.loadUrlAsFile(server.url("/packs/farm.zip"), "farm.zip");
        waitFor(() -> engineCalls().contains("fileDownloadEnded farm.zip 0"));
        assertFalse(new File(dir, "farm.zip").exists());
    }

    @Test
    public void serverMessagesReachTheEngineLineByLine() throws Exception
    {
        launch();
        // The short middle line should give no engine call. The first line lacks the last field,
        // so extra is empty and shows as the trailing bar.
        server.answer = ("1|Critical|Bath time|NULL|NULL|1|90\n3|Short|line\n2|Info|Hi|bg.png|5|2|ding|party\n")
                .getBytes(StandardCharsets.UTF_8);
        ToddlerTeasers.loadUrlAsString(server.url("/alerts.php"), "lang=en", ToddlerTeasers.PURPOSE_GETALERTS);
        waitFor(() -> engineCalls().size() == 2);
        assertEquals(Arrays.asList("addServerMessage Critical|Bath time|NULL|NULL|1|90|",
                "addServerMessage Info|Hi|bg.png|5|2|ding|party"), engineCalls());
        assertEquals("/alerts.php lang=en" + clientFields(), server.requests.get(0));
    }

    @Test
    public void theProfileIsPostedAsItsTextAndAMissingOneNotAtAll() throws Exception
    {
        ToddlerTeasers a = launch();
        File profile = new File(a.getFilesDir(), "profile.txt");
        Files.write(profile.toPath(), "name=Anna & Bo\nlevel 3\n".getBytes(StandardCharsets.UTF_8));
        // The missing file is sent first. Only one request is expected, with the text URL-encoded
        // so that the & and the newline stay inside the profile field.
        ToddlerTeasers.sendProfileData(server.url("/profile.php"), new File(a.getFilesDir(), "none.txt").getPath());
        ToddlerTeasers.sendProfileData(server.url("/profile.php"), profile.getPath());
        waitFor(() -> server.requests.size() == 1);
        assertEquals("/profile.php profile=" + URLEncoder.encode("name=Anna & Bo\nlevel 3\n", "UTF-8")
                + clientFields(), server.requests.get(0));
    }
}
