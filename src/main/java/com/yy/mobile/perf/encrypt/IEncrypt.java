package com.yy.mobile.perf.encrypt;

/**
 * Encrypts and decrypts data; the app implements it and hands it to PerfSDK.setIEncrypt.
 */
public interface IEncrypt {
}
