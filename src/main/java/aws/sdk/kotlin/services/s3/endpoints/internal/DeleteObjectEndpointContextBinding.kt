/*
 * Singleton function value of type (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit
 * whose every call delegates to bindDeleteObjectEndpointContext, holding no state.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteObjectEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Passes both arguments through unchanged.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteObjectEndpointContext(builder, request)
}
