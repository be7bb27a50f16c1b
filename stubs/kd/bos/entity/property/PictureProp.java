/* Stand-in for the platform's picture property of a column. */
package kd.bos.entity.property;

public class PictureProp {
}
