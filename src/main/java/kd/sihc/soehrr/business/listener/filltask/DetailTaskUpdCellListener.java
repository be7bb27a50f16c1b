/*
 * Reuses the fill task cell listener unchanged for large detail fill tasks, adding no behaviour.
 */
package kd.sihc.soehrr.business.listener.filltask;

import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * @description 大型明细表填报任务单元格修改监听：同填报任务，把用户在填报区内修改的单元格记为手工填写记录
 */
public class DetailTaskUpdCellListener extends FillTaskUpdCellListener {

    public DetailTaskUpdCellListener(SpreadModelParam spreadParam) {
        super(spreadParam);
    }
}
