/*
 * Builds a hosted dataset from a feature layer URL by signing the URL, reading the service and
 * layer definitions, and creating a hosted dataset over the layer's backing table. It then copies
 * the layer's fields, adds a geometry field when the layer has one, optionally extracts date
 * components and attaches a feature layer that uses the layer's drawing info. If the URL cannot be
 * signed, or either definition cannot be read, the result is an empty Optional rather than an
 * exception. A private helper runs a vacuum analyze on the backing table only when the PostgreSQL
 * statistics view shows it was never analyzed, and any SQL error there is swallowed.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceServiceAGS;
import com.esri.insights.LayerDefinition;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.SpatialReferenceFactorySDE;
import com.esri.insights.client.FeatureLayerAdmin;
import com.esri.insights.client.FeatureServiceAdmin;
import com.esri.insights.client.ServiceEndPoint;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.utils.DateComponentExtractor;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class LocalFeatureService
{

    /**
     * Same as the full overload with extractDate set to true, so callers get date component
     * extraction by default.
     */
    public static Optional<HostedDataset.Simple> createDataset(String outDataset,
                                                               Workspace workspace,
                                                               ServiceUrlProvider serviceUrlProvider,
                                                               RelationalDataStoreService relationalDataStoreService,
                                                               FeatureServiceServiceAGS featureServiceService,
                                                               String featureLayerUrl,
                                                               String geometryFieldName,
                                                               String geometryFieldAlias,
                                                               Dataset.State state,
                                                               @Nullable Dataset sourceDataset)
    {
        return createDataset(outDataset,workspace,serviceUrlProvider,relationalDataStoreService,featureServiceService,featureLayerUrl,geometryFieldName,
                geometryFieldAlias,state,sourceDataset,true);
    }

    public static Optional<HostedDataset.Simple> createDataset(String outDataset,
                                                               Workspace workspace,
                                                               ServiceUrlProvider serviceUrlProvider,
                                                               RelationalDataStoreService relationalDataStoreService,
                                                               FeatureServiceServiceAGS featureServiceService,
                                                               String featureLayerUrl,
                                                               String geometryFieldName,
                                                               String geometryFieldAlias,
                                                               Dataset.State state,
                                                               @Nullable Dataset sourceDataset,
                                                               boolean extractDate)
    {
        // Each of the three lookups below (signed endpoint, service definition, layer definition)
        // returns an Optional, and a missing value at any of them falls through to the empty
        // result at the end.
        Optional<ServiceEndPoint> endpointSigned = serviceUrlProvider.constructSignedUrl(featureLayerUrl,
                                                                                         ServiceUrlProvider.BackdoorType.INSIGHTS_SERVICE_TO_FS);
        if(endpointSigned.isPresent())
        {
            FeatureLayerAdmin featureLayerAdmin = new FeatureLayerAdmin(endpointSigned.get());
            Optional<FeatureServiceAdmin.ServiceDefinition> serviceDefinitionOpt =
                    featureLayerAdmin.getServiceDefinitionOpt(true);
            if(serviceDefinitionOpt.isPresent())
            {
                FeatureServiceAdmin.ServiceDefinition serviceDefinition = serviceDefinitionOpt.get();
                FeatureServiceAdmin.Definition jsonProperties = serviceDefinition.jsonProperties;
                Optional<LayerDefinition> layerDefinitionOpt = featureLayerAdmin.getLayerDefinitionOpt(jsonProperties);
                if(layerDefinitionOpt.isPresent())
                {
                    LayerDefinition layerDefinition = layerDefinitionOpt.get();
                    String fqTableName = layerDefinition.getFullyQualifiedTableName();

                    List<RequiredItem> requiredItems = new ArrayList<>();
                    // The first portal item is always kept; later items are kept only when flagged
                    // as a service item or a required item. For items [A, B, C] where only C has
                    // requiredItem set, the list becomes [A, C].
                    for(int i=0; i < serviceDefinition.portalProperties.portalItems.size(); i++)
                    {
                        FeatureServiceAdmin.Definition.PortalItem portalItem =
                                serviceDefinition.portalProperties.portalItems.get(i);
                        if(i == 0 || portalItem.serviceItem || portalItem.requiredItem)
                        {
                            requiredItems.add(new RequiredItem(portalItem.itemID));
                        }
                    }

                    HostedDataset.Simple dataset = AGSDatasetFactory.createHostedDataset(outDataset,
                                                                     layerDefinition.name,
                                                                     fqTableName,
                                                                     requiredItems,
                                                                     state,
                                                                     null,
                                                                     workspace,
                                                                     relationalDataStoreService);
                    // Runs once the hosted dataset exists; if the statistics query fails, dataset
                    // creation still continues.
                    optionallyAnalyze(relationalDataStoreService, fqTableName);

                    layerDefinition.fields.forEach((field)->{
                        Dataset.Field.Simple dsField = dataset.createField(
                                field.name,
                                field.alias,
                                field.name.equals(layerDefinition.objectIdField)?
                                        esriFieldType.esriFieldTypeOID :
                                        field.type
                        );
                        dsField.setTable(dataset.getTable());
                        // Role and child fields are carried over only from an ADSDataset source
                        // that has a field with the same name; other sources give plain fields.
                        // The table is set again after the child fields are copied.
                        if(sourceDataset != null &&
                           sourceDataset instanceof ADSDataset &&
                           sourceDataset.hasField(field.name))
                        {
                            Dataset.Field sourceField = sourceDataset.getField(field.name);
                            dsField.setRole(sourceField.getRole());
                            dsField.setChildFields(sourceField.getChildFields());
                            dsField.setTable(dataset.getTable());
                        }
                        dataset.addField(dsField);
                    });

                    // Layers whose admin info has no geometry field get no geometry field in the
                    // dataset.
                    if(layerDefinition.adminLayerInfo.geometryField != null)
                    {
                        String geometryField = layerDefinition.adminLayerInfo.geometryField.name;
                        FeatureLayer.Extent extent = layerDefinition.getLayerExtent();
                        // When the spatial reference has WKT but no latest wkid, the extent keeps
                        // its four bounds and gets the spatial reference returned by
                        // SpatialReferenceFactorySDE.ensureDefinedInSDE for that WKT; otherwise
                        // the layer's extent is used unchanged.
                        if(layerDefinition.getLayerExtent().getSpatialReference().getLatestWkid() == null &&
                           layerDefinition.getLayerExtent().getSpatialReference().getWkt() != null)
                        {
                            extent = new FeatureLayer.Extent(
                                    extent.getXmin(),
                                    extent.getYmin(),
                                    extent.getXmax(),
                                    extent.getYmax(),
                                    SpatialReferenceFactorySDE.ensureDefinedInSDE(
                                            layerDefinition.getLayerExtent().getSpatialReference().getWkt(),
                                            relationalDataStoreService
                                    )
                            );
                        }
                        // The geometry field is added with the alias "Location", the layer's
                        // geometry type and the extent chosen above.
                        Dataset.GeometryField.Simple field = dataset.addField(
                                geometryField,
                                "Location",
                                layerDefinition.geometryType,
                                extent
                        );

                        // With a caller-supplied name, the table's geometry column name is kept as
                        // the internal name while the visible name and alias are replaced.
                        if(geometryFieldName!=null) {
                            field.setInternalName(geometryField);
                            field.setName(geometryFieldName);
                            field.setAlias(geometryFieldAlias);
                            field.setTable(dataset.getTable());
                        }
                    }
                    // The extractor is built in both cases but only used when extractDate is true.
                    DateComponentExtractor dateComponentExtractor =
                            new DateComponentExtractor(
                                    workspace,
                                    relationalDataStoreService
                            );
                    if(extractDate) {
                        dateComponentExtractor.extractOnLocalDataset(dataset, sourceDataset);
                    }

                    // The feature layer takes its rendering from the layer definition's drawing
                    // info and display field.
                    dataset.createAndSetFeatureLayer(featureServiceService, null, layerDefinition.drawingInfo, layerDefinition.displayField);

                    return Optional.of(dataset);
                }
            }

        }
        return Optional.empty();
    }


    /**
     * Checks the table's analyze history and runs relationalDataStoreService.vacuumAnalyze only
     * for a table that has never been analyzed.
     */
    private static void optionallyAnalyze(RelationalDataStoreService relationalDataStoreService, String fqTableName)
    {
        // The fully qualified name is split because the statistics view stores schema and table
        // name in separate columns.
        String schemaName = SQLUtils.getSchemaName(fqTableName);
        String tableName = SQLUtils.getTableName(fqTableName);

        try (AGSConnection connection = relationalDataStoreService.getManagedUserConnection())
        {
            // Counts rows for this schema and table where neither a manual nor an automatic
            // analyze has ever run. A count of 1 means the table has a statistics row and was
            // never analyzed; 0 means it was analyzed already or has no row, and nothing is done.
            try(PreparedStatement pstmt = connection.prepareStatement("SELECT count(1) FROM pg_stat_all_tables " +
                                                                      "where schemaname = ? and relname = ? and last_analyze is null and last_autoanalyze is null"))
            {
                pstmt.setString(1, schemaName);
                pstmt.setString(2, tableName);
                ResultSet rs = pstmt.executeQuery();
                if(rs.next())
                {
                    int count = rs.getInt(1);
                    if(count == 1)
                    {
                        relationalDataStoreService.vacuumAnalyze(fqTableName);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            // analysis is best-effort; failures are ignored
        }
    }
}
