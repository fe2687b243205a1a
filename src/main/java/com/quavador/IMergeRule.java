package com.quavador;

/**
 * 混合识别的结果融合规则
 */
public interface IMergeRule {

    /**
     * @param localResult 本地识别结果，没有时为null
     * @param cloudResult 云端识别结果，没有时为null
     * @return 返回给用户的结果
     */
    AIResult mergeResult(AIResult localResult, AIResult cloudResult);
}
