/*
 * Stand-in for the HR framework's export plugin: the hooks its export (kd.bos.stub.ImportExport)
 * calls in order: before the confirm, after the context is made (the file name), before the header.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }
}
