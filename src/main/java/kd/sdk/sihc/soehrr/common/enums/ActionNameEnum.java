/*
 * Constants carry no data, so each action is told apart only by the constant itself.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表控件动作：单元格选中、值及公式变化
 */
public enum ActionNameEnum {
    CELL_SELECT,
    UPDATE_VALUE,
    UPDATE_MULVALUE,
    UPDATE_FORMULA,
    UPDATE_MULFORMULA
}
