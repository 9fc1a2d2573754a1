/*
 * Adapts bindDeleteBucketReplicationEndpointContext to the (EndpointParameters.Builder,
 * ResolveEndpointRequest) -> Unit function type as a field-less singleton that can be passed
 * around as a value.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketReplicationEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Forwards builder and request in order.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketReplicationEndpointContext(
            builder,
            request,
        )
}
