// Stand-in for the Tencent open SDK (com.tencent.tauth): IUiListener, only the type of an unused LoginActivity field (QQ sign-in goes through the Umeng stand-in).
package com.tencent.tauth;

/**
 * Declares no methods, unlike the Tencent SDK's onComplete, onError and onCancel.
 */
public interface IUiListener {
}
