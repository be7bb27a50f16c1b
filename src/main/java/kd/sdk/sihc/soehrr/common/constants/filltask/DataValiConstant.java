package kd.sdk.sihc.soehrr.common.constants.filltask;

/**
 * @description 国资委校核常量
 */
public interface DataValiConstant {

    /**
     * 预置的收支情况报表模板id（需国资委校核）
     */
    long incomeTplId = 1779L;
}
