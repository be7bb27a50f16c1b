/* Stand-in for the platform's event before a list page is packaged: the page's rows. */
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforePackageDataEvent {

    private final List<DynamicObject> pageData;

    public BeforePackageDataEvent(List<DynamicObject> pageData) {
        this.pageData = pageData;
    }

    public List<DynamicObject> getPageData() {
        return pageData;
    }
}
