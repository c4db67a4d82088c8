/*
 * Turns cell style indexes into format metadata, building each style's metadata once with a shared
 * DataFormatter and keeping the results in a bounded least-recently-used map keyed by style index.
 */
package com.esri.insights.xlsxparser.poi;

import com.esri.insights.xlsxparser.upload.XLSXCellFormatMetadata;

import java.util.Map;
import java.util.function.IntFunction;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.model.Styles;

/**
 * Caches cell format metadata derived from the styles table of a workbook by style index.
 */
public final class CachingReadOnlyStylesTable implements IntFunction<XLSXCellFormatMetadata> {

    private static final int INITIAL_CACHE_CAPACITY = 8;

    private static final int MAX_CACHE_CAPACITY = 256 * 8;

    /**
     * Reused by every metadata conversion instead of creating one per style.
     */
    private final DataFormatter formatter = new DataFormatter();

    private final Map<Integer, XLSXCellFormatMetadata> cache;

    private final Styles styles;

    public CachingReadOnlyStylesTable(final Styles styles) {
        this.styles = styles;
        // Holds at most 2048 entries; the initial size is the style count capped at 8, so a
        // workbook with 3 styles starts at 3.
        this.cache = new LRUMap<>(MAX_CACHE_CAPACITY, Math.min(styles.getNumCellStyles(), INITIAL_CACHE_CAPACITY));
    }

    @Override
    public XLSXCellFormatMetadata apply(int idx) {
        return cache.computeIfAbsent(idx,
                k -> XLSXCellFormatMetadata.fromCellStyle(styles.getStyleAt(k), formatter));
    }
}
