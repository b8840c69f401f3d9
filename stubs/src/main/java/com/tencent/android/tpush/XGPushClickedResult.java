/*
 * Stand-in for the XG push client's XGPushClickedResult (com.tencent.android.tpush). The stand-in shows
 * no notifications, so there is never such a result.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
