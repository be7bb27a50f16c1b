/* Stand-in for the platform's type of an entry of an entry; no entity of the stand-in metadata has one. */
package kd.bos.entity;

public interface SubEntryType {
}
