/*
 * Applies the plugin to a throwaway Gradle project through GradleHost and runs its task against a
 * local stub of the download service. The stub serves stubs/data for the whole class. Each test
 * gets its own project folder, and runs within one test share it, which is how reuse of a
 * downloaded zip and recovery after a broken download are checked.
 */
package com.ralrivel.ip_range_parser.gradle;

import com.sun.net.httpserver.HttpServer;

import org.gradle.api.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IpRangeParserPluginTest {

    private static HttpServer server;

    @TempDir
    File projectDir;

    @BeforeAll
    static void startDownloadService() throws IOException {
        // Port 0 picks a free port, which project() reads back into urlBase.
        server = DownloadServiceStub.start(Path.of("stubs/data"), 0);
    }

    @AfterAll
    static void stopDownloadService() {
        server.stop(0);
    }

    /**
     * A null token leaves the property unset, which the task rejects; any other value, even an
     * empty one, is sent to the stub.
     */
    private Project project(String token) {
        Project project = GradleHost.applyPlugin(projectDir);
        IpRangeParserConf conf = project.getExtensions().getByType(IpRangeParserConf.class);
        if (token != null) {
            conf.getToken().set(token);
        }
        conf.getUrlBase().set("http://localhost:" + server.getAddress().getPort() + "/download");
        return project;
    }

    @Test
    void taskDownloadsBothDatabasesAndWritesTheJsonBeforeJar() throws IOException {
        Project project = project("demo");

        File output = GradleHost.run(project).getOutput().get().getAsFile();

        assertEquals(new File(projectDir, "build/tmp/ipRangeParser/output.json"), output);
        String json = Files.readString(output.toPath());
        // Three blocks under AU, from both databases, show that both downloads were parsed into
        // one JSON file.
        assertTrue(json.contains("\"AU\":{\"Australia\":[\"1.0.0.0/24\",\"1.0.4.0/22\",\"2001:db8::/32\"]}"), json);
        // The plugin task among jar's dependencies is what makes it run before jar.
        assertTrue(project.getTasks().getByName("jar").getTaskDependencies().getDependencies(null)
                .contains(project.getTasks().getByName(IpRangeParserPlugin.NAME)));
    }

    @Test
    void zipYoungerThanAMonthIsReusedWithoutDownload() throws IOException {
        GradleHost.run(project("demo"));
        File output = new File(projectDir, "build/tmp/ipRangeParser/output.json");
        // Deleting only output.json leaves the first run's download in place for the second run to
        // find.
        Files.delete(output.toPath());

        Project again = project("demo");
        // Nothing listens on port 1, so this run can only succeed from what the first run left
        // behind.
        again.getExtensions().getByType(IpRangeParserConf.class).getUrlBase().set("http://localhost:1/none");
        GradleHost.run(again);

        assertTrue(output.isFile());
    }

    @Test
    void taskFailsWithoutTokenOrWhenTheServiceRefuses() {
        // The unset token fails with a message naming it; the empty token reaches the stub, which
        // answers 403, and the task surfaces that as an IOException cause.
        IllegalStateException unset = assertThrows(IllegalStateException.class, () -> GradleHost.run(project(null)));
        assertTrue(unset.getMessage().contains("token"), unset.getMessage());
        RuntimeException refused = assertThrows(RuntimeException.class, () -> GradleHost.run(project("")));
        assertTrue(refused.getCause() instanceof IOException, refused.toString());
    }

    @Test
    void zipCutOffMidDownloadIsDownloadedAgainOnTheNextRun() throws IOException {
        HttpServer cutOff = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cutOff.createContext("/", exchange -> {
            // A chunked body whose connection drops after its first chunk
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cutOff.start();
        try {
            Project broken = project("demo");
            broken.getExtensions().getByType(IpRangeParserConf.class).getUrlBase()
                    .set("http://localhost:" + cutOff.getAddress().getPort() + "/download");
            // The broken transfer fails the task, with the IOException kept as its cause.
            RuntimeException lost = assertThrows(RuntimeException.class, () -> GradleHost.run(broken));
            assertTrue(lost.getCause() instanceof IOException, lost.toString());
        } finally {
            cutOff.stop(0);
        }

        // This uses the same project folder as the failed run, so success here shows that the
        // partial zip was not taken for a finished download.
        assertTrue(GradleHost.run(project("demo")).getOutput().get().getAsFile().isFile());
    }
}
