/*
 * Serves the catalogue of relational datastore types for the desktop app. It combines the built-in
 * types, read once from a bundled JSON resource, with user-registered types kept as zip bundles in
 * a "relational-datastore-types" folder under the USERDATA directory. Listing and lookup check the
 * built-ins first and then resolve registered bundles through the config store, the bundle's own
 * connection properties and the inherited dialect lookup. Registration validates an upload, moves
 * it into the content folder and removes the moved file again if loading its details fails.
 * Callers get the one shared instance through getInstance.
 */
package com.esri.insights.desktop.services;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.rdt.GenericRelationalDatastoreTypeService;
import com.esri.insights.connector.jdbc.rdt.RdtFileExtractor;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfoGeneric;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfos;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.connector.jdbc.services.RelationalDatastoreTypeConfigStore;
import com.esri.insights.desktop.EnvVariables;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationalDatastoreTypeServiceDesktop extends GenericRelationalDatastoreTypeService {

	/**
	 * Read once when the class loads and returned unchanged by getQueryTimeout, so a changed
	 * setting takes effect only after a restart.
	 */
	private static final int DATABASE_TIMEOUT = SettingsProvider.get(SettingsProvider.Setting.DESKTOP_DATABASE_TIMEOUT)
			.intValue();

	/**
	 * Filters the content-folder listing, so any file in that folder without a .zip ending is
	 * skipped.
	 */
	private static final PathMatcher ZIP_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**/*.zip");

	/**
	 * Parsed during class initialisation; if the resource is missing, Guava's getResource throws
	 * and the class cannot be loaded.
	 */
	private static final RelationalDatastoreTypeInfos BUILT_IN_RDTS = JsonUtils.fromJson(
			Resources.getResource(RelationalDatastoreTypeServiceDesktop.class, "/relationalDatastoreTypes.json"),
			RelationalDatastoreTypeInfos.class);

	/**
	 * Created lazily by getInstance under the class lock, so concurrent first calls share one
	 * object.
	 */
	private static RelationalDatastoreTypeServiceDesktop instance;

	private RelationalDatastoreTypeServiceDesktop() {
	}

	/**
	 * Fails with IllegalStateException when USERDATA is unset or empty, which makes every
	 * content-folder operation fail as well.
	 */
	public String getUserDataDir() {
		final String userData = EnvVariables.USERDATA.get();
		if (!StringUtils.isEmpty(userData)) {
			return userData;
		} else {
			throw new IllegalStateException("USERDATA env variable not set");
		}
	}

	/**
	 * Resolved again on each call; createDirectories creates the folder if needed and does nothing
	 * if it exists, and an IOException is wrapped.
	 */
	private Path getContentDir() {
		final String userData = getUserDataDir();
		final Path contentDir = Paths.get(userData).resolve("relational-datastore-types");
		try {
			Files.createDirectories(contentDir);
			return contentDir;
		} catch (IOException e) {
			throw InsightsException.propagate(e);
		}
	}

	public static synchronized RelationalDatastoreTypeServiceDesktop getInstance() {
		if (instance == null) {
			instance = new RelationalDatastoreTypeServiceDesktop();
		}
		return instance;
	}

	@Override
	public List<RelationalDatastoreTypeInfo> getRelationalDatastoreTypes() {
		// try-with-resources closes the directory stream after the list is built.
		try (final Stream<Path> stream = Files.list(getContentDir())) {
			return ListUtils.merge(BUILT_IN_RDTS.getRelationalDatastoreTypes(), stream.filter(ZIP_MATCHER::matches)
					.map(path -> {
						// The zip's base name is the type id, e.g. "mydb.zip" gives "mydb".
						final String rdt = FilenameUtils.getBaseName(path.toFile().getName());
						final RelationalDatastoreTypes type = RelationalDatastoreTypes.fromId(rdt);
						// Properties from the config store take precedence, and the bundle is
						// opened only when the store has none; a null result drops the zip from
						// the list.
						final ConnectionProperties connectionProperties = RelationalDatastoreTypeConfigStore.getProperties(type)
								.orElseGet(() -> RdtFileExtractor.getConnectionProperties(path.toFile()));
						if (connectionProperties != null) {
							return getGenericRelationalDatastoreTypeInfo(rdt, connectionProperties.getName(), path.toFile());
						} else {
							return null;
						}
					}).filter(Objects::nonNull)
					.collect(Collectors.toList()));
		} catch (IOException e) {
			throw InsightsException.propagate(e);
		}
	}

	/**
	 * Built-in ids are matched first; otherwise the inherited connection-property and dialect
	 * lookups build a generic info, and UNKNOWN_RDT_ERROR is thrown when no properties exist.
	 */
	public RelationalDatastoreTypeInfo getRelationalDatastoreType(String relationalDatastoreType) {
		final RelationalDatastoreTypeInfo relationalDatastoreTypeInfo = BUILT_IN_RDTS
				.getRelationalDatastoreTypes().stream()
				.filter(rdt -> rdt.getId().equals(relationalDatastoreType))
				.findFirst()
				.orElse(null);
		if (relationalDatastoreTypeInfo != null) {
			return relationalDatastoreTypeInfo;
		} else {
			final ConnectionProperties connectionProperties = getConnectionProperties(relationalDatastoreType);
			if (connectionProperties != null) {
				final SQLDialect dialect = getDialect(relationalDatastoreType);
				return new RelationalDatastoreTypeInfoGeneric(connectionProperties, dialect);
			} else {
				throw Errors.UNKNOWN_RDT_ERROR.exception();
			}
		}
	}

	/**
	 * Get a list of database vendors that Insights supports out of box
	 * @return the built-in relational datastore types.
	 */
	public static RelationalDatastoreTypeInfos getBuiltInRelationalDatastoreTypes() {
		return BUILT_IN_RDTS;
	}

	@Override
	protected long getLastEditDate(final String relationalDatastoreType) {
		// File.lastModified returns 0 when no bundle exists for the id.
		return getContentDir().resolve(getBundleName(relationalDatastoreType)).toFile().lastModified();
	}

	@Override
	protected boolean isRelationalDatastoreTypeRegistered(String id) {
		// Re-lists the content folder on every call, so a bundle added or removed on disk is seen
		// at once.
		return getRelationalDatastoreTypes().stream().anyMatch(type -> id.equals(type.getId()));
	}

	@Override
	protected int getQueryTimeout() {
		return DATABASE_TIMEOUT;
	}

	@Override
	public RelationalDatastoreTypeInfo register(RelationalDatastoreTypes type, File uploadedFile) {
		// The repackaged bundle is temporary and is deleted on each failure path below.
		final File bundle = RdtFileExtractor.repackageAndValidate(uploadedFile, type);
		final ConnectionProperties connectionProperties;
		try {
			connectionProperties = RelationalDatastoreTypeConfigStore.getProperties(type)
					.orElseGet(() -> RdtFileExtractor.getConnectionProperties(bundle));
		} catch (RuntimeException e) {
			FileUtils.deleteQuietly(bundle);
			throw e;
		}
		// The target name comes from the id in the properties, not from the type argument.
		final String relationalDatastoreType = connectionProperties.getId();
		final File file = getContentDir().resolve(getBundleName(relationalDatastoreType)).toFile();
		// An existing bundle is never overwritten; the new one is discarded and RDT_ALREADY_EXISTS
		// is raised.
		if (file.exists()) {
			FileUtils.deleteQuietly(bundle);
			throw Errors.RDT_ALREADY_EXISTS.exception("rdt", relationalDatastoreType);
		}

		try {
			Files.move(bundle.toPath(),
					getContentDir().resolve(getBundleName(connectionProperties.getId())));
			// If loading the details throws, the catch below deletes the moved bundle as well.
			getRelationalDataStoreTypeDetails(connectionProperties.getId());
		} catch (Exception e) {
			// Both the source and target paths are removed, and any deletion failure is attached
			// to the original exception as suppressed.
			try {
				Files.deleteIfExists(bundle.toPath());
			} catch (IOException ioException) {
				e.addSuppressed(ioException);
			}
			try {
				Files.deleteIfExists(getContentDir().resolve(getBundleName(connectionProperties.getId())));
			} catch (IOException exception) {
				e.addSuppressed(exception);
			}
			throw InsightsException.propagate(e);
		}
		return new RelationalDatastoreTypeInfo(connectionProperties);
	}

	@Override
	public synchronized void unregister(String relationalDatastoreType) {
		// The parent's unregister runs before the bundle file is deleted; deleteQuietly ignores a
		// file that is already gone.
		super.unregister(relationalDatastoreType);
		FileUtils.deleteQuietly(getContentDir().resolve(getBundleName(relationalDatastoreType)).toFile());
	}

	@Override
	protected File getBundle(String relationalDatastoreType) {
		final File file = getContentDir().resolve(getBundleName(relationalDatastoreType)).toFile();
		if (file.exists()) {
			return file;
		} else {
			throw Errors.RDT_NOT_EXISTS.exception("rdt", relationalDatastoreType);
		}
	}

}
