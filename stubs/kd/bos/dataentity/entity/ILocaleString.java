/* Stand-in for the platform's multilingual text. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    boolean isEmpty();
}
