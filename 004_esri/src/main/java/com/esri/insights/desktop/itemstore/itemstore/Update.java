/*
 * Builds and runs parameterized UPDATE statements on the items table through the
 * ItemStoreDataSource SQL runner. execute turns a column-to-value map into SET clauses with bound
 * parameters, and moveToFolder re-parents a list of items in one batch.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.desktop.itemstore.rest.Rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class Update {

  /**
   * Sentinel compared by identity: passing it binds NULL, while a plain null value leaves the
   * column out of the update.
   */
  public static final Object CLEAR_VALUE = new Object();

  protected Update() {
  }

  /**
   * Parameters are appended in the same order as the SET placeholders, then id, then folder.
   * {title:"A"} with folder f gives "UPDATE items SET title = ?,modified = NOW() WHERE id = ? AND
   * ownerFolder = ?;" with ["A", id, f]. Returns true when at least one row changed.
   */
  static boolean execute(final String id, final @Nullable String folder, final Map<String, Object> input) {
    final List<Object> parameters = new ArrayList<>();

    final List<String> columns = new ArrayList<>();
    input.forEach((colName, colValue) -> {
      if (colValue != null) {
        if (colValue == CLEAR_VALUE) {
          parameters.add(null);
        } else if ("tags".equals(colName)) {
          // A tags value must be a String; it is bound as the array of its comma-separated pieces.
          parameters.add(((String) colValue).split(","));
        } else {
          parameters.add(colValue);
        }

        columns.add(String.format("%s = ?", colName));
      }
    });

    // modified is set on every call, even when the map adds no columns.
    columns.add(String.format("%s = NOW()", "modified"));

    parameters.add(id);

    if (folder != null) {
      parameters.add(folder);
    }

    final String sql = new StringTemplate("UPDATE ${table} SET ${columns} WHERE id = ? ${folderFilter};").
            put("table", "items").
            put("columns", String.join(",", columns)).
            put("folderFilter", folder != null ? "AND ownerFolder = ?" : "").
            build();

    return ItemStoreDataSource.INSTANCE.sqlRunner().executeUpdate(sql, parameters, CancellationService.noop()) >= 1;
  }

  /**
   * A null folder binds NULL, the value compileOwnerFolder treats as root; the result lists a
   * success entry for every id without checking the update count.
   */
  static List<Json> moveToFolder(final List<String> items, @Nullable final String folder) {
    final String sql = new StringTemplate("UPDATE ${table} SET ${folderCol} = ? WHERE id = ?").
            put("table", "items").
            put("folderCol", "ownerFolder").
            build();

    ItemStoreDataSource.INSTANCE.sqlRunner().executeBatch(sql,
            items.stream().map(item -> Arrays.asList(folder, item)).iterator(), CancellationService.noop());

    return items.stream().map(item -> Rest.success().put("itemId", item)).collect(Collectors.toList());
  }

}
