/*
 * Writes the feature layers of one portal item into a single zip archive, with one entry per
 * layer, and leaves each entry's file format to subclasses through getFirstZipEntry and the
 * abstract per-layer export. The public export looks up the item, then names and writes the first
 * layer, then names and writes each further layer in list order. Every entry goes through one
 * ZipOutputStream whose close is disabled, so subclass writers can close freely. Each layer name
 * is registered in the shared layerNames set so that derived names stay distinct, including names
 * made by LayerWrapper. Any failure adds an ERROR.txt entry before the exception is rethrown.
 */
package com.esri.insights.export;

import com.esri.insights.ExportLayer;
import com.esri.insights.UserSelf;
import com.esri.insights.Utils;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.portal.PortalServiceItemFactory;
import com.esri.insights.portal.ServiceItem;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class ExportFeatureService {

    /**
     * Size of the padding written into the extra field of the first zip entry
     */
    private static final int EXTRA_FIELD_SIZE_IN_FIRST_ZIP = Short.MAX_VALUE * 2 + 1;

    protected final RequestService requestService;
    private final String itemId;
    private final String errorMessage;
    private final LayerQueryServiceProvider queryServiceProvider;

    /**
     * The token for all feature layers, if any
     */
    private final String token;
    private final UserSelf currentUser;
    private final List<ExportLayer> layers;

    /**
     * Holds the names already given to entries. getUniqueFilename and LayerWrapper both use it, so
     * it must be filled in the order entries are named.
     */
    private final Set<String> layerNames;

    ExportFeatureService(List<ExportLayer> layers,
                         String token,
                         RequestService requestService,
                         String itemId,
                         UserSelf currentUser,
                         String errorMessage,
                         LayerQueryServiceProvider queryServiceProvider) {
        this.layerNames = new HashSet<>();
        this.layers = ListUtils.newList(layers);
        this.token = token;
        this.requestService = requestService;
        this.currentUser = currentUser;
        this.itemId = itemId;
        this.errorMessage = errorMessage;
        this.queryServiceProvider = queryServiceProvider;
    }

    protected LayerQueryService getQueryService(String featureLayerUrl, @Nullable String serviceToken) {
        return queryServiceProvider.getQueryService(featureLayerUrl, serviceToken);
    }

    public void export(OutputStream outputStream) throws IOException {
        // close does nothing, so subclass writers that close in try-with-resources, and so close
        // the streams they wrap, cannot close this stream or the caller's stream. The finish call
        // in the finally block ends the archive instead.
        final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream) {
            @Override
            public void close() {
            }
        };

        try {
            // Fill the extra field header of the first entry with dummy data
            ExportLayer firstLayer = layers.get(0);
            PortalServiceItemFactory portalServiceItemFactory = new PortalServiceItemFactory(requestService);
            final ServiceItem item = portalServiceItemFactory.getItem(itemId);
            final LayerQueryService queryService = createLayerQueryService(firstLayer, item);
            String firstLayerName = firstLayer.getName();
            if (firstLayerName == null) {
                firstLayerName = getUniqueFilename(firstLayer,
                        getQueryService(item.getUrl() + "/" + firstLayer.getId(), token).getLayerInfo().getName());
            }
            // The first name is registered before any other layer is named, so derived names avoid
            // it. An explicit name is used as given, without a uniqueness check; otherwise the
            // layer info name is used.
            layerNames.add(firstLayerName);

            ZipEntry zipEntry = getFirstZipEntry(firstLayerName);
            zipEntry.setExtra(StringUtils.leftPad("", EXTRA_FIELD_SIZE_IN_FIRST_ZIP).getBytes(StandardCharsets.UTF_8));
            zipOutputStream.putNextEntry(zipEntry);
            // The first entry is opened even when the user may not extract this layer, so it stays
            // empty; later layers the user may not extract get no entry at all.
            if (queryService != null) {
                export(zipOutputStream, queryService, firstLayerName);
            }
            for (int i = 1; i < layers.size(); i++) {
                export(zipOutputStream, item, layers.get(i));
            }
        } catch (Exception e) {
            // putNextEntry closes any entry left open, so the error text lands in its own entry.
            // IOException is rethrown as is, other checked exceptions are wrapped in
            // RuntimeException, and unchecked ones pass through unchanged.
            addErrorZipEntry(zipOutputStream);
            Throwables.propagateIfInstanceOf(e, IOException.class);
            throw Throwables.propagate(e);
        } finally {
            zipOutputStream.finish();
        }
    }

    /**
     * Names each later layer from its explicit name or its layer info name, then opens a new entry
     * for it. A layer the user may not extract is skipped without an entry.
     */
    private void export(ZipOutputStream zipOutputStream, ServiceItem item, ExportLayer layer) throws IOException {
        LayerQueryService queryService = createLayerQueryService(layer, item);
        if (queryService != null) {
            String filename = getUniqueFilename(layer, queryService.getLayerInfo().getName());
            zipOutputStream.putNextEntry(getFirstZipEntry(filename));
            export(zipOutputStream, queryService, filename);
        }
    }

    protected abstract void export(ZipOutputStream zipOutputStream, LayerQueryService queryService, String filename)
            throws IOException;

    protected abstract ZipEntry getFirstZipEntry(String layerName);

    @Nullable
    private LayerQueryService createLayerQueryService(ExportLayer layer, ServiceItem item) {
        StringBuilder featureLayerUrl = new StringBuilder();
        featureLayerUrl.append(item.getUrl());
        featureLayerUrl.append("/");
        featureLayerUrl.append(layer.getId());

        LayerQueryService queryService = getQueryService(featureLayerUrl.toString(), token);
        Layer layerInfo = queryService.getLayerInfo();

        if (!currentUser.getUserName().equals(item.getOwner()) && !currentUser.isAdminUser() && !layerInfo.supportExtract()) {
            // Users who neither own the item nor are admins may only export layers that allow extraction
            return null;
        } else {
            return queryService;
        }
    }

    private void addErrorZipEntry(ZipOutputStream zipOutputStream) throws IOException {
        ZipEntry zipEntry = new ZipEntry("ERROR.txt");
        zipOutputStream.putNextEntry(zipEntry);

        zipOutputStream.write(errorMessage.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An explicit export name wins and is not checked against layerNames. Otherwise the layer info
     * name is made distinct from the registered names by an underscore suffix. Either way the
     * result is registered for later layers.
     */
    private String getUniqueFilename(ExportLayer exportLayer, String actualLayerName) {
        String name;
        if (exportLayer.getName() != null) {
            name = exportLayer.getName();
        } else {
            name = Utils.getUniqueNameFor(actualLayerName, layerNames, Utils.Suffixer.UNDERSCORE);
        }

        layerNames.add(name);

        return name;
    }

    /**
     * An inner class that shares the enclosing exporter's layerNames, so building one registers
     * its name and changes the names that getUniqueFilename picks later.
     */
    public class LayerWrapper {

        private final String url;
        private final String name;
        private final Layer layerInfo;

        public LayerWrapper(String url, String name, Layer layerInfo) {
            this.url = url;
            this.layerInfo = layerInfo;
            if (name != null) {
                this.name = name;
            } else {
                this.name = Utils.getUniqueNameFor(layerInfo.getName(), layerNames, Utils.Suffixer.UNDERSCORE);
            }

            layerNames.add(this.name);
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public Collection<Field> getFields() {
            return layerInfo.getFields();
        }

        public Layer getLayer() {
            return layerInfo;
        }
    }
}
