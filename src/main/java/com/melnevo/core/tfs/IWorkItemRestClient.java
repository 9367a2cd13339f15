/*
 * Retrofit definition of the TFS work item API, together with the Jackson types its responses map
 * to. A WIQL query posted through getWorkItemIds gives work item ids as strings.
 * getWorkItemsWithRelations and getWorkItems take ids as a string query parameter and both wrap
 * the response's value array in WorkItems. getFieldDefinitions returns FieldTypes, which turns the
 * field list into a bidirectional map from name to reference name.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST client definition for work items.
 */
public interface IWorkItemRestClient {

    /** Number of work items that are requested in one API call. */
    int WORK_ITEMS_PER_CALL = 150;

    /** The parameter for the expand option to load relations. */
    String EXPAND_RELATIONS = "relations";

    @Headers("Content-Type: application/json")
    @POST("_apis/wit/wiql?api-version=1.0")
    Call<WorkItemIds> getWorkItemIds(@Body WiqlQuery wiql);

    /**
     * The relations expansion is fixed in the path, so this call takes no fields parameter, unlike
     * getWorkItems.
     */
    @GET("_apis/wit/workitems?api-version=1.0&$expand=relations")
    Call<WorkItems> getWorkItemsWithRelations(@Query("ids") String ids);

    @GET("_apis/wit/workitems?api-version=1.0")
    Call<WorkItems> getWorkItems(@Query("ids") String ids, @Query("fields") String fields);

    /**
     * The revision number is sent as the $skip query parameter, not in the path. expand is passed
     * through as $expand, for example EXPAND_RELATIONS.
     */
    @GET("_apis/wit/workitems/{id}/revisions?api-version=1.0")
    Call<WorkItems> getWorkItemRevision(
            @Path("id") String id, @Query("$skip") int revisionNumber, @Query("$expand") String expand);

    /** Get list of field definitions */
    @GET("_apis/wit/fields?api-version=1.0")
    Call<FieldTypes> getFieldDefinitions();

    /** Wrapper object class for an array of work items. */
    class WorkItemIds {

        @JsonProperty("workItems")
        private List<SparseTfsWorkItem> workItems;

        /**
         * Only the id of each returned item is deserialized, and ids stay strings rather than
         * being parsed to numbers.
         */
        public List<String> getWorkItemIds() {
            return CollectionUtils.map(workItems, SparseTfsWorkItem::getId);
        }

        private static class SparseTfsWorkItem {

            @JsonProperty("id")
            private String id;

            public String getId() {
                return id;
            }
        }
    }

    class WorkItems {

        private static final String VALUE_PROPERTY = "value";

        @JsonProperty(VALUE_PROPERTY)
        private final List<TfsWorkItem> workItems;

        /**
         * Jackson builds the object through this constructor, which is what allows the field to be
         * final.
         */
        @JsonCreator
        public WorkItems(@JsonProperty(VALUE_PROPERTY) List<TfsWorkItem> workItems) {
            this.workItems = workItems;
        }

        public List<TfsWorkItem> getWorkItems() {
            return workItems;
        }
    }

    class FieldTypes {

        @JsonProperty("value")
        private List<Type> types;

        /**
         * Builds a new map on every call from the value array, one entry per field definition in
         * array order.
         */
        public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
            BidirectionalMap<String, String> bimap = new BidirectionalMap<>();

            for (Type type : types) {
                bimap.put(type.getName(), type.getReferenceName());
            }
            return bimap;
        }

        private static class Type {

            @JsonProperty("name")
            String name;

            @JsonProperty("referenceName")
            String referenceName;

            public String getReferenceName() {
                return referenceName;
            }

            public String getName() {
                return name;
            }
        }
    }

    /** Request body of a WIQL query used to fetch work item IDs. */
    class WiqlQuery {

        @JsonProperty("query")
        private final String query;

        public WiqlQuery(String query) {
            this.query = query;
        }
    }
}
