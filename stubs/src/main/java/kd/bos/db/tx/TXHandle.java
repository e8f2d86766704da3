// Stand-in of the host platform's transaction handle (kd.bos), not the platform itself.
package kd.bos.db.tx;

import kd.bos.host.Store;

/**
 * 事务句柄：标记回滚后关闭，内存库回到开启时的样子
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
