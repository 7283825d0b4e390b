// Stand-in for the MSEPay SDK, written for this project from its callers: not the maker's code.
package com.tencent.msepay.sdk.openapi;

import java.util.HashMap;

public interface MSEPayCallback {
    void onReceiveResult(int retCode, HashMap<String, Object> result);
}
