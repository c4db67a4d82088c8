// Stand-in for the application-server host's ConfigStore, written for this project: the site's
// configuration kept as JSON files in one folder:
//   services/[FOLDER/]NAME.TYPE.json      a service ({"serviceName","type","jsonProperties",
//                                         "portalProperties":{"portalItems":[{"itemID"}]}, ...})
//   system/properties.json                the system properties
//   relationalDatastoreTypes/ID.json      a registered relational datastore type
//   relationalDatastoreTypes/supported/ID.json   what the site knows of a supported type
//   relationalDatastoreTypes/files/NAME   a stored connection type bundle
//   data/items/*.json                     the registered data items
//   security/security-config.json         {"authenticationMode", "portalProperties"}
//   security/site.key                     the site's secret key (base64)
//   uploads/ITEM_ID/                      an uploaded item
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceCfg;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ConfigStore {

    private final Path location;

    public ConfigStore(Path location) {
        this.location = location;
    }

    public Path getLocation() {
        return location;
    }

    public ServiceCfg[] getAllServiceCfgs(String folder) throws AdminException {
        List<ServiceCfg> cfgs = new ArrayList<>();
        Path dir = serviceFolder(folder);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                    Service service = new Service(readJSON(file));
                    cfgs.add(new ServiceCfg(service.getName(), service.getType()));
                }
            } catch (IOException e) {
                throw new AdminException(500, "cannot list services of folder " + folder, e);
            }
        }
        return cfgs.toArray(new ServiceCfg[0]);
    }

    /**
     * Null when there is no such service.
     */
    public Service getService(String folder, String name, String type) throws AdminException {
        Path file = serviceFile(folder, name, type);
        return Files.exists(file) ? new Service(readJSON(file)) : null;
    }

    public boolean existsService(String folder, String name, String type) throws AdminException {
        return Files.exists(serviceFile(folder, name, type));
    }

    public void putService(String folder, Service service) throws AdminException {
        writeJSON(serviceFile(folder, service.getName(), service.getType()), service.toJSON(true));
    }

    public void removeService(String folder, String name, String type) throws AdminException {
        try {
            Files.deleteIfExists(serviceFile(folder, name, type));
        } catch (IOException e) {
            throw new AdminException(500, "cannot remove service " + name, e);
        }
    }

    public SystemProperties getSystemProperties() throws AdminException {
        Path file = location.resolve("system").resolve("properties.json");
        return new SystemProperties(Files.exists(file) ? readJSON(file) : new JSONObject());
    }

    /**
     * Null when no type is registered under the id.
     */
    public RelationalDatastoreType getRelationalDatastoreType(String id) throws AdminException {
        Path file = location.resolve("relationalDatastoreTypes").resolve(id + ".json");
        return Files.exists(file) ? new RelationalDatastoreType(readJSON(file)) : null;
    }

    public void putRelationalDatastoreTypeFile(String name, InputStream content) throws AdminException {
        Path file = location.resolve("relationalDatastoreTypes").resolve("files").resolve(name);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AdminException(500, "cannot store " + name, e);
        }
    }

    public InputStream getRelationalDatastoreTypeFile(String name) throws AdminException {
        try {
            return Files.newInputStream(location.resolve("relationalDatastoreTypes").resolve("files").resolve(name));
        } catch (IOException e) {
            throw new AdminException(404, "no stored file " + name, e);
        }
    }

    public static JSONObject readJSON(Path file) throws AdminException {
        try {
            return new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new AdminException(500, "cannot read " + file, e);
        }
    }

    public static void writeJSON(Path file, org.json.JSONObject json) throws AdminException {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AdminException(500, "cannot write " + file, e);
        }
    }

    private Path serviceFolder(String folder) {
        Path services = location.resolve("services");
        return folder == null || folder.isEmpty() ? services : services.resolve(folder);
    }

    private Path serviceFile(String folder, String name, String type) {
        return serviceFolder(folder).resolve(name + "." + type + ".json");
    }
}
