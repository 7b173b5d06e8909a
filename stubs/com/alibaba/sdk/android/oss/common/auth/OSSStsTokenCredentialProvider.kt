/* Stand-in for the OSS client SDK (not served): temporary (STS) credentials. */
package com.alibaba.sdk.android.oss.common.auth

class OSSStsTokenCredentialProvider(val accessKeyId: String, val secretKeyId: String, val securityToken: String)
