/* Stand-in for the sibling roster app's parser of mail templates. */
package kd.sihc.soebs.business.domain.tempmanage.impl;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class EmailMessageImpl implements ITempManageParser {
}
