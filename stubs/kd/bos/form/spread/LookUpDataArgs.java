/* Stand-in for the platform's arguments of a cell's look-up (F7) request. */
package kd.bos.form.spread;

public class LookUpDataArgs {

    private int r;
    private int c;
    private Object countStart;
    private Object countEnd;
    private Object countModel;
    private Object left;
    private Object right;
    private Object pipeiModel;
    private Object value;

    public void setR(int r) {
        this.r = r;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setCountStart(Object countStart) {
        this.countStart = countStart;
    }

    public void setCountEnd(Object countEnd) {
        this.countEnd = countEnd;
    }

    public void setCountModel(Object countModel) {
        this.countModel = countModel;
    }

    public void setLeft(Object left) {
        this.left = left;
    }

    public void setRight(Object right) {
        this.right = right;
    }

    public void setPipeiModel(Object pipeiModel) {
        this.pipeiModel = pipeiModel;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
