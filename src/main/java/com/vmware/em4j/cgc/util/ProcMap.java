package com.vmware.em4j.cgc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One mapping of a process, as a block of /proc/PID/smaps: the header line
 * "start-end perms offset major:minor inode [path]", then one "Name: value"
 * line per smaps value.
 */
public class ProcMap {
    private static final Pattern HEADER = Pattern.compile(
            "([0-9a-f]+)-([0-9a-f]+)\\s+(\\S+)\\s+\\S+\\s+([0-9a-f]+):([0-9a-f]+)\\s+(\\d+)\\s*(.*)");
    private static final Pattern VALUE = Pattern.compile("(\\w+):\\s+(\\d+)(\\s+kB)?");

    protected String startAddress;
    protected String endAddress;
    protected String perms;
    protected int devMajor;
    protected int devMinor;
    protected long inode;
    protected String path;
    /** smaps values by name, in kB where smaps gives a unit */
    public final Map<String, Long> smapsValues;

    /**
     * Parse one smaps block
     */
    public ProcMap(String block) {
        String[] lines = block.split("\n");
        Matcher m = HEADER.matcher(lines[0].trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an smaps mapping: " + lines[0]);
        }
        startAddress = m.group(1);
        endAddress = m.group(2);
        perms = m.group(3);
        devMajor = Integer.parseInt(m.group(4), 16);
        devMinor = Integer.parseInt(m.group(5), 16);
        inode = Long.parseLong(m.group(6));
        path = m.group(7);
        smapsValues = new HashMap<String, Long>();
        for (int i = 1; i < lines.length; i++) {
            Matcher v = VALUE.matcher(lines[i].trim());
            if (v.matches()) {
                smapsValues.put(v.group(1), Long.parseLong(v.group(2)));
            }
        }
    }

    public ProcMap(ProcMap map) {
        startAddress = map.startAddress;
        endAddress = map.endAddress;
        perms = map.perms;
        devMajor = map.devMajor;
        devMinor = map.devMinor;
        inode = map.inode;
        path = map.path;
        smapsValues = new HashMap<String, Long>(map.smapsValues);
    }

    /**
     * Parse the blocks of a whole smaps file, in order
     */
    public static List<ProcMap> parse(String smaps) {
        List<ProcMap> maps = new ArrayList<ProcMap>();
        StringBuilder block = null;
        for (String line : smaps.split("\n")) {
            if (HEADER.matcher(line.trim()).matches()) {
                if (block != null) {
                    maps.add(new ProcMap(block.toString()));
                }
                block = new StringBuilder();
            }
            if (block != null) {
                block.append(line).append('\n');
            }
        }
        if (block != null) {
            maps.add(new ProcMap(block.toString()));
        }
        return maps;
    }

    public String permissions() {
        return perms;
    }

    /**
     * @return whether the mapping is backed by no file and has no name
     */
    public boolean anonymous() {
        return inode == 0 && path.isEmpty();
    }

    /**
     * @return the size of the address range in bytes
     */
    public long size() {
        return Long.parseUnsignedLong(endAddress, 16) - Long.parseUnsignedLong(startAddress, 16);
    }

    public static boolean mergable(ProcMap a, ProcMap b) {
        return mergable(a, b, false);
    }

    /**
     * @return whether a and b are adjacent anonymous mappings, with the same
     * permissions unless these are ignored
     */
    public static boolean mergable(ProcMap a, ProcMap b, boolean ignorePermissions) {
        return (a.endAddress.equals(b.startAddress) || b.endAddress.equals(a.startAddress))
                && a.anonymous() && b.anonymous()
                && (ignorePermissions || a.perms.equals(b.perms));
    }

    public boolean hasCommitted() {
        return smapsValues.containsKey("Rss") && smapsValues.containsKey("Swap");
    }

    /**
     * @return Rss plus Swap in bytes, or -1 when they are unknown
     */
    public long committed() {
        if (!hasCommitted()) {
            return -1;
        }
        return (smapsValues.get("Rss") + smapsValues.get("Swap")) * 1024;
    }
}
