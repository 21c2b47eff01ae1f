package com.ralrivel.ip_range_parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * IP db parser
 * <pre>
 *     java -jar this.jar ipv4db.csv ipv6db.csv out.json
 * </pre>
 */
public class IpRangeParser {

    /**
     * Main method
     *
     * @param args as documented above
     */
    public static void main(String[] args) {
        // Arguments are IPv4 CSV, IPv6 CSV and output JSON, with an optional fourth flag for
        // dropping nameless codes. Exit code 1 means too few arguments.
        if (args.length < 3) {
            System.err.println("Not enough arguments");
            System.exit(1);
            return;
        }
        String ipv4source = args[0], ipv6source = args[1];
        boolean ignoreNameless;
        if (args.length > 3) {
            // The flag accepts only true/false in any case, or exactly 1/0.
            if (args[3].equalsIgnoreCase("true") || args[3].equals("1")) {
                ignoreNameless = true;
            } else if (args[3].equalsIgnoreCase("false") || args[3].equals("0")){
                ignoreNameless = false;
            } else {
                throw new IllegalArgumentException("4th argument must be a boolean (true/false) or a binary number (0/1)");
            }
        } else {
            // Without a fourth argument, nameless codes are dropped.
            ignoreNameless = true;
        }

        File ipv4File = new File(ipv4source);
        File ipv6File = new File(ipv6source);
        // Exit code 2 means a missing or unreadable source file. The output path is never checked
        // here.
        if (!(ipv4File.exists() && ipv4File.isFile() && ipv4File.canRead())) {
            System.err.printf("Missing or unreadable file %s%n", ipv4source);
            System.exit(2);
            return;
        }
        if (!(ipv6File.exists() && ipv6File.isFile() && ipv6File.canRead())) {
            System.err.printf("Missing or unreadable file %s%n", ipv6source);
            System.exit(2);
            return;
        }

        parse(new File(args[2]), ipv4File, ipv6File, ignoreNameless);
    }

    /**
     * Parse IP ranges and format them into CIDR blocks
     *
     * @param outputFile json output file
     * @param ipv4file source file containing IPv4 ranges
     * @param ipv6file source file containing IPv6 ranges
     */
    public static void parse(File outputFile, File ipv4file, File ipv6file, boolean ignoreNameless) {
        JsonObject output = new JsonObject();

        // Special values
        JsonObject local = new JsonObject();
        // This key is written before any parsed code. A source code equal to "local" would be
        // merged into this same object.
        JsonArray localArray = new JsonArray();
        localArray.add("0.0.0.0/8");
        localArray.add("127.0.0.0/8");
        local.add("local", localArray);
        output.add("local", local);

        Map<String, Entry> ipv4fileMap = new HashMap<>(), ipv6fileMap = new HashMap<>();

        // readFile has already called System.exit on error, so no output is written.
        if (readFile(ipv4file, ipv4fileMap)) {
            return;
        }

        if (readFile(ipv6file, ipv6fileMap)) {
            return;
        }

        // The 32 and 128 are address widths in bits. Both families write into one object, so a
        // code found in both files gets IPv4 and IPv6 blocks in the same array when the names
        // match.
        compute(ipv4fileMap, output, IpRangeParser::ipV4toString, 32, ignoreNameless);
        compute(ipv6fileMap, output, IpRangeParser::ipV6toString, 128, ignoreNameless);

        try (FileWriter writer = new FileWriter(outputFile)){
            writer.write(output.toString());
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Computes the ip ranges and inserts them inside the output object
     */
    private static void compute(Map<String, Entry> ipdbFileMap, JsonObject outObj,
                                Function<BigInteger, String> serial,
                                int prefixBaseLength,
                                boolean ignoreNameless) {
        // Parsing db
        for (String k: ipdbFileMap.keySet()) {
            // A code is kept only if it contains at least one letter, digit or underscore. For
            // example, "-" is skipped.
            if (ignoreNameless && !k.matches(".*\\w.*")) {
                continue;
            }

            // Optimizing the db entries
            Entry e = ipdbFileMap.get(k);
            // Ranges arrive sorted by start, so one pass merges overlaps: [0,10] and [5,20] become
            // [0,20]. Adjacent ranges such as [0,10] and [11,20] stay separate. Every entry has at
            // least one range, because readFile creates it while adding one.
            List<Pair> list = new LinkedList<>();
            Iterator<Pair> iterator = e.ranges().iterator();
            Pair p1 = iterator.next();
            while (iterator.hasNext()) {
                Pair p2 = iterator.next();
                if (p2.low().compareTo(p1.high().add(BigInteger.ONE)) < 0) {
                    p1 = new Pair(p1.low(), p1.high().compareTo(p2.high()) < 0 ? p2.high() : p1.high());
                } else {
                    list.add(p1);
                    p1 = p2;
                }
            }
            list.add(p1);

            // Computing data
            try {
                // The output layout is code -> name -> array of CIDR strings.
                if (!outObj.has(k)) {
                    outObj.add(k, new JsonObject());
                }
                JsonObject obj = outObj.getAsJsonObject(k);
                String name = e.name();
                if (!obj.has(name)) {
                    obj.add(name, new JsonArray());
                }
                JsonArray arr = obj.getAsJsonArray(name);
                list.stream().map(p -> rangeToCIDRS(p, prefixBaseLength, serial))
                        .forEach(l -> l.stream().map(JsonPrimitive::new).forEach(arr::add));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        }
    }

    /**
     * Reads the file and put the content inside
     * @param ipdbFile source file
     * @param ipdbFileMap map to fill
     * @return true if an error occurred and the process has to be interrupted, false otherwise
     */
    private static boolean readFile(File ipdbFile, Map<String, Entry> ipdbFileMap) {
        // Reading db
        int lineCount = 1;
        try (BufferedReader reader = new BufferedReader(new FileReader(ipdbFile));) {
            String s;
            while ((s = reader.readLine()) != null) {

                // Split line as array, at the commas that open a quoted field, as names such as
                // "Tanzania, United Republic of" hold commas
                String[] line = s.split("\b*,\b*(?=\")");
                // Each of the first four fields loses its first and last character, which are the
                // surrounding quotes.
                BigInteger low = new BigInteger(line[0].substring(1, line[0].length() - 1));
                BigInteger high = new BigInteger(line[1].substring(1, line[1].length() - 1));
                String code = line[2].substring(1, line[2].length() - 1);
                String name = line[3].substring(1, line[3].length() - 1);
                // The entry keeps the name from the first line seen for a code. Names on later
                // lines are ignored.
                ipdbFileMap.computeIfAbsent(code, k -> new Entry(name, new TreeSet<>()))
                        .ranges()
                        .add(new Pair(low, high));
                // lineCount is 1-based and used only in the parse error message.
                lineCount++;
            }
        } catch (IOException e) {
            System.err.printf("An error occurred trying to read source file %s%n\t%s%n", ipdbFile.getName(), e.getMessage());
            System.exit(4);
            return true;
        } catch (NumberFormatException e) {
            // Exit code 4 means a read failure and 8 a non-numeric address.
            System.err.printf("An error occurred parsing line %s of file %s%n\t%s%n", lineCount, ipdbFile.getName(), e.getMessage());
            System.exit(8);
            return true;
        }
        return false;
    }

    /**
     * IpV4 to ipv4 String
     */
    private static String ipV4toString(BigInteger ip) {
        // Only the low 32 bits are used, one octet per shift. For example, 3232235777 gives
        // 192.168.1.1.
        long l = ip.longValue(); //convert to long without sign, as IP are 32bit

        return ((l>>>24)&0xFF) + "." + ((l>>>16)&0xFF) + "." +(( l>>>8)&0xFF) + "." + (l&0xFF);
    }

    /**
     * IpV6 To IpV6 String, in compressed presentation
     */
    private static String ipV6toString(BigInteger ip) {
        // Masking to 128 bits keeps the value within eight 16-bit groups.
        BigInteger mask = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE); // 128 1's
        BigInteger value = ip.and(mask);

        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            // Group 0 holds the most significant 16 bits.
            groups[i] = value.shiftRight((7 - i) * 16).and(BigInteger.valueOf(0xFFFF)).intValue();
        }

        int bestZeroStart = -1, bestZeroLength = 0;
        int currentZeroStart = -1, currentZeroLength = 0;

        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == 0) {
                if (currentZeroStart == -1) {
                    currentZeroStart = i;
                    currentZeroLength = 0;
                }
                currentZeroLength++;
            } else {
                // Only runs of two or more zero groups are compressed. The strict > keeps the
                // earliest run on a tie.
                if (currentZeroLength >= 2 && currentZeroLength > bestZeroLength) {
                    bestZeroStart = currentZeroStart;
                    bestZeroLength = currentZeroLength;
                }
                currentZeroStart = -1;
                currentZeroLength = 0;
            }
        }
        if (currentZeroLength >= 2 && currentZeroLength > bestZeroLength) {
            bestZeroStart = currentZeroStart;
            bestZeroLength = currentZeroLength;
        }

