/*
 * Stands for one imported shapefile table whose rows are written to a temporary CSV file, while
 * also holding the feature reader and the temporary directory the shapefile was taken from. The
 * builder supplies the reader and the directory path, and the constructor creates the CSV file and
 * its writer at once. Rows are added with writeValues; finishWrite closes the writer and the
 * reader and deletes the temporary directory, while close also deletes the CSV file first.
 */
package com.esri.insights.shapefileparser.model;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.shapefile.Shapefile;
import com.google.common.base.Throwables;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public final class ShapeFileTable extends CommonTable
{
  private final String tempFileAbsPath;
  private final CSVWriter out;
  private final Shapefile.FeatureReader featureReader;
  private final String tempDirectoryPath;


  private ShapeFileTable(ShapeFileTableBuilder tableFieldBuilder)
  {
    super(tableFieldBuilder);
    try
    {
      // createTempFile throws IllegalArgumentException for a prefix shorter than three
      // characters, so a short table name is padded.
      String prefix = getTableName().length() < 3 ? getTableName() + "___" : getTableName();
      // The CSV suffix comes from the import format name, and the file goes in the system's
      // default temporary directory.
      File tmpFile = File.createTempFile(prefix, String.format(".%s", ImportFileFormat.CSV.toString()));
      this.tempFileAbsPath = tmpFile.getAbsolutePath();
      this.featureReader = tableFieldBuilder.featureReader;
      this.tempDirectoryPath = tableFieldBuilder.tempDirectoryPath;
      // Values are separated by commas and quoted with double quotes, with a backslash as the
      // escape character, and written as UTF-8.
      this.out = new CSVWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), StandardCharsets.UTF_8), ',', '"', '\\');
    } catch (IOException e)
    {
      // Any failure to create or open the file is turned into an unchecked exception, so build
      // does not declare IOException.
      throw new UnsupportedOperationException("Failed to create a csv file " + e);
    }
  }


  public void writeValues(String[] outValues)
  {
    out.writeNext(outValues);
  }

  public void finishWrite() throws IOException
  {
    out.close();
    featureReader.close();
    // Deletes the whole directory the shapefile came from, so the feature reader must be closed
    // before this step.
    FileUtils.deleteQuietly(new File(tempDirectoryPath));
  }

  /**
   * Deletes the CSV file before finishWrite closes its writer, so getFilePath must not be used
   * after close.
   */
  public void close()
  {
    try {
      FileUtils.deleteQuietly(new File(tempFileAbsPath));
      finishWrite();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public String getFilePath() {
    return tempFileAbsPath;
  }

  public Shapefile.FeatureReader getFeatureReader()
  {
    return featureReader;
  }

  public static class ShapeFileTableBuilder extends CommonTable.TableBuilder<ShapeFileTableBuilder> {

    /**
     * Stays null unless withFeatureReader is called.
     */
    private Shapefile.FeatureReader featureReader = null;
    private String tempDirectoryPath;

    @Override
    protected ShapeFileTableBuilder self() {
      return this;
    }

    @Override
    public ShapeFileTable build()
    {
      return new ShapeFileTable(this);
    }

    public ShapeFileTableBuilder withFeatureReader(Shapefile.FeatureReader featureReader)
    {
      this.featureReader = featureReader;
      return self();
    }

    public ShapeFileTableBuilder withTempDirectoryPath(String tempDirectoryPath)
    {
      this.tempDirectoryPath = tempDirectoryPath;
      return self();
    }
  }

}
