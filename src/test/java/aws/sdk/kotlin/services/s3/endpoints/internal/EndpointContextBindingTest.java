package aws.sdk.kotlin.services.s3.endpoints.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aws.sdk.kotlin.services.s3.endpoints.EndpointParameters;
import aws.sdk.kotlin.services.s3.model.DeleteBucketPolicyRequest;
import aws.sdk.kotlin.services.s3.model.DeleteObjectRequest;
import aws.sdk.kotlin.services.s3.model.UploadPartRequest;
import aws.sdk.kotlin.services.s3.model.WriteGetObjectResponseRequest;
import aws.smithy.kotlin.runtime.http.operation.HttpOperationContext;
import aws.smithy.kotlin.runtime.http.operation.ResolveEndpointRequest;
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder;
import aws.smithy.kotlin.runtime.identity.Identity;
import aws.smithy.kotlin.runtime.operation.ExecutionContext;
import aws.smithy.kotlin.runtime.time.Instant;
import aws.smithy.kotlin.runtime.util.Attributes;
import aws.smithy.kotlin.runtime.util.AttributesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class EndpointContextBindingTest {

    /** Top-level bindings (objects named *EndpointContextBinding). */
    @Test
    public void formABindsBucketFromOperationInput() {
        DeleteObjectRequest.Builder deleteObject = new DeleteObjectRequest.Builder();
        deleteObject.setBucket("object-bucket");
        deleteObject.setKey("a/b.txt");
        assertEquals("object-bucket",
                bind(DeleteObjectEndpointContextBinding.INSTANCE, deleteObject.build()).getBucket());

        DeleteBucketPolicyRequest.Builder deletePolicy = new DeleteBucketPolicyRequest.Builder();
        deletePolicy.setBucket("policy-bucket");
        assertEquals("policy-bucket",
                bind(DeleteBucketPolicyEndpointContextBinding.INSTANCE, deletePolicy.build()).getBucket());
    }

    /** Extension bindings (objects named Bind*EndpointContext). */
    @Test
    public void formBBindsOperationInput() {
        UploadPartRequest.Builder uploadPart = new UploadPartRequest.Builder();
        uploadPart.setBucket("upload-bucket");
        uploadPart.setKey("big.bin");
        uploadPart.setUploadId("upload-1");
        assertEquals("upload-bucket",
                bind(BindUploadPartEndpointContext.INSTANCE, uploadPart.build()).getBucket());

        EndpointParameters.Builder lambda = bind(BindWriteGetObjectResponseEndpointContext.INSTANCE,
                new WriteGetObjectResponseRequest.Builder().build());
        assertEquals(Boolean.TRUE, lambda.getUseObjectLambdaEndpoint());
        assertNull(lambda.getBucket());
    }

    private static EndpointParameters.Builder bind(
            Function2<EndpointParameters.Builder, ResolveEndpointRequest, Unit> binding, Object input) {
        ExecutionContext context = new ExecutionContext();
        context.set(HttpOperationContext.Companion.getOperationInput(), input);
        Identity identity = new Identity() {
            @Override public Instant getExpiration() { return null; }
            @Override public Attributes getAttributes() { return AttributesKt.emptyAttributes(); }
        };
        EndpointParameters.Builder builder = new EndpointParameters.Builder();
        binding.invoke(builder, new ResolveEndpointRequest(context, new HttpRequestBuilder().build(), identity));
        return builder;
    }
}
