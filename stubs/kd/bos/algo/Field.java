/* Stand-in for the platform's data set field: its name (the stand-in's data sets are not typed). */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
