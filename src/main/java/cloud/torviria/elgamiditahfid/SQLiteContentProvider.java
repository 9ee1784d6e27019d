package cloud.torviria.elgamiditahfid;

import android.content.ContentProvider;

/**
 Abstract {@link ContentProvider} base that keeps a per-thread flag.
 */
@SuppressWarnings("ALL")
abstract public class SQLiteContentProvider
	extends ContentProvider
{
    /**
     * Each thread sees only its own value.
     */
    private final ThreadLocal<Boolean> transactionFlag
		= new ThreadLocal<Boolean>();
}// end class
