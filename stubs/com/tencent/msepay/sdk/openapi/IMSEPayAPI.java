// Stand-in for the MSEPay SDK, written for this project from its callers: not the maker's code.
package com.tencent.msepay.sdk.openapi;

public interface IMSEPayAPI {
    void start(String url, MSEPayCallback callback);
}
