/*
 * Implements the (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit function type as a
 * singleton that delegates to bindDeleteBucketLifecycleEndpointContext, holding no state between
 * calls.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketLifecycleEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Passes builder and request straight through.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketLifecycleEndpointContext(builder, request)
}
