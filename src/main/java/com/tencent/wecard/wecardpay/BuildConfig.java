package com.tencent.wecard.wecardpay;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
