// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hands out the one instance of each operator.
 */
public final class OperatorFactoryLocal extends OperatorFactory {
  private static final OperatorFactoryLocal INSTANCE = new OperatorFactoryLocal();
  private final Map<Operator.Type, Operator> operators = new EnumMap<>(Operator.Type.class);

  private OperatorFactoryLocal() {
    // This stub registers only these operators, and the stub's enum lists no others, while the
    // library's factory holds many more kinds, such as relation and distance operators.
    for (Operator op : new Operator[] {new OperatorProject(), new OperatorExportToJson(), new OperatorImportFromJson(),
        new OperatorExportToGeoJson(), new OperatorExportToWkb(), new OperatorImportFromWkb(), new OperatorExportToWkt(),
        new OperatorImportFromWkt(), new OperatorExportToESRIShape(), new OperatorImportFromESRIShape(),
        new OperatorSimplify(), new OperatorGeneralize(), new OperatorBuffer(),
        new OperatorGeodesicBuffer(), new OperatorIntersection(), new OperatorClip(), new OperatorDensifyByLength(),
        new OperatorUnion()}) {
      operators.put(op.getType(), op);
    }
  }

  public static OperatorFactoryLocal getInstance() {
    return INSTANCE;
  }

  @Override
  public Operator getOperator(Operator.Type type) {
    Operator op = operators.get(type);
    if (op == null) {
      throw new IllegalArgumentException("operator not supported: " + type);
    }
    return op;
  }
}
