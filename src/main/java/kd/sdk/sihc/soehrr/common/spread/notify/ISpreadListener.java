/*
 * Both hooks default to no-ops, so a listener overrides only the phase it needs.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * @description 报表控件动作监听
 */
public interface ISpreadListener {

    default void doBeforeNotify(NotifyEvent evt) {
    }

    default void doAfterNotify(NotifyEvent evt) {
    }
}
