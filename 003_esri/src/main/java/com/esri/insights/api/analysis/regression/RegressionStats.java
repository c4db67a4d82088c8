/*
 * Holds the results of a regression as a single immutable value that implements Result and is
 * returned under the result type name "RegressionStats". The values are the fit statistics, the F
 * test, degrees of freedom, the fitted formula, and per-coefficient tests, each also in a
 * standardized form. One constructor leaves every statistic null and keeps only the connector id.
 * The other takes every value bound by a JSON property name. Each getter is shown in the
 * RestApi.Visible view under the same property name its constructor parameter reads, so written
 * output can be read back.
 */
package com.esri.insights.api.analysis.regression;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

@SuppressWarnings("unused")
@ResultType(name = "RegressionStats")
public final class RegressionStats implements Result {

    /**
     * Boxed types let any statistic be absent; the connector-id-only constructor leaves every one
     * of them null.
     */
    private final Double r2;
    private final Double r2Adj;
    private final Double durbinWatson;
    private final Double fvalue;
    private final Double pvalue;
    private final Double rse;
    /**
     * Degrees of freedom: dfd is read and written as "denominatorDoF" and dfn as "numeratorDoF".
     */
    private final Integer dfd;
    private final Integer dfn;
    /**
     * Read and written under the JSON name "fx", not "formula".
     */
    private final String formula;
    private final String connectorId;
    private final LocalTests localTests;
    /**
     * Standardized counterparts of localTests, rse and formula, carried under the
     * "standardized..." property names.
     */
    private final LocalTests standardizedLocalTests;
    private final Double standardizedRse;
    private final String standardizedFormula;

    /**
     * Builds a result with only the connector id set; every statistic, formula and LocalTests is
     * null.
     */
    public RegressionStats(String connectorId) {
        this.r2 = null;
        this.r2Adj = null;
        this.durbinWatson = null;
        this.fvalue = null;
        this.pvalue = null;
        this.rse = null;
        this.dfd = null;
        this.dfn = null;
        this.localTests = null;
        this.standardizedLocalTests = null;
        this.formula = null;
        this.connectorId = connectorId;
        this.standardizedRse = null;
        this.standardizedFormula = null;
    }

    /**
     * Field names differ from the JSON names: fvalue is "f", pvalue is "p", rse is
     * "residualStdError", and formula is "fx". Any null argument is stored as given.
     */
    public RegressionStats(@JsonProperty("r2") Double r2,
                           @JsonProperty("r2Adj") Double r2Adj,
                           @JsonProperty("durbinWatson") Double durbinWatson,
                           @JsonProperty("f") Double fvalue,
                           @JsonProperty("p") Double pvalue,
                           @JsonProperty("residualStdError") Double rse,
                           @JsonProperty("denominatorDoF") Integer dfd,
                           @JsonProperty("numeratorDoF") Integer dfn,
                           @JsonProperty("fx") String formula,
                           @JsonProperty("connectorId") String connectorId,
                           @JsonProperty("localTests") LocalTests localTests,
                           @JsonProperty("standardizedLocalTests") LocalTests standardizedLocalTests,
                           @JsonProperty("standardizedResidualStdError") Double standardizedRse,
                           @JsonProperty("standardizedFx") String standardizedFormula) {
        this.r2 = r2;
        this.r2Adj = r2Adj;
        this.durbinWatson = durbinWatson;
        this.fvalue = fvalue;
        this.pvalue = pvalue;
        this.rse = rse;
        this.dfd = dfd;
        this.dfn = dfn;
        this.localTests = localTests;
        this.standardizedLocalTests = standardizedLocalTests;
        this.formula = formula;
        this.connectorId = connectorId;
        this.standardizedRse = standardizedRse;
        this.standardizedFormula = standardizedFormula;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("r2")
    public Double getR2() {
        return r2;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("r2Adj")
    public Double getR2Adj() {
        return r2Adj;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("durbinWatson")
    public Double getDurbinWatson() {
        return durbinWatson;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("f")
    public Double getF() {
        return fvalue;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("p")
    public Double getP() {
        return pvalue;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("residualStdError")
    public Double getResidualStdError() {
        return rse;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("standardizedResidualStdError")
    public Double getStandardizedResidualStdError() {
        return standardizedRse;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("denominatorDoF")
    public Integer getDenominatorDoF() {
        return dfd;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("numeratorDoF")
    public Integer getNumeratorDoF() {
        return dfn;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("fx")
    public String getFormula() {
        return formula;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("standardizedFx")
    public String getStandardizedFormula() {
        return standardizedFormula;
    }

    @JsonView(RestApi.Visible.class)
    @Override
    public String getConnectorId() {
        return connectorId;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("localTests")
    public LocalTests getLocalTests() {
        return localTests;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("standardizedLocalTests")
    public LocalTests getStandardizedLocalTests() {
        return standardizedLocalTests;
    }


    /**
     * Coefficient-level test statistics: one entry for the intercept and one per predictor,
     * serialized as "intercept" and "predictors".
     */
    @SuppressWarnings("unused")
    public static class LocalTests {
        private final LocalTestStats intercept;
        private final LocalTestStats[] predictors;

        public LocalTests(@JsonProperty("intercept") LocalTestStats intercept, @JsonProperty("predictors") LocalTestStats[] predictors) {
            this.intercept = intercept;
            // Copies the array so later changes to the caller's array do not reach this object;
            // the copy is shallow and shares the LocalTestStats elements. A null predictors array
            // throws NullPointerException here.
            this.predictors = predictors.clone();
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("intercept")
        public LocalTestStats getIntercept() {
            return intercept;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("predictors")
        public LocalTestStats[] getPredictors() {
            // Returns a new copy on each call, so writing into the returned array leaves the
            // stored one unchanged.
            return predictors.clone();
        }
    }
}
