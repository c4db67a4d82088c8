/*
 * Looks up results by id; the typed get narrows a result to the wanted class or turns it into an
 * exception.
 */
package com.esri.insights.api;

import com.esri.insights.api.json.JsonUtils;

public interface ResultProvider {

    Result get(String resultId);

    default <T extends Result> T get(String resultId, Class<T> resultClass) {
        final Result result = get(resultId);
        if (resultClass.isInstance(result)) {
            return resultClass.cast(result);
        } else if (result instanceof ErrorResult) {
            throw InvalidResultException.from((ErrorResult) result);
        } else {
            // Any other result type is serialized into the error so its content can be seen.
            throw Errors.UNEXPECTED_RESULT.exception("resultJson", JsonUtils.toJson(result));
        }
    }
}
