/*
 * Jackson-mapped description of a relational catalog server, nested as service, jsonProperties,
 * connectionProperties and a list of name/value user-defined properties. New instances default to
 * type RelationalCatalogServer, provider ADS and currentVersion 10.51, with empty nested objects
 * so properties can be filled in directly. toJson and fromJson convert to and from JSON text and
 * wrap any Jackson failure in an InsightsException with the UNKNOWN code.
 */
package com.esri.insights;

import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * Unknown JSON properties are skipped on reading, so input with extra fields still maps onto this
 * shape.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelationalCatalogService {

    public String serviceName;
    public String type = "RelationalCatalogServer";
    public String provider = "ADS";
    public JSONProperties jsonProperties = new JSONProperties();

    public static class JSONProperties {
        public String name;
        public String description;
        public double currentVersion = 10.51;
        public ConnectionProperties connectionProperties = new ConnectionProperties();
    }

    public static class ConnectionProperties {
        public String relationalDatastoreType;
        /**
         * Starts as an empty mutable list so properties can be added without a null check.
         */
        public List<UserDefinedProperty> userDefinedProperties = Lists.newArrayList();
    }

    public static class UserDefinedProperty {

        public final String name;
        public final String value;

        /**
         * Fields are final, so Jackson builds instances through this annotated constructor instead
         * of setters.
         */
        public UserDefinedProperty(@JsonProperty("name") String name, @JsonProperty("value") String value) {
            this.name = name;
            this.value = value;
        }

    }

    public String toJson(){
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }

    /**
     * FAIL_ON_UNKNOWN_PROPERTIES is also turned off on the mapper, so extra fields in the nested
     * objects are ignored as well as at the top level.
     */
    public static RelationalCatalogService fromJson(String json){
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readerFor(RelationalCatalogService.class).readValue(json);
        } catch (IOException e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }
}
