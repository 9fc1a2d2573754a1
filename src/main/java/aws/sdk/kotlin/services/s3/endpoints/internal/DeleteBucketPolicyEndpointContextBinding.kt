/*
 * Singleton function object of type (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit
 * that delegates every call to bindDeleteBucketPolicyEndpointContext and keeps no state.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest

internal object DeleteBucketPolicyEndpointContextBinding : (EndpointParameters.Builder, ResolveEndpointRequest) -> Unit {
    /**
     * Passes both arguments straight through.
     */
    override fun invoke(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) =
        bindDeleteBucketPolicyEndpointContext(builder, request)
}
