/*
 * Wraps the builder's bindPutObjectTaggingEndpointContext call in a stateless singleton usable as
 * a (builder, request) -> Unit function.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object BindPutObjectTaggingEndpointContext : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    public override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
        // Passes the same request straight through and does no work of its own.
        builder.bindPutObjectTaggingEndpointContext(request)
    }
}
