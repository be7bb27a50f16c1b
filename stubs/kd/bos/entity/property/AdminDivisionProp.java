/* Stand-in for the platform's administrative division property of a column. */
package kd.bos.entity.property;

public class AdminDivisionProp {
}
