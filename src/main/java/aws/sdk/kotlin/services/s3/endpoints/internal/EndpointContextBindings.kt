/*
 * Per-operation bindings from an S3 request to the endpoint parameters. Each one reads its
 * operation's typed input from the resolve request's context and writes into the builder. All but
 * the last set bucket, and the last sets the object-lambda flag instead. They come in two shapes
 * with the same effect: functions that take the builder as their first argument, and extension
 * functions called on the builder. None keeps state, so the order of calls matters only in that a
 * later write to bucket replaces an earlier one.
 */
package aws.sdk.kotlin.services.s3.endpoints.internal

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters
import aws.sdk.kotlin.services.s3.model.AbortMultipartUploadRequest
import aws.sdk.kotlin.services.s3.model.CompleteMultipartUploadRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketEncryptionRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketIntelligentTieringConfigurationRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketInventoryConfigurationRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketLifecycleRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketMetricsConfigurationRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketOwnershipControlsRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketPolicyRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketReplicationRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketTaggingRequest
import aws.sdk.kotlin.services.s3.model.DeleteBucketWebsiteRequest
import aws.sdk.kotlin.services.s3.model.DeleteObjectRequest
import aws.sdk.kotlin.services.s3.model.DeleteObjectsRequest
import aws.sdk.kotlin.services.s3.model.PutObjectLockConfigurationRequest
import aws.sdk.kotlin.services.s3.model.PutObjectRetentionRequest
import aws.sdk.kotlin.services.s3.model.PutObjectTaggingRequest
import aws.sdk.kotlin.services.s3.model.PutPublicAccessBlockRequest
import aws.sdk.kotlin.services.s3.model.RestoreObjectRequest
import aws.sdk.kotlin.services.s3.model.SelectObjectContentRequest
import aws.sdk.kotlin.services.s3.model.UploadPartCopyRequest
import aws.sdk.kotlin.services.s3.model.UploadPartRequest
import aws.smithy.kotlin.runtime.http.operation.HttpOperationContext
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest
import aws.smithy.kotlin.runtime.util.get

/*
 * Endpoint context bindings: each copies the endpoint-relevant members of its operation's input
 * (stored in the execution context under HttpOperationContext.OperationInput) into the builder.
 * EndpointParameters.Builder has no key/prefix parameter, so only the bucket is bound.
 */

private inline fun <reified T> ResolveEndpointRequest.operationInput(): T =
    context[HttpOperationContext.OperationInput] as T

/**
 * Because operationInput's type is reified, its cast is checked at run time. Binding this function
 * to a resolve request that carries another operation's input throws ClassCastException rather
 * than reading the wrong bucket.
 */
internal fun bindAbortMultipartUploadEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    // The assignment overwrites whatever bucket the builder held before with this input's bucket.
    builder.bucket = request.operationInput<AbortMultipartUploadRequest>().bucket
}

internal fun bindCompleteMultipartUploadEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<CompleteMultipartUploadRequest>().bucket
}

internal fun bindDeleteBucketIntelligentTieringConfigurationEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketIntelligentTieringConfigurationRequest>().bucket
}

internal fun bindDeleteBucketInventoryConfigurationEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketInventoryConfigurationRequest>().bucket
}

internal fun bindDeleteBucketLifecycleEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketLifecycleRequest>().bucket
}

internal fun bindDeleteBucketMetricsConfigurationEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketMetricsConfigurationRequest>().bucket
}

internal fun bindDeleteBucketOwnershipControlsEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketOwnershipControlsRequest>().bucket
}

internal fun bindDeleteBucketPolicyEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketPolicyRequest>().bucket
}

internal fun bindDeleteBucketReplicationEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketReplicationRequest>().bucket
}

internal fun bindDeleteBucketTaggingEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketTaggingRequest>().bucket
}

internal fun bindDeleteBucketWebsiteEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteBucketWebsiteRequest>().bucket
}

internal fun bindDeleteObjectEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteObjectRequest>().bucket
}

/**
 * A DeleteObjects request names one bucket for all its keys, so a single bucket binding routes the
 * whole batch.
 */
internal fun bindDeleteObjectsEndpointContext(builder: EndpointParameters.Builder, request: ResolveEndpointRequest) {
    builder.bucket = request.operationInput<DeleteObjectsRequest>().bucket
}

/**
 * From here on the bindings are extensions on the builder:
 * builder.bindDeleteBucketEncryptionEndpointContext(request) has the same effect as the parameter
 * form used above.
 */
internal fun EndpointParameters.Builder.bindDeleteBucketEncryptionEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<DeleteBucketEncryptionRequest>().bucket
}

internal fun EndpointParameters.Builder.bindPutObjectLockConfigurationEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<PutObjectLockConfigurationRequest>().bucket
}

internal fun EndpointParameters.Builder.bindPutObjectRetentionEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<PutObjectRetentionRequest>().bucket
}

internal fun EndpointParameters.Builder.bindPutObjectTaggingEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<PutObjectTaggingRequest>().bucket
}

internal fun EndpointParameters.Builder.bindPutPublicAccessBlockEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<PutPublicAccessBlockRequest>().bucket
}

internal fun EndpointParameters.Builder.bindRestoreObjectEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<RestoreObjectRequest>().bucket
}

internal fun EndpointParameters.Builder.bindSelectObjectContentEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<SelectObjectContentRequest>().bucket
}

/**
 * Only the destination bucket from the input is bound; the copy source is not read here.
 */
internal fun EndpointParameters.Builder.bindUploadPartCopyEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<UploadPartCopyRequest>().bucket
}

internal fun EndpointParameters.Builder.bindUploadPartEndpointContext(request: ResolveEndpointRequest) {
    bucket = request.operationInput<UploadPartRequest>().bucket
}

/**
 * Sets the flag without reading the request's input, so this operation binds no bucket, and every
 * call turns on the object-lambda endpoint.
 */
internal fun EndpointParameters.Builder.bindWriteGetObjectResponseEndpointContext(request: ResolveEndpointRequest) {
    useObjectLambdaEndpoint = true
}
