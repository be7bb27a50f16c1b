/* Stand-in for the HR export's event before its confirm: like the import's start page, the calling page and the ext params. */
package kd.hr.expt.common.plugin;

import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;

public class BeforeShowConfirmMessageEventArgs extends AfterLoadStartPageEventArgs {

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        super(pageId);
    }
}
