/*
 * Wraps the builder's bindPutObjectLockConfigurationEndpointContext call in a stateless singleton,
 * so it can be passed wherever a (builder, request) -> Unit function is expected.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object BindPutObjectLockConfigurationEndpointContext :
    (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    public override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
        // Hands the request on unchanged and returns nothing.
        builder.bindPutObjectLockConfigurationEndpointContext(request)
    }
}
