/*
 * Decides from the database version whether geometric properties are supported, and reports the
 * result with the dataset's connector id. The version string is split on dots: the first part is
 * the major version and the SPS number is read from the third part. Only a major version below 2,
 * or major 2 with SPS below 3, counts as unsupported.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertySupport;
import com.esri.insights.saphana.db.HanaSQLRunner;

public class CheckGeometricPropertiesSupport implements Tool {

	private final HanaSQLRunner sqlRunner;
	private final Dataset<? extends Field> dataset;
  private static final int MAJOR_VERSION = 2;
  private static final int SPS_3 = 3;

	public CheckGeometricPropertiesSupport(Dataset<? extends Field> dataset, HanaSQLRunner sqlRunner
	) {
		this.dataset = dataset;
		this.sqlRunner = sqlRunner;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService)
  {
    String sql = "SELECT VERSION FROM sys.M_DATABASE AS md";

    // Only the first row of the result is read.
    String version = sqlRunner.query(sql, rs -> {
      rs.next();
      return rs.getString("VERSION");
    }, cancellationService);

    // VERSION looks like 2.00.030.00.1522209842; the second digit of the third part is the SPS number
    String[] ver = version.split("\\.");

    // Example: third part "030" gives substring "3", so SPS 3 on major 2 is supported; "024" gives
    // "2", which is not.
    String sps = ver[2].substring(1,2);
    boolean supported = true;
    int major = Integer.parseInt(ver[0]);
    // A major version above 2 is supported whatever its SPS.
    if (major < MAJOR_VERSION || (major == MAJOR_VERSION && Integer.parseInt(sps) < SPS_3))
      supported = false;

    resultReceiver.update(new GeometricPropertySupport(supported, dataset.getConnectorId()));
  }
}
