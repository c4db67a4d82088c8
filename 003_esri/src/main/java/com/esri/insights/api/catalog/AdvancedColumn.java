package com.esri.insights.api.catalog;

import com.esri.insights.api.analysis.WithDomains;

/**
 * Represents columns that can contain values that are associated with a {@link com.esri.insights.api.analysis.domains.Domain}.
 */
public interface AdvancedColumn extends Column, WithGeometry, WithDomains {
}
