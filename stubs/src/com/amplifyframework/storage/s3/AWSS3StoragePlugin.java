// Stand-in for Amplify's S3 storage plugin (not served).
package com.amplifyframework.storage.s3;

public class AWSS3StoragePlugin {
}
