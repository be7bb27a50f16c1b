/* Stand-in for the platform's date field edit: the earliest date its client lets a user pick. */
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeEdit extends FieldEdit {

    public void setMinDate(Date minDate) {
        client("setMinDate " + (minDate == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minDate)));
    }
}
