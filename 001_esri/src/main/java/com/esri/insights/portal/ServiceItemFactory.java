package com.esri.insights.portal;

/**
 * A factory for creating workbook and page items
 */
public interface ServiceItemFactory {

    /**
     * Create a workbook item
     *
     * @param name - the name
     * @return the item
     */
    ServiceItem createWorkbook(String name);

    /**
     * Create a page item
     *
     * @param name - the name
     * @return the item
     */
    ServiceItem createPage(String name);

    /**
     * Returns the ServiceItem with the given item id.
     *
     * @param itemId - the itemId
     * @return the Item
     */
    ServiceItem getItem(String itemId);
}
