/*
 * Adapts bindAbortMultipartUploadEndpointContext to a function value of type
 * (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit, so it can be passed where that
 * lambda type is expected.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object AbortMultipartUploadEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Hands both arguments straight through; returns Unit.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindAbortMultipartUploadEndpointContext(builder, request)
}
