/* Stand-in for the HR framework's entity type lookup. */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {

    public MainEntityType getMainEntityType(String number) {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
