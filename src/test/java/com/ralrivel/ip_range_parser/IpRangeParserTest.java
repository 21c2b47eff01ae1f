package com.ralrivel.ip_range_parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IpRangeParserTest {

    @TempDir
    Path dir;

    /**
     * Each string becomes one line; with no lines the file is empty, as the blank IPv6 source in
     * the third test uses.
     */
    private String write(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    /**
     * Only the first flag is passed, as the fourth argument; every call writes to the same
     * out.json path.
     */
    private JsonObject run(String ipv4Csv, String ipv6Csv, String... flag) throws IOException {
        String out = dir.resolve("out.json").toString();
        String[] args = flag.length == 0 ? new String[]{ipv4Csv, ipv6Csv, out} : new String[]{ipv4Csv, ipv6Csv, out, flag[0]};
        IpRangeParser.main(args);
        return JsonParser.parseString(Files.readString(Path.of(out))).getAsJsonObject();
    }

    @Test
    void mainTurnsBothCsvsIntoCidrBlocksPerCode() throws IOException {
        JsonObject json = run(
                write("v4.csv", "\"16777216\",\"16777471\",\"AU\",\"Australia\""),
                write("v6.csv", "\"42540766411282592856903984951653826560\",\"42540766490510755371168322545197776895\",\"AU\",\"Australia\""));

        assertEquals("{\"local\":{\"local\":[\"0.0.0.0/8\",\"127.0.0.0/8\"]},"
                + "\"AU\":{\"Australia\":[\"1.0.0.0/24\",\"2001:db8::/32\"]}}", json.toString());
    }

    @Test
    void rangesAreSplitIntoMinimalBlocksAndOverlapsMerged() throws IOException {
        JsonObject json = run(write("v4.csv",
                        "\"10\",\"20\",\"AA\",\"Split\"",
                        "\"100\",\"105\",\"BB\",\"Merged\"",
                        "\"104\",\"107\",\"BB\",\"Merged\"",
                        "\"108\",\"111\",\"BB\",\"Merged\""),
                write("v6.csv", "\"0\",\"0\",\"CC\",\"Zero\"",
                        "\"1\",\"1\",\"DD\",\"Start\"",
                        "\"42540766411282592856903984951653826561\",\"42540766411282592856903984951653826561\",\"EE\",\"Middle\""));

        // 10..20 is unaligned: 10 and 11 form a /31, 12..15 and 16..19 are /30s, and 20 is left
        // alone as a /32.
        assertEquals("[\"0.0.0.10/31\",\"0.0.0.12/30\",\"0.0.0.16/30\",\"0.0.0.20/32\"]",
                json.getAsJsonObject("AA").get("Split").toString());
        // 100..105 and 104..107 overlap and merge; 108..111 only touches them and stays apart.
        assertEquals("[\"0.0.0.100/30\",\"0.0.0.104/30\",\"0.0.0.108/30\"]",
                json.getAsJsonObject("BB").get("Merged").toString());
        // IPv6 values 0 and 1 print in compressed form, as :: and ::1, each a single-address /128.
        assertEquals("[\"::/128\"]", json.getAsJsonObject("CC").get("Zero").toString());
        assertEquals("[\"::1/128\"]", json.getAsJsonObject("DD").get("Start").toString());
        assertEquals("[\"2001:db8::1/128\"]", json.getAsJsonObject("EE").get("Middle").toString());
    }

    @Test
    void namesAreReadWholeAndNamelessCodesDroppedByDefault() throws IOException {
        String v4 = write("v4.csv", "\"0\",\"255\",\"-\",\"-\"", "\"256\",\"511\",\"TZ\",\"Tanzania, United Republic of\"");
        String v6 = write("v6.csv");

        JsonObject json = run(v4, v6);
        // A row whose code and name are both - is dropped when no flag is given, while passing
        // false keeps it.
        assertFalse(json.has("-"));
        assertEquals("{\"Tanzania, United Republic of\":[\"0.0.1.0/24\"]}", json.get("TZ").toString());
        assertEquals("[\"0.0.0.0/24\"]", run(v4, v6, "false").getAsJsonObject("-").get("-").toString());
    }

    @Test
    void badArgumentsAndSourcesEndWithTheirExitCodes() throws Exception {
        String v4 = write("v4.csv", "\"1\",\"x2\",\"US\",\"United States\"");
        // An unrecognised fourth argument fails here with IllegalArgumentException rather than an
        // exit code.
        assertThrows(IllegalArgumentException.class, () -> IpRangeParser.main(new String[]{v4, v4, "out", "yes"}));

        // These cases run main in a child JVM so that its exit status can be read: two arguments
        // give 1, a missing IPv6 file gives 2, and readable files with the non-numeric end x2 give
        // 8.
        assertEquals(1, exitCode(v4, v4));
        assertEquals(2, exitCode(v4, dir.resolve("missing.csv").toString(), "out.json"));
        assertEquals(8, exitCode(v4, v4, dir.resolve("out.json").toString()));
    }

    private int exitCode(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), IpRangeParser.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