        // With all eight groups zero, the address is just "::".
        if (bestZeroLength == 8) {
            return "::";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < groups.length; i++) {
            if (i == bestZeroStart) {
                // The next group then adds no separator of its own, giving "::1" at the start and
                // "2001:db8::1" in the middle.
                builder.append("::");
                // This skips the rest of the zero run. The loop increment supplies the last step.
                i += bestZeroLength - 1;
            } else if (builder.isEmpty() || builder.charAt(builder.length() - 1) == ':') {
                builder.append(Integer.toHexString(groups[i]));
            } else {
                builder.append(':').append(Integer.toHexString(groups[i]));
            }
        }

        return builder.toString();
    }

    /**
     * This algorithm produces the minimal cidr block list to cover
     * the full ip range.
     * <pre>
     * invariants before loop start:
     *  1) 0 <= low <= high <= MAXIP
     *  2) covered(result) == 0
     * invariants after loop end:
     * 3) low > high
     * therefore, covered(result) == covered(original_low, original_high)
     * </pre>
     */
    private static List<String> rangeToCIDRS(Pair p, int prefixBaseLength, Function<BigInteger, String> serial) {
        BigInteger low = p.low(), high = p.high();
        List<String> result = new LinkedList<>();

        while (low.compareTo(high) <= 0) {
            BigInteger maxBlockSize;
            // For zero, low & -low is zero, so the largest block is the whole address space,
            // 2^bits.
            if (low.compareTo(BigInteger.ZERO) == 0){
                maxBlockSize = BigInteger.TWO.pow(prefixBaseLength);
            } else {
                // low & -low isolates the lowest set bit, which is the largest block aligned at
                // low. For example, 12 (1100) gives 4.
                maxBlockSize = low.and(low.negate());
            }
            BigInteger remaining = high.subtract(low).add(BigInteger.ONE);
            // The block is halved until it ends at or before high.
            while (maxBlockSize.compareTo(remaining) > 0) {
                maxBlockSize = maxBlockSize.divide(BigInteger.TWO);
            }
            // A block of 2^n addresses has prefix bits-n. For example, IPv4 10..20 yields 10/31,
            // 12/30, 16/30 and 20/32.
            int prefixLength = prefixBaseLength - maxBlockSize.getLowestSetBit();
            result.add(serial.apply(low) + "/" + prefixLength);
            low = low.add(maxBlockSize);
        }
        return result;
    }

}
