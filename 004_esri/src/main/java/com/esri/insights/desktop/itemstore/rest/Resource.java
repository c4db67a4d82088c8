/*
 * Base for every resource here, making each one produce JSON in UTF-8.
 */
package com.esri.insights.desktop.itemstore.rest;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class Resource {

}
