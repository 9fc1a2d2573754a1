/*
 * Exposes bindDeleteBucketWebsiteEndpointContext as a function object of type
 * (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit; one shared instance, no state.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketWebsiteEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Delegates with builder and request as given.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketWebsiteEndpointContext(builder, request)
}
