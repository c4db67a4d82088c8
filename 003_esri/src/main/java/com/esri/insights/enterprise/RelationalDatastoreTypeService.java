/*
 * Static access to the site's relational datastore type registry and its uploads area. Both
 * managers are fetched once from SiteManager in a static initializer, so a failure there leaves
 * the class unusable. Listing merges the generic types with the registered types that are not
 * generic internally. Registering builds a type whose info is either an uploaded item's manifest
 * or a default manifest, plus dialect info, and stores it with the manager call that matches
 * whether an upload is required. Most failures are logged at info level and surfaced as
 * UNKNOWN_RDT_ERROR.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class RelationalDatastoreTypeService {

  public static final String DRIVER_CLASS_NAME = "driverClassName";
  private static final Logger LOG = LoggerFactory.getLogger(RelationalDatastoreTypeService.class);
  private static final RelationalDatastoreTypeResourceManager rdtManager;
  private static final UploadsManager uploadsManager;

  static {
    // An exception thrown here surfaces as ExceptionInInitializerError, and later uses of the
    // class fail with NoClassDefFoundError. An AdminException means the manager could not be
    // obtained; any other exception is reported as the server home directory being unreachable.
    try {
      rdtManager = SiteManager.getInstance().getRelationalDatastoreTypeManager();
      uploadsManager = SiteManager.getInstance().getUploadsManager();
    } catch (AdminException e) {
      throw InsightsException.unknown("can't get RelationalDatastoreTypeManager", e);
    } catch (Exception e) {
      throw InsightsException.unknown("can't access ArcGIS Server Home directory", e);
    }
  }

  private RelationalDatastoreTypeService() {
    // Throws even when reached by reflection, so no instance is ever created.
    throw new IllegalAccessError("can't be called to instantiate");
  }

  public static List<RelationalDatastoreTypeInfo> getRelationalDatastoreTypeInfos() {
    List<RelationalDatastoreTypeInfo> genericRdts = GenericRelationalDatastoreTypeServiceEnterprise.getInstance()
        .getRelationalDatastoreTypes();
    // The ArrayList gives a list the registered types can be appended to; generic types come
    // first.
    List<RelationalDatastoreTypeInfo> rdts = new ArrayList<>(genericRdts);

    try {

      for (RelationalDatastoreType type : rdtManager.getRegisteredRelationalDatastoreTypes()) {

        RelationalDatastoreTypes rdtType = RelationalDatastoreTypes.fromId(type.getId());
        // Registered types that are generic internally are left out here, so generic entries come
        // only from the generic list.
        if (!rdtType.isGenericInternally()) {
          RelationalDatastoreTypeInfo relationalDatastoreTypeInfo =
              RelationalDatastoreTypeUtils.toRelationalDatastoreTypeInfo(type);
          rdts.add(relationalDatastoreTypeInfo);
        }
      }
      return rdts;
    } catch (AdminException e) {
      LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
      throw Errors.UNKNOWN_RDT_ERROR.exception();
    }

  }

  /**
   * An upload-required type is registered together with its uploaded item id; any other type is
   * put directly. Any exception, including UNKNOWN_RDT_ERROR thrown by create, ends as
   * UNKNOWN_RDT_ERROR.
   */
  public static RelationalDatastoreTypeInfo registerCoreRelationalDatastoreType(RelationalDatastoreTypes type,
      String uploadedItemId) {
    try {

      RelationalDatastoreType newType = create(type, uploadedItemId);
      if (type.isUploadRequired()) {
        rdtManager.registerRelationalDatastoreType(newType, uploadedItemId);
      } else {
        rdtManager.putRelationalDatastoreType(newType);
      }
      return RelationalDatastoreTypeUtils.toRelationalDatastoreTypeInfo(newType);
    } catch (Exception e) {
      LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
      throw Errors.UNKNOWN_RDT_ERROR.exception();
    }
  }

  /**
   * Stores the file as a committed upload item named fileName, stamped with the current epoch
   * milliseconds, and returns the id that uploadItem gives back. The stream is closed by
   * try-with-resources.
   */
  public static String uploadFile(String fileName, File file) {
    try {
      Item newItem = new Item();
      newItem.setItemName(fileName);
      newItem.setDescription("new RDT files");
      newItem.setDate(Instant.now().toEpochMilli());
      newItem.setCommitted(true);

      try (FileInputStream in = new FileInputStream(file)) {
        return uploadsManager.uploadItem(newItem, in);
      }
    } catch (AdminException e) {
      LOG.info("unable to upload UploadManager", e);
      throw Errors.UNKNOWN_RDT_ERROR.exception();
    } catch (FileNotFoundException e) {
      throw InsightsException.unknown("File doesn't exist", e);
    } catch (IOException e) {
      // Any IOException other than FileNotFoundException is reported as a failure to close the
      // file.
      throw InsightsException.unknown("can't close file", e);
    }
  }

  /**
   * The return value tells the caller whether the type required an uploaded file. The
   * IllegalStateException for GENERIC is caught below and ends as UNKNOWN_RDT_ERROR like every
   * other failure.
   */
  public static boolean unregisterCoreRelationalDatastoreType(String id) {
    try {

      RelationalDatastoreTypes relationalDatastoreType = RelationalDatastoreTypes.fromId(id);

      if (relationalDatastoreType == RelationalDatastoreTypes.GENERIC) {
        throw new IllegalStateException("Custom types shouldn't be handled by this method");
      }

      rdtManager.unregisterRelationalDatastoreType(id);
      return relationalDatastoreType.isUploadRequired();
    } catch (Exception e) {
      LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
      throw Errors.UNKNOWN_RDT_ERROR.exception();
    }
  }

  // builds the RDT from its base item info and the dialect info of the type

  private static RelationalDatastoreType create(RelationalDatastoreTypes type, String uploadedItemId) {

    try {
      JSONObject baseItemInfoJson = createBaseItemInfoCoreRDT(type, uploadedItemId);

      RelationalDatastoreType newType = new RelationalDatastoreType();

      newType.put("info", baseItemInfoJson);

      // The path is built from the id that the new type reports after its info has been set.
      newType.setPath("/relationalDatastoreTypes/" + newType.getId());
      return newType;

    } catch (Exception e) {
      LOG.info("unable to access RelationalDatastoreTypeResourceManager", e);
      throw Errors.UNKNOWN_RDT_ERROR.exception();
    }

  }

  private static JSONObject createBaseItemInfoCoreRDT(RelationalDatastoreTypes type, String uploadedItemId)
      throws Exception {
    // An upload-required type reads its manifest from the uploaded item; any other type starts
    // from a default manifest. Either way, dialect info for the type's Insights id is added under
    // "dialectInfo".
    JSONObject baseItemInfoJson = type.isUploadRequired()
        ? rdtManager.getRelationalDatastoreTypeInfo(uploadedItemId)
        : rdtManager.createDefaultManifest();

    JSONObject dialectInfo = rdtManager.describeSupportedRelationalDatastoreType(type.getInsightsId());
    baseItemInfoJson.put("dialectInfo", dialectInfo);
    return baseItemInfoJson;
  }

  /**
   * A null result from the manager becomes RDT_NOT_EXISTS naming the id, while an AdminException
   * passes to the caller; getSettings is one caller that catches it.
   */
  public static RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException {
    RelationalDatastoreType type = rdtManager.getRegisteredRelationalDatastoreType(id);
    if (type == null) {
      throw Errors.RDT_NOT_EXISTS.exception("rdt", id);
    }
    return type;
  }
}
