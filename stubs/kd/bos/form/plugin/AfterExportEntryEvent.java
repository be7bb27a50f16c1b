/* Stand-in for the platform's event after an entry was exported: the xlsx file written. */
package kd.bos.form.plugin;

import java.io.File;
import java.util.EventObject;

public class AfterExportEntryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final File file;

    public AfterExportEntryEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
