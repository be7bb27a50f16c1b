/* Stand-in for the platform's plugin of an entry's export to Excel: told after the file is written. */
package kd.bos.form.plugin;

public interface IExportEntryPlugin {

    void afterExportEntry(AfterExportEntryEvent afterExportEntryEvent);
}
