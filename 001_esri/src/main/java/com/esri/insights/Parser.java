/*
 * Abstract parser over a file that extends BaseTable. It holds the progress, error and writer
 * callbacks for subclasses, which load table definitions, run the parse with a delimiter and
 * return the resulting tables.
 */
package com.esri.insights;

import java.io.File;
import java.util.List;

public abstract class Parser extends BaseTable {
  protected final File file;
  protected final IParserProgress parserProgress;
  protected final IParserError errorUpdate;
  protected final IWriter writer;

  public Parser(File file, IParserProgress parserProgress, IParserError errorUpdate, IWriter writer) {
    this.file = file;
    this.parserProgress = parserProgress;
    this.errorUpdate = errorUpdate;
    this.writer = writer;
  }

  public abstract void populateTableDefinitions() throws Exception;

  public abstract void execute(String delimiter);

  public abstract List<BaseTable> getTables();

}
