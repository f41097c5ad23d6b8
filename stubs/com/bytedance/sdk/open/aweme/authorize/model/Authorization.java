// Stand-in for the Douyin open SDK, which no registry here serves: the members that this app calls.
package com.bytedance.sdk.open.aweme.authorize.model;

public final class Authorization {
    public static final String EXTRA_AUTH_CODE = "douyin.authCode";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_ERROR_CODE = "douyin.errorCode";

    public static class Request {
        public String scope;
        public String state;
        /** full name of the caller's activity that receives the answer */
        public String callerLocalEntry;
    }

    public static class Response {
        public String authCode;
        public String state;
        public int errorCode;

        public boolean isSuccess() {
            return errorCode == 0;
        }

        public boolean isCancel() {
            return errorCode == -2;
        }
    }
}
