package com.vmware.em4j.cgc.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An anonymous ProcMap built from adjacent mappings. It sums their smaps values and keeps every
 * component for per-device committed values.
 */
public class CompositeMap extends ProcMap {
    List<ProcMap> componentMaps;
    boolean mixedPermissions = false;
    boolean mixedDevices = false;

    /**
     * Construct a composite map which starts with the given mapping. Note,
     * the first mapping supplied must be anonymous.
     * 
     * @param map initial mapping for this composite
     */
    public CompositeMap (ProcMap map) {
        // Inherit values from the provided map; only anonymous mappings may
        // be composed.
        super(map);
        // super(map) has already copied the fields; a non-anonymous map is rejected afterwards.
        if (!map.anonymous()) {
            throw new IllegalArgumentException("Can only compose anonymous mappings");
        }
        this.componentMaps = new LinkedList<ProcMap>();
        this.componentMaps.add(map);
    }
 
    /**
     * Convenience constructor composing two mergable mappings.
     */
    public CompositeMap (ProcMap a, ProcMap b) {
        // b is merged onto a only if mergable accepts it; otherwise this throws.
        this(a);
        merge(b);
    }
    
    /**
     * Merge in another ProcMap without checking that the permissions flags
     * match. Records whether the permissions differ.
     * 
     * @param map the ProcMap to check for mergability with this one.
     */
    public void mergeIngorePermissions (ProcMap map) {
        // Passing true lets the permissions differ; the difference is recorded instead of
        // rejected.
        if (mergable(this, map, true)) {
            mergeMap(map);
            if (!map.permissions().equals(perms)) {
                mixedPermissions = true;
            }
        } else {
            throw new IllegalArgumentException("The maps provided are not mergable (ignoring permissions)");
        }
    }

    /**
     * Merge in another ProcMap. Throw an IllegalArgumentException if
     * mergable returns false, otherwise merge it with this ProcMap.
     * 
     * @param map the ProcMap to check for mergability with this one.
     */
    public void merge(ProcMap map) {
        if (mergable(this, map)) {
            mergeMap(map);
        } else {
            throw new IllegalArgumentException("The maps provided are not mergable");
        }
    }
    
    /**
     * Extend the address range by the given map and add its smaps values to
     * ours, after the mergability checks have passed.
     */
    protected void mergeMap(ProcMap map) {
        // A map that begins at our end extends the end; any other map replaces the start. Example:
        // 0x1000-0x2000 merged with 0x2000-0x3000 gives 0x1000-0x3000.
        if (map.startAddress.equals(endAddress)) {
            endAddress = map.endAddress;
        } else {
            startAddress = map.startAddress;
        }
        // Merging the same map twice would count its values twice.
        Set<Map.Entry<String,Long>> theirs = map.smapsValues.entrySet();
        for (Map.Entry<String, Long> entry : theirs) {
            String key = entry.getKey();
            Long l = smapsValues.get(key);
            if (l != null) {
                // Keys present on both sides are added; new keys are copied. Example: Rss 8 plus
                // Rss 4 gives 12.
                smapsValues.put(key,  (l + entry.getValue()));
            } else {
                smapsValues.put(key, entry.getValue());
            }
        }
        componentMaps.add(map);
        // Compared with the device fields inherited from the first map.
        if (devMajor != map.devMajor || devMinor != map.devMinor) {
            // components on different devices; committed values are then
            // taken from each component
            mixedDevices = true;
        }
    }
    
    public boolean mixedPermissions () {
        return mixedPermissions;
    }
    
    public boolean mixedDevices() {
        return mixedDevices;
    }
    
    /**
     * Overriding for potentially mixed devices. If there are mixed devices, go
     * through them all to ensure they show up.
     */
    @Override
    public boolean hasCommitted () {
        if (!mixedDevices()) {
            return super.hasCommitted();
        }
        // if any one composite reports committed, account for this by saying
        // the group does have committed memory.
        for (ProcMap map : componentMaps) {
            if (map.hasCommitted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overriding for potentially mixed devices. If there are mixed devices,
     * sum the committed values of all components that have one; -1 if none
     * has.
     */
    @Override
    public long committed () {
        if (!mixedDevices()) {
            return super.committed();
        }
        // -1 means no component had a committed value. The first contributor replaces -1 with 0.
        // Example: components 10, none, 5 give 15.
        long accumulator = -1;
        for (ProcMap map : componentMaps) {
            if (map.hasCommitted()) {
                accumulator = (accumulator < 0 ? 0 : accumulator) + map.committed();
            }
        }
        return accumulator;
    }

}
