/*
 * Stand-in for the HR framework's import plugin: the hooks its import wizard (kd.bos.stub.ImportExport)
 * calls in order: start page, before validate, before the validators, after validate, after the
 * entities are loaded, after the import.
 */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
