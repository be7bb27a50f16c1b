/* Stand-in for the platform's card entry: an entry grid shown as cards. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
