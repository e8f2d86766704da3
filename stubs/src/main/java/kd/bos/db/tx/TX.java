// Stand-in of the host platform's transactions (kd.bos), not the platform itself.
package kd.bos.db.tx;

/**
 * 开启新事务
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
