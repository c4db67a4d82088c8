/*
 * Writes a list of export items into one zip stream as one entry per item, with subclasses
 * choosing each entry's name and the format of its content. writeItemsToStream opens the first
 * entry with a padded extra field. For each item it drops fields hidden by overrides and passes
 * the dataset, the remaining fields and the overrides to writeData. On any failure an ERROR.txt
 * entry with the error message is added before rethrowing. In every case the zip is finished while
 * the caller's stream stays open. getAlias and isHidden let subclasses look up overrides by field
 * name.
 */
package com.esri.insights.export;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.ListUtils;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ExportWriter {
    /**
     * Total size of the first entry's extra field block, the largest length that the zip header's
     * two-byte extra-field length can hold.
     */
    private static final char EXTRA_FIELD_SIZE_IN_FIRST_ZIP = 0xFFFF;
    private static final char EXTRA_FIELD_TYPE_ID = 0xFFFF;

    private final List<ExportItem> exportItems;
    private final String errorMessage;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ExportWriter(final List<ExportItem> exportItems, final String errorMessage) {
        this.exportItems = ListUtils.newList(exportItems);
        this.errorMessage = errorMessage;
    }

    public void writeItemsToStream(final OutputStream outputStream, final CancellationService cancellationService) {
        // close does nothing, so when a subclass's writer closes its chain after an entry, the zip
        // and the caller's stream remain open for the next entry.
        final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream) {
            @Override
            public void close() {
                //don't close the stream as it will close whole OutputStream
            }
        };
        try {
            // The buffer holds exactly 0xFFFF bytes, written little-endian as zip requires: a
            // 2-byte id, a 2-byte data size, then that many spaces, which fill it completely.
            final ByteBuffer extraBytes = ByteBuffer.allocate(EXTRA_FIELD_SIZE_IN_FIRST_ZIP).order(ByteOrder.LITTLE_ENDIAN);
            extraBytes.putChar(EXTRA_FIELD_TYPE_ID); //Unique id
            // 65535 minus the 4 bytes of id and size leaves 65531 bytes of data.
            final char extraDataSize = (char) (EXTRA_FIELD_SIZE_IN_FIRST_ZIP - 4); //data size
            extraBytes.putChar(extraDataSize);
            for (int i = 0; i < extraDataSize; i++) {
                extraBytes.put((byte) ' ');
            }

            // An empty item list makes get(0) throw. The catch below then leaves a zip holding
            // only ERROR.txt.
            final ExportItem firstItem = exportItems.get(0);
            final String firstItemName = firstItem.getItemName();
            final ZipEntry zipEntry = getFirstZipEntry(firstItemName);
            // Only the first entry carries this padding; later entries at the loop below get no
            // extra field.
            zipEntry.setExtra(extraBytes.array());
            zipOutputStream.putNextEntry(zipEntry);

            writeData(firstItem.getItemName(), firstItem.getDataset(),
                    firstItem.getFields().stream().filter(f -> !isHidden(f, firstItem.getFieldOverrides())).collect(Collectors.toList()),
                    firstItem.getFieldOverrides(),
                    firstItem.getQueryService(), zipOutputStream, cancellationService);

            // Starts at 1 because the first item was written above. Each putNextEntry closes the
            // entry before it.
            for (int i = 1; i < exportItems.size(); i++) {
                final ExportItem item = exportItems.get(i);
                zipOutputStream.putNextEntry(getFirstZipEntry(item.getItemName()));
                writeData(item.getItemName(), item.getDataset(),
                        item.getFields().stream().filter(f -> !isHidden(f, item.getFieldOverrides())).collect(Collectors.toList()),
                        item.getFieldOverrides(),
                        item.getQueryService(), zipOutputStream, cancellationService);
            }
        } catch (final Exception e) {
            // A null message falls back to a default text. If the failure happened inside an
            // entry, putNextEntry closes that partial entry first, so ERROR.txt follows whatever
            // was already written. If writing ERROR.txt itself fails, that IOException is thrown
            // instead of the original error.
            addErrorZipEntry(MoreObjects.firstNonNull(errorMessage, "An error occurred"), zipOutputStream);
            throw InsightsException.propagate(e);
        } finally {
            // Runs after both success and failure. finish writes the zip's central directory
            // without closing the underlying stream.
            finish(zipOutputStream);
        }
    }

    private static void finish(final ZipOutputStream zipOutputStream) {
        try {
            zipOutputStream.finish();
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Returns the override's alias when an override exists for the field's name. If there is no
     * override, or the override's alias is null, Optional.map yields empty and defaultName is
     * used.
     */
    protected static String getAlias(final Field field, final String defaultName, final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides) {
        return getOverride(field, fieldOverrides)
                .map(FeatureServicePublisher.FieldOverride::getAlias)
                .orElse(defaultName);
    }

    /**
     * A field with no matching override is shown.
     */
    protected static boolean isHidden(final Field field, final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides) {
        return getOverride(field, fieldOverrides)
                .map(FeatureServicePublisher.FieldOverride::isHide)
                .orElse(false);
    }

    /**
     * Matches the override's field against the field's name; when several match, the first wins. A
     * null collection means no override.
     */
    private static java.util.Optional<FeatureServicePublisher.FieldOverride> getOverride(final Field field, final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides) {
        if (fieldOverrides != null) {
            return fieldOverrides.stream()
                    .filter(f -> f.getField().equals(field.getName()))
                    .findFirst();
        }
        return java.util.Optional.empty();
    }

    /**
     * Must write one item's content into the entry that is already open. outFields arrives with
     * hidden fields removed.
     */
    protected abstract void writeData(final String itemName,
                                   final Dataset dataset,
                                   final List<? extends Field> outFields,
                                   final Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                                   final QueryService queryService,
                                   final ZipOutputStream zipOutputStream,
                                   final CancellationService cancellationService) throws IOException;

    /**
     * Called for every entry, not only the first.
     */
    protected abstract ZipEntry getFirstZipEntry(final String firstItemName);

    /**
     * The message is written as UTF-8 bytes.
     */
    private static void addErrorZipEntry(final String errorMessage, final ZipOutputStream zipOutputStream) {
        try {
            final ZipEntry zipEntry = new ZipEntry("ERROR.txt");
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(errorMessage.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw InsightsException.propagate(e);
        }
    }
}
