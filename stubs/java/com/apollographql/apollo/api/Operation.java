/*
 * Stand-in for the Apollo API as the AWS AppSync SDK ships it (aws-android-sdk-appsync-api,
 * package com.apollographql.apollo.api): that artifact is not served, and apollo-api-jvm 2.x has
 * another API. Only what the generated AppSync code and the app call.
 */
package com.apollographql.apollo.api;

import java.util.Map;

/**
 * A GraphQL operation: its document, its variables, and the mapper that reads its answer's
 * "data" into D, which wrapData turns into the T that callers get.
 */
public interface Operation<D extends Operation.Data, T, V extends Operation.Variables> {
    String queryDocument();

    V variables();

    ResponseFieldMapper<D> responseFieldMapper();

    T wrapData(D data);

    OperationName name();

    String operationId();

    /** The data of an answer. */
    interface Data {
    }

    /** The variables of an operation; marshaller() writes them as the "variables" object. */
    abstract class Variables {
        public abstract Map<String, Object> valueMap();

        public abstract InputFieldMarshaller marshaller();
    }
}
