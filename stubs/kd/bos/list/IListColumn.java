/* Stand-in for the platform's column of a list: its key, the field it shows and its caption. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getKey();

    String getListFieldKey();

    LocaleString getCaption();
}
