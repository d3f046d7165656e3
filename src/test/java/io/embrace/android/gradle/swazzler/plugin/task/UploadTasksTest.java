/*
 * Runs the upload tasks against a local MockWebServer. Before each test, an evaluated app gets a
 * config file and its release configuration task is run, so the uploads have an app id and a
 * token. Each test then points one task's upload URL at the server. The mapping test checks the
 * multipart body, the headers and how error codes are handled. The React Native test checks that
 * the bundle and source map are wrapped in one gzipped JSON file, which is both written to the
 * build folder and posted.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.AndroidProjects.run;
import static io.embrace.android.gradle.swazzler.AndroidProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.AndroidProjects;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTasksTest {
    @TempDir
    Path dir;

    /**
     * Started before and shut down after each test; requests are answered in order from the queued
     * MockResponses.
     */
    private final MockWebServer server = new MockWebServer();
    private Project project;

    @BeforeEach
    void configuredApp() throws Exception {
        server.start();
        project = AndroidProjects.evaluatedApp(dir.toFile());
        write(project, "src/main/embrace-config.json", "{\"app_id\": \"appId\", \"api_token\": \"token\"}");
        // run() executes only the task's own actions, not its dependencies, so the configuration
        // the uploads rely on is run by hand first.
        run(project.getTasks().getByName("buildSwazzlerConfigurationForRelease"));
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    void mappingFileIsPostedToTheSymbolStore() throws Exception {
        final GradleUploadTask<?, ?> upload = uploadTask("deobfuscationArtifactUploadTaskRelease", "/v2/store/proguard");
        // The upload depends on the release configuration task, so a real build runs that task
        // first.
        assertTrue(upload.getTaskDependencies().getDependencies(null).contains(project.getTasks().getByName("buildSwazzlerConfigurationForRelease")));
        // The debug task is left untouched, so it shows the default URL that uploadTask replaced
        // on the release task.
        assertEquals("https://symbol-store.embrace.test/v2/store/proguard",
                ((GradleUploadTask<?, ?>) project.getTasks().getByName("deobfuscationArtifactUploadTaskDebug")).urlSymbolUpload);

        // Without a mapping file nothing is sent.
        run(upload);
        assertEquals(0, server.getRequestCount());

        // Written where the release build puts its mapping file.
        write(project, "build/outputs/mapping/release/mapping.txt", "a.b.C -> x:\n");
        server.enqueue(new MockResponse());
        run(upload);
        final RecordedRequest request = server.takeRequest();
        assertEquals("/v2/store/proguard", request.getPath());
        assertEquals("appId", request.getHeader("X-EM-AID"));
        final String body = request.getBody().readUtf8();
        // The app id and token parts each have a Content-Length of 5, the length of their text.
        // The body also needs an id field and a file part named mapping.txt that holds its
        // contents.
        for (String part : new String[] {"name=\"app\"\r\nContent-Length: 5\r\n\r\nappId", "name=\"token\"\r\nContent-Length: 5\r\n\r\ntoken",
                "name=\"id\"", "name=\"file\"; filename=\"mapping.txt\"", "a.b.C -> x:\n"}) {
            assertTrue(body.contains(part), part);
        }

        // Another failure only warns; a refused token fails the task.
        server.enqueue(new MockResponse().setResponseCode(500));
        run(upload);
        // The 403 failure's cause carries the invalid-token message built from this app id and
        // token.
        server.enqueue(new MockResponse().setResponseCode(403));
        final TaskException failure = assertThrows(TaskException.class, () -> run(upload));
        assertEquals(PluginErrorMessages.getInvalidApiTokenError("appId", "token"), failure.getCause().getMessage());
    }

    @Test
    void reactNativeBundleAndSourceMapArePostedGzipped() throws Exception {
        project.getTasks().create("copyReleaseBundledJs");
        final GradleUploadTask<?, ?> upload = uploadTask("embraceRNSourcemapGeneratorForRelease", "/v2/store/sourcemap");
        // packageRelease depends on the source-map upload, so the upload runs whenever the release
        // package is built.
        assertTrue(project.getTasks().getByName("packageRelease").getTaskDependencies().getDependencies(null).contains(upload));
        // The react extra property gives the bundle folder for each variant; the bundle is read
        // from there.
        project.getExtensions().getExtraProperties().set("react", Map.of("jsBundleDirRelease", project.file("js").getPath()));
        write(project, "js/index.android.bundle", "b\u00fcndle();");
        write(project, "build/generated/sourcemaps/android-embrace.bundle.map", "{\"map\":1}");

        server.enqueue(new MockResponse());
        run(upload);
        // ISO-8859-1 maps each byte to one char, so the gzip bytes can be searched for inside the
        // body as a string.
        final String body = server.takeRequest().getBody().readString(StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"file\"; filename=\"sourcemap.json\""));
        final File written = new File(project.getBuildDir(), "outputs/embrace/release/sourcemap.json");
        final byte[] gzipped = Files.readAllBytes(written.toPath());
        // The posted file is the same gzip that was written under outputs.
        assertTrue(body.contains(new String(gzipped, StandardCharsets.ISO_8859_1)));
        final String json = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8);
        // The bundle keeps its non-ASCII character through UTF-8, and the source map is embedded
        // as an escaped JSON string.
        assertTrue(json.contains("\"bundle\":\"b\u00fcndle();\"") && json.contains("\"sourcemap\":\"{\\\"map\\\":1}\""), json);
    }

    /**
     * Swaps in the server's URL with the given path on the named task only; other tasks keep
     * theirs.
     */
    private GradleUploadTask<?, ?> uploadTask(String name, String path) {
        final GradleUploadTask<?, ?> task = (GradleUploadTask<?, ?>) project.getTasks().getByName(name);
        task.urlSymbolUpload = server.url(path).toString();
        return task;
    }
}
