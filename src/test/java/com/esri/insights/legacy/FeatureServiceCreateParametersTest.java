package com.esri.insights.legacy;

import static org.junit.Assert.assertEquals;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.Test;

/**
 * The createParameters that ADSFeatureServicePublisher sends to the portal, written by the project's mapper.
 */
public class FeatureServiceCreateParametersTest {

    @Test
    public void byReferenceParametersNameTheClonedWorkspaceAndTheDataset() {
        FeatureServicePublisher.Params params = new FeatureServicePublisher.ByRefParams("d1", "cities",
                List.of(new FeatureServicePublisher.FieldOverride(true, null, null, "pop")), List.of(0));

        JsonNode json = JsonUtils.toJsonNode(JsonUtils.toJson(
                new FeatureServiceCreateParameters("cities", "w1", "/arcgis-relational-datastore/RelationalCatalogServer", params)));

        assertEquals("w1", json.get("workspaceId").asText());
        assertEquals("d1", json.get("datasetId").asText());
        assertEquals("/arcgis-relational-datastore/RelationalCatalogServer", json.get("sourceCatalog").asText());
        assertEquals("placeholder", json.at("/layers/0/name").asText());
        assertEquals("pop", json.at("/fieldOverrides/0/field").asText());
        assertEquals("[0]", json.get("entityTypes").toString());
    }
}
