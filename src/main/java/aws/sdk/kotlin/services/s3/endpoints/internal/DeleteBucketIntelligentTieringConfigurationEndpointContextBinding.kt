/*
 * Exposes bindDeleteBucketIntelligentTieringConfigurationEndpointContext as a singleton function
 * object of type (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit; it keeps no state,
 * so one instance serves every call.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketIntelligentTieringConfigurationEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Forwards both arguments in their original order.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketIntelligentTieringConfigurationEndpointContext(
            builder,
            request,
        )
}
