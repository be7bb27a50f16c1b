/*
 * Page numbers run 1 to 5 but not in declaration order, so ordinal() differs from getNum, e.g.
 * FILLTASKEDITDETAILNOCOMMENT is second yet carries 5.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表控件页面类型：决定右键菜单中隐藏的配置项
 */
public enum PageTypeEnum {
    FILLTASKEDIT(1),
    FILLTASKEDITDETAILNOCOMMENT(5),
    FILLTASKVIEW(2),
    FILLTASKEDITDETAIL(3),
    DETAILFILLSHOWCOMMAND(4);

    private final int num;

    PageTypeEnum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
