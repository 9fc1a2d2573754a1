/*
 * Wraps bindDeleteObjectsEndpointContext as a field-less singleton implementing the
 * (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit function type.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteObjectsEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Forwards builder and request as received, returning Unit.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteObjectsEndpointContext(builder, request)
}
