// Stand-in for the application-server host's RelationalDatastoreTypeResourceManager, written for
// this project: registers relational datastore types as JSON files in the config store's
// relationalDatastoreTypes folder; what the site knows of each supported type is read from
// relationalDatastoreTypes/supported/ID.json.
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RelationalDatastoreTypeResourceManager {

    private static final String MANIFEST = "manifest.json";

    private final Path typesDir;
    private final UploadsManager uploadsManager;

    public RelationalDatastoreTypeResourceManager(ConfigStore configStore, UploadsManager uploadsManager) {
        this.typesDir = configStore.getLocation().resolve("relationalDatastoreTypes");
        this.uploadsManager = uploadsManager;
    }

    public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes() throws AdminException {
        List<RelationalDatastoreType> types = new ArrayList<>();
        if (Files.isDirectory(typesDir)) {
            List<Path> files;
            try (Stream<Path> list = Files.list(typesDir)) {
                files = list.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
            } catch (IOException e) {
                throw new AdminException(500, "cannot list relational datastore types", e);
            }
            for (Path file : files) {
                types.add(new RelationalDatastoreType(ConfigStore.readJSON(file)));
            }
        }
        return types.toArray(new RelationalDatastoreType[0]);
    }

    /**
     * Null when no type is registered under the id.
     */
    public RelationalDatastoreType getRegisteredRelationalDatastoreType(String id) throws AdminException {
        Path file = typeFile(id);
        return Files.exists(file) ? new RelationalDatastoreType(ConfigStore.readJSON(file)) : null;
    }

    public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
        if (type.getId() == null) {
            throw new AdminException(400, "relational datastore type without id");
        }
        ConfigStore.writeJSON(typeFile(type.getId()), type);
    }

    /**
     * Registers the type with the uploaded package that holds its libraries.
     */
    public void registerRelationalDatastoreType(RelationalDatastoreType type, String uploadedItemId) throws AdminException {
        Item item = uploadsManager.getItem(uploadedItemId);
        type.put("libraryPackage", Paths.get(item.getPathOnServer(), item.getItemName()).toString());
        putRelationalDatastoreType(type);
    }

    public void unregisterRelationalDatastoreType(String id) throws AdminException {
        try {
            if (!Files.deleteIfExists(typeFile(id))) {
                throw new AdminException(404, "relational datastore type not registered: " + id);
            }
        } catch (IOException e) {
            throw new AdminException(500, "cannot unregister relational datastore type " + id, e);
        }
    }

    /**
     * The manifest.json that the uploaded package carries.
     */
    public JSONObject getRelationalDatastoreTypeInfo(String uploadedItemId) throws AdminException {
        Item item = uploadsManager.getItem(uploadedItemId);
        try (ZipFile zip = new ZipFile(Paths.get(item.getPathOnServer(), item.getItemName()).toFile())) {
            ZipEntry manifest = zip.getEntry(MANIFEST);
            if (manifest == null) {
                throw new AdminException(400, "uploaded package has no " + MANIFEST);
            }
            return new JSONObject(new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AdminException(400, "cannot read uploaded package " + uploadedItemId, e);
        }
    }

    /**
     * The manifest of a type whose libraries the site already has.
     */
    public JSONObject createDefaultManifest() {
        return new JSONObject().put("libraryFiles", new JSONArray());
    }

    public JSONObject describeSupportedRelationalDatastoreType(String id) throws AdminException {
        Path file = typesDir.resolve("supported").resolve(id + ".json");
        if (!Files.exists(file)) {
            throw new AdminException(404, "relational datastore type not supported: " + id);
        }
        return ConfigStore.readJSON(file);
    }

    private Path typeFile(String id) {
        return typesDir.resolve(id + ".json");
    }
}
