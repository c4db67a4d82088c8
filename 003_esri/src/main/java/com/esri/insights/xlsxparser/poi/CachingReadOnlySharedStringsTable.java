/*
 * Turns shared string indexes from a workbook package into text, keeping each looked-up string in
 * a bounded least-recently-used map so repeated indexes skip the underlying table. Instances come
 * from readFromPackage, and apply is then called with each index found in cells.
 */
package com.esri.insights.xlsxparser.poi;

import java.io.IOException;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.xml.sax.SAXException;

/**
 * Caches lookups of strings from the shared strings table of a workbook by index.
 */
public final class CachingReadOnlySharedStringsTable implements IntFunction<String> {

    private static final int INITIAL_CACHE_CAPACITY = 2048;

    private static final int MAX_CACHE_CAPACITY = 2048 * 8;

    private final Map<Integer, String> cache;

    private final SharedStrings strings;

    private CachingReadOnlySharedStringsTable(final SharedStrings strings) {
        this.strings = strings;
        // Holds at most 16384 entries; the initial size is the string count capped at 2048, so a
        // workbook with 100 strings starts at 100.
        this.cache = new LRUMap<>(MAX_CACHE_CAPACITY, Math.min(strings.getCount(), INITIAL_CACHE_CAPACITY));
    }

    public static CachingReadOnlySharedStringsTable readFromPackage(final OPCPackage pkg) throws IOException, SAXException {
        // The false argument leaves phonetic runs out of the parsed strings.
        return new CachingReadOnlySharedStringsTable(new ReadOnlySharedStringsTable(pkg, false));
    }

    @Override
    public String apply(int idx) {
        return cache.computeIfAbsent(idx, k -> strings.getItemAt(k).getString());
    }
}
