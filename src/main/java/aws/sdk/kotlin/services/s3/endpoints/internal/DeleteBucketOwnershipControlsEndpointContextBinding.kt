/*
 * Presents bindDeleteBucketOwnershipControlsEndpointContext as a stateless function value taking
 * an EndpointParameters.Builder and a ResolveEndpointRequest, so callers can hold it as a
 * (builder, request) -> Unit lambda.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketOwnershipControlsEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Delegates with builder and request unchanged.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketOwnershipControlsEndpointContext(
            builder,
            request,
        )
}
