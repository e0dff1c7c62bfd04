package com.obvelix.three.callback;

/**
 * 把结果回传给游戏
 */
public interface BridgeCallback {
    /**
     * Every outcome, a NetResultBean serialized to JSON.
     */
    void bridgeResult(String json);
}
