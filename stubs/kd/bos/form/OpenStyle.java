/* Stand-in for the platform's open style of a shown form: how and where it is shown. */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private boolean placeholder = true;
    private StyleCss inlineStyleCss;
    private FloatingDirection floatingDirection;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : "->" + targetKey) + (floatingDirection == null ? "" : " " + floatingDirection)
                + (inlineStyleCss == null ? "" : " " + inlineStyleCss) + (placeholder ? "" : " noplaceholder");
    }
}
