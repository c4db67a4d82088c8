// Stand-in for the application-server host's DataspaceManager, written for this project: the data
// items registered with the site, one JSON file each in the config store's data/items folder.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataspaceManager {

    private final Path itemsDir;

    public DataspaceManager(Path itemsDir) {
        this.itemsDir = itemsDir;
    }

    public List<DataItem> findItems(DataItemFilter filter) throws AdminException {
        List<DataItem> found = new ArrayList<>();
        for (DataItem item : allItems()) {
            if (filter.accepts(item)) {
                found.add(item);
            }
        }
        return found;
    }

    public DataItem findItemByPath(String path) throws AdminException {
        for (DataItem item : allItems()) {
            if (path.equals(item.getPath())) {
                return item;
            }
        }
        throw new AdminException(404, "no data item at path " + path);
    }

    private List<DataItem> allItems() throws AdminException {
        if (!Files.isDirectory(itemsDir)) {
            return new ArrayList<>();
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(itemsDir)) {
            files = list.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new AdminException(500, "cannot list data items", e);
        }
        List<DataItem> items = new ArrayList<>();
        for (Path file : files) {
            items.add(new DataItem(ConfigStore.readJSON(file)));
        }
        return items;
    }
}
