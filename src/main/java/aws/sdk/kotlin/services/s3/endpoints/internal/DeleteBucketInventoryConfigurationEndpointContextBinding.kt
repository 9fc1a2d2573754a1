/*
 * Turns bindDeleteBucketInventoryConfigurationEndpointContext into a stateless function object
 * taking an EndpointParameters.Builder and a ResolveEndpointRequest and returning Unit, so it can
 * be stored or passed as a value.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketInventoryConfigurationEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Delegates with the arguments unchanged.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketInventoryConfigurationEndpointContext(
            builder,
            request,
        )
}
