/*
 * Downloads the IPv4 and IPv6 zip databases into the task's temporary directory, reusing each
 * archive unless it is missing or more than 31 days old. It then takes the single CSV file out of
 * each archive and passes both to IpRangeParser.parse, which writes output.json into the same
 * directory. Each input property defaults to the matching extension value, so a build script can
 * set either one.
 */
package com.ralrivel.ip_range_parser.gradle;

import com.ralrivel.ip_range_parser.IpRangeParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault
public abstract class IpRangeParserTask extends DefaultTask {

    /**
     * Created once per task instance; it holds both downloaded archives and the output file.
     */
    private final File directory = getTemporaryDirFactory().create();

    @Input
    public abstract Property<String> getToken();

    @Input
    public abstract Property<String> getIpv4dbCode();

    @Input
    public abstract Property<String> getIpv6dbCode();

    @Input
    public abstract Property<String> getUrlBase();

    @Input
    public abstract Property<String> getTokenRequestKey();

    @Input
    public abstract Property<String> getDbCodeRequestKey();

    @Input
    public abstract Property<Boolean> getIgnoreNameless();

    @OutputFile
    public abstract RegularFileProperty getOutput();

    /**
     * The extension values become conventions, so a value set directly on the task takes
     * precedence over the extension.
     */
    @Inject
    public IpRangeParserTask(IpRangeParserConf conf) {
        getToken().convention(conf.getToken());
        getIpv4dbCode().convention(conf.getIpv4dbCode());
        getIpv6dbCode().convention(conf.getIpv6dbCode());
        getUrlBase().convention(conf.getUrlBase());
        getTokenRequestKey().convention(conf.getTokenRequestKey());
        getDbCodeRequestKey().convention(conf.getDbCodeRequestKey());
        getIgnoreNameless().convention(conf.getIgnoreNameless());

        setGroup("build");
        setDescription("Downloads and parses IP databases data from Ip2Location.net into an IP ranges json");
        // The output file sits next to the archives in the temporary directory.
        getOutput().set(new File(directory, "output.json"));
    }

    @TaskAction
    void action() {

        File ipv4dbFile = new File(directory, "ipv4db.zip");
        File ipv6dbFile = new File(directory, "ipv6db.zip");

        // Each archive is checked separately, so one can be refreshed while the other is reused.
        boolean downloadIpv4 = isFileOlderThanAMonth(ipv4dbFile);
        boolean downloadIpv6 = isFileOlderThanAMonth(ipv6dbFile);

        String agnosticUrl = String.format("%s?%s=%s&%s=", getUrlBase().get(),
                getTokenRequestKey().get(), getToken().get(), getDbCodeRequestKey().get());

        if (downloadIpv4) {
            downloadFile(ipv4dbFile, agnosticUrl + getIpv4dbCode().get());
        }
        if (downloadIpv6) {
            downloadFile(ipv6dbFile, agnosticUrl + getIpv6dbCode().get());
        }

        // getSingleFile fails the task unless exactly one archive entry ends in .csv or .CSV.
        File ipv4csvFile = getProject()
                .zipTree(ipv4dbFile)
                .filter(element -> csvFilter(element))
                .getSingleFile();

        File ipv6CsvFile = getProject()
                .zipTree(ipv6dbFile)
                .filter(element -> csvFilter(element))
                .getSingleFile();

        IpRangeParser.parse(getOutput().get().getAsFile(), ipv4csvFile, ipv6CsvFile, getIgnoreNameless().get());
    }

    static boolean csvFilter(File f) {
        // Only all-lowercase or all-uppercase extensions match, so a name ending in .Csv is not
        // picked.
        return f.getName().endsWith(".csv") || f.getName().endsWith(".CSV");
    }

    static boolean isFileOlderThanAMonth(File f) {
        try {
            if (!f.exists()) {
                return true;
            }
            BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
            // Age in whole seconds from the file's creation time to now; a file created 40 days
            // ago gives 3456000, above the 2678400 limit, so it is downloaded again.
            long age = Instant.now().minus(Duration.ofMillis(attr.creationTime().toMillis())).getEpochSecond();
            // 31 days in seconds
            return age > (31L * 24L * 3600L);
        } catch (IOException e) {
            // Attributes that cannot be read count as stale, forcing a fresh download.
            return true;
        }
    }

    static void downloadFile(File f, String url) {
        try (BufferedInputStream inputStream = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream outputStream = new FileOutputStream(f)) {
            int readSize;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((readSize = inputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, readSize);
            }

            outputStream.flush();
        } catch (IOException e) {
            // Any I/O failure fails the task with an unchecked exception. A partly written zip is
            // removed, so that the next run downloads it again rather than reusing it.
            f.delete();
            throw new RuntimeException(e);
        }
    }
}
