/*
 * Wraps bindDeleteBucketMetricsConfigurationEndpointContext in a singleton function object of type
 * (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit; having no fields, it can be shared
 * freely.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketMetricsConfigurationEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Forwards both arguments as received, returning Unit.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketMetricsConfigurationEndpointContext(
            builder,
            request,
        )
}
