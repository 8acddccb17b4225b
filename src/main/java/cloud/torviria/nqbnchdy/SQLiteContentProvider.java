/*
 * Abstract content provider keeping one transaction flag per thread.
 */
package cloud.torviria.nqbnchdy;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
