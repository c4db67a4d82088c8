/*
 * Contract for creating workbook and page service items for a named user, and for looking up an
 * item by its id.
 */
package com.esri.insights.portal;

import com.esri.insights.api.RequestContext;

public interface ServiceItemFactory {

  WorkspaceServiceItem createWorkbook(String title, RequestContext.NamedUser namedUser);

  WorkspaceServiceItem createPage(String title, RequestContext.NamedUser namedUser);

  ServiceItem getItem(String itemId);
}
