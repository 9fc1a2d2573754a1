/*
 * Stateless singleton implementing (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit by
 * delegating each call to bindDeleteBucketTaggingEndpointContext.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketTaggingEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Hands both arguments through unchanged, returning Unit.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketTaggingEndpointContext(builder, request)
}
