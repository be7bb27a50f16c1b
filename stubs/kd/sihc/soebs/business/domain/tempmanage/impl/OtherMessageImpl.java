/* Stand-in for the sibling roster app's parser of SMS and system message templates. */
package kd.sihc.soebs.business.domain.tempmanage.impl;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {
}
