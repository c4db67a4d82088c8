/*
 * Serves requests for a service by choosing a REST router from the request's extension name,
 * handing it the stored service configuration, and returning the router's string result as a UTF-8
 * response. The constructor stores the names and JSON strings and derives a folder-qualified
 * service name that is used only in log messages. Any failure during handling is logged and
 * rethrown as an HttpException. An ADSException keeps its own error code and message, while every
 * other throwable becomes the general error. Schema requests always return null.
 */
package com.esri.ads.router.restHandlers;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.router.logging.AGSLoggerFactory;
import com.esri.ads.router.restRouters.BaseRestRouter;
import com.esri.ads.router.restRouters.QueryFSRestRouter;
import com.esri.ads.router.restRouters.RelationalDataCatalogRestRouter;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.AGSRequest;
import com.esri.client.AGSResponse;
import com.esri.client.AGSSchemaRequest;
import com.esri.client.AGSSchemaResponse;
import com.esri.client.AGSService;
import com.esri.rf.HttpException;

public class LegacyADSService implements AGSService {

    private static final ADSLogger LOGGER;

    static {
        // The logger factory is set to the AGS factory before the first logger is fetched, once
        // per class load.
        ADSLoggerFactory.init(new AGSLoggerFactory());
        LOGGER = ADSLoggerFactory.getLogger(LegacyADSService.class);
    }

    private String fullServiceName;
    private String fqsn;
    private String serviceJSON;
    private String rcServiceJSON;
    private String relationalType;

    public LegacyADSService(String serviceName, String serviceType, String relationalType, String serviceConfigJSON, String rcsServiceConfigJSON) {
        this.fullServiceName = serviceName;
        this.relationalType = relationalType;
        this.serviceJSON = serviceConfigJSON;
        this.rcServiceJSON = rcsServiceConfigJSON;
        setFQServiceName(serviceName, serviceType);
    }

    /**
     * Splits the name on "/", so "folder/name" gives folder "folder" and service "name", and a
     * plain "name" gives an empty folder. Any parts after the second are ignored.
     */
    private void setFQServiceName(String name, String type) {
        String folderName = "";
        String serviceName;
        String[] split = name.split("/");
        if (split.length == 1) {
            serviceName = split[0];
        } else {
            folderName = split[0];
            serviceName = split[1];
        }
        fqsn = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, type);
    }

    public AGSResponse handleRequest(AGSRequest request) {
        LOGGER.info(MessageCodes.ROUTER_REQUEST_RECIEVED, new String[]{fqsn});
        long startTime = System.currentTimeMillis();
        try {
            BaseRestRouter restRouter = getRestRouter(request.getExtensionName(), request.getOperationName());
            // The configuration is applied only when present; otherwise the router's service JSON
            // stays null.
            if (serviceJSON != null) {
                restRouter.setServiceCongfig(serviceJSON);
            }
            String response = restRouter.handle(fullServiceName, request);
            // The router's string result is encoded as UTF-8 bytes and paired with the router's
            // response properties.
            AGSResponse agsResponse = AGSResponse.newInstance(response.getBytes("utf-8"), restRouter.getResponseProperties());
            long stopTime = System.currentTimeMillis();
            // Elapsed time is logged in seconds, so 1500 ms is logged as 1.5.
            LOGGER.info(MessageCodes.ROUTER_SUCCESS, fqsn, String.valueOf((stopTime - startTime) / 1000.0));
            return agsResponse;
        } catch (ADSException e) {
            LOGGER.error(e.getLogCode(), e);
            LOGGER.debug(e.getLogCode(), e);
            String errorMessage = e.getErrorCode().message();
            int errorCode = e.getErrorCode().value();
            HttpException httpException = new HttpException(errorCode, errorMessage);
            throw httpException;
        } catch (Throwable ex) {
            MessageCodes generalError = MessageCodes.GENERAL_ERROR;
            LOGGER.error(generalError, ex);
            LOGGER.debug(generalError, ex);
            String errorMessage = generalError.message();
            int errorCode = generalError.value();
            HttpException httpException = new HttpException(errorCode, errorMessage);
            throw httpException;
        }
    }

    @Override
    public AGSSchemaResponse getSchema(AGSSchemaRequest schemaRequest) {
        return null;
    }

    /**
     * Only the FeatureServer and RelationalDataCatalogServer extensions have routers. A new router
     * is built on every request, and the operation name appears only in the error text.
     */
    private BaseRestRouter getRestRouter(String extension, String operation) {
        BaseRestRouter router = null;
        if (extension != null && !extension.isEmpty() && "FeatureServer".equals(extension)) {
            router = new QueryFSRestRouter(relationalType, rcServiceJSON);
        } else if (extension != null && !extension.isEmpty() && "RelationalDataCatalogServer".equals(extension)) {
            router = new RelationalDataCatalogRestRouter(relationalType);
        } else {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, new String[]{"Could not find rest router for path:" + extension + " - " + operation});
        }
        return router;
    }

}
