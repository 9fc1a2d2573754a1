/*
 * Wraps bindCompleteMultipartUploadEndpointContext as a stateless singleton implementing the
 * (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit function type, usable wherever such
 * a function is required.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object CompleteMultipartUploadEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Passes builder and request unchanged.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindCompleteMultipartUploadEndpointContext(builder, request)
}
