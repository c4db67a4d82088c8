/*
 * Result tagged upload-result that reports datasets as pairs of name and id. The constructor reads
 * a JSON datasets array and stores it under the key datasets of a map that is written as result,
 * giving {"result":{"datasets":[...]}}. getConnectorId always returns null.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@ResultType(name = "upload-result")
public class FileUploadDetails implements Result {

    private final Map<String,List<UploadDataset>> result = new HashMap<>();

    public FileUploadDetails(
            @JsonProperty("datasets") List<UploadDataset> uploadDatasets
    ){
        result.put("datasets", uploadDatasets);
    }


    @JsonProperty("result")
    public Map<String,List<UploadDataset>> getResult(){
        // Returns the internal map itself, and the list inside is the one passed to the
        // constructor, so changes made on either side are shared.
        return result;
    }

    @Nullable
    @Override
    public String getConnectorId() {
        return null;
    }

    public static class UploadDataset {

        private final String name;
        private final String id;

        public UploadDataset(
                @JsonProperty("name") String name,
                @JsonProperty("id")   String id
        ){
            this.name = name;
            this.id = id;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("name")
        public String getName(){
            return name;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("id")
        public String getId(){
            return id;
        }

    }
}
