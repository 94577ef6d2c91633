package com.pelsavio.tmmssuite.supporttool.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

    @Test
    public void collectedLogIsSentToTheSupportServerAndItsTokenBroadcast() throws Exception {
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        Path root = Files.createTempDirectory("sftp");
        SshServer sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(2222);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey")));
        sftp.setPasswordAuthenticator((user, password, session) -> "tmms".equals(user) && "standin".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        Files.createDirectories(root.resolve("fs"));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("fs")));
        sftp.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            File zipDir = new File(new LogCollector(context).getStoragePath() + "/files/zip/");
            zipDir.mkdirs();
            Files.write(new File(zipDir, "Mobile_Security_general_1.zip").toPath(), "log".getBytes(StandardCharsets.UTF_8));

            Robolectric.buildService(BackendService.class,
                    new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")).create().startCommand(0, 1);

            Intent done = null;
            for (int i = 0; i < 200 && done == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if ("com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL".equals(sent.getAction())) {
                        done = sent;
                    }
                }
            }
            assertTrue("no upload success broadcast", done != null);
            String token = done.getBundleExtra("CALLBACK_BUNDLE_KEY").getString("CALLBACK_BUNDLE_TOKEN_KEY");
            List<Path> uploaded;
            try (Stream<Path> files = Files.walk(root.resolve("fs"))) {
                uploaded = files.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            assertEquals(1, uploaded.size());
            assertEquals("/support/" + token + "/Mobile_Security_general_1.zip",
                    "/" + root.resolve("fs").relativize(uploaded.get(0)).toString());
            assertEquals(3, server.received("/ProductWS/").size());
        } finally {
            sftp.stop();
        }
    }

    @Test
    public void collectedLogsStayInTheAppsOwnFolderWithStoragePermission() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = new LogCollector(context).getStoragePath();
        assertTrue(path, path.startsWith(context.getFilesDir().getAbsolutePath()));
    }

    @Test
    public void theOnlyLogIsKeptWhenItsUploadFails() throws Exception {
        StandInServer.get();
        ServiceConfig.initString(null);
        Context context = RuntimeEnvironment.getApplication();
        File zipDir = new File(new LogCollector(context).getStoragePath() + "/files/zip/");
        zipDir.mkdirs();
        File log = new File(zipDir, "Mobile_Security_general_1.zip");
        Files.write(log.toPath(), "log".getBytes(StandardCharsets.UTF_8));

        Robolectric.buildService(BackendService.class,
                new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")).create().startCommand(0, 1);

        boolean failed = false;
        for (int i = 0; i < 200 && !failed; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                failed |= sent.getAction().endsWith("_FAIL");
            }
        }
        assertTrue("no upload failure broadcast", failed);
        Thread.sleep(500);
        assertTrue(log.exists());
    }
}
