/* Stand-in for the sibling roster app's base form plugin. */
package kd.sihc.soebs.business.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class SoeAbstractFormPlugin extends AbstractFormPlugin {
}
