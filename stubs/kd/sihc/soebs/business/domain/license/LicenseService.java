/*
 * Stand-in for the sibling roster app's licence server. There is no licence server here, so the
 * check always refuses: the form does not open. No setting or run passes it.
 */
package kd.sihc.soebs.business.domain.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.stub.FormView;

public class LicenseService {

    public static void checkLicenseVerification(PreOpenFormEventArgs args, String licenseCode) {
        args.setCancel(true);
        FormView.LOG.add("[licence] " + licenseCode + " refused: no licence for this product");
    }
}
